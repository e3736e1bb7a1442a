package galriro.net.ui.screens

import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import galriro.net.DeviceWorkMode
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.UserModeInOutState
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.views.EventType

/** MainScreen message preview, PhoneLandscape layout */
@Preview(device = Devices.DEFAULT, name = "PhoneLandscape")
@Composable
fun MainScreen_Message_Preview_Phone_Landscape() {
    // In a preview this follows the device named in the Preview annotation, so the phone and
    // tablet previews get different size classes from the same call.
    val windowSizeClass: WindowSizeClass = currentWindowAdaptiveInfo()

    AppTheme {
        MainScreen(
            inOutState = MainViewInOutState.In,
            headerText = "docendi",
            messageText = "contentiones",
            statusText = "curabitur",
            latitude = "latitude",
            longitude = "longitude",
            poiName = "poi neki",
            address = "Atlantis",
            userName = "Alex Example",
            infoText = "dis",
            supervisorName = "Sam Sample",
            location = null,
            isLoading = false,
            isConnected = true,
            showDialog = false,
            isForPreview = false,
            isTablet = false,
            appVersion = "libris",
            onInClick = {},
            onOutClick = {},
            onSettingsClick = {},
            onLocationClick = {},
            onRefreshClick = {},
            onLogoutClick = {},
            windowSizeClass = windowSizeClass,
            workMode = DeviceWorkMode.WORK_MODE_IN_OUT.stringValue,
            onWorkModeChange = {},
            eventType = EventType.SLUZBENI_PROLAZ,
            onEventTypeClick = {},
            lastEventTime = 0L,
            mainScreenViewState = MainScreenViewState.ShowingMainView,
            onMessageDismiss = {},
            onMessageChange = {},
            onBackClick = {},
            isNetworkAvailable = true,
            isSyncing = false,
            userModeInOutState = UserModeInOutState.In,
            onUserModeChange = {}
        )
    }
}

/** MainScreen message preview, TabletLandscape layout */
@Preview(device = Devices.TABLET, name = "TabletLandscape")
@Composable
fun MainScreen_Message_Preview_Tablet_Landscape() {
    val windowSizeClass: WindowSizeClass = currentWindowAdaptiveInfo()

    AppTheme {
        // isTablet is passed on its own and is not derived from windowSizeClass; here it is set to
        // true to match the tablet preview device.
        MainScreen(
            inOutState = MainViewInOutState.In,
            headerText = "docendi",
            messageText = "contentiones",
            statusText = "curabitur",
            latitude = "latitude",
            longitude = "longitude",
            poiName = "poi neki",
            address = "Atlantis",
            userName = "Alex Example",
            infoText = "dis",
            supervisorName = "Sam Sample",
            location = null,
            isLoading = false,
            isConnected = true,
            showDialog = false,
            isForPreview = false,
            isTablet = true,
            appVersion = "libris",
            onInClick = {},
            onOutClick = {},
            onSettingsClick = {},
            onLocationClick = {},
            onRefreshClick = {},
            onLogoutClick = {},
            windowSizeClass = windowSizeClass,
            workMode = DeviceWorkMode.WORK_MODE_IN_OUT.stringValue,
            onWorkModeChange = {},
            eventType = EventType.SLUZBENI_PROLAZ,
            onEventTypeClick = {},
            lastEventTime = 0L,
            mainScreenViewState = MainScreenViewState.ShowingMainView,
            onMessageDismiss = {},
            onMessageChange = {},
            onBackClick = {},
            isNetworkAvailable = true,
            isSyncing = false,
            userModeInOutState = UserModeInOutState.In,
            onUserModeChange = {}
        )
    }
}

/** Window size class computed from the screen size of the current configuration */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun currentWindowAdaptiveInfo(): WindowSizeClass {
    // Reading LocalConfiguration makes callers recompose when the configuration changes, such as
    // on rotation, so the size class follows it.
    val configuration = LocalConfiguration.current

    // Uses the configuration's screen size in dp rather than a measured layout size, so any
    // padding or insets inside the composition do not change the class.
    val windowSize = DpSize(
        width = configuration.screenWidthDp.dp,
        height = configuration.screenHeightDp.dp
    )

    // Breakpoints are in dp: width under 600 is Compact, under 840 Medium, else Expanded; height
    // under 480 is Compact, under 900 Medium. A 891 x 411 dp window gives Medium width and Compact
    // height.
    return WindowSizeClass.calculateFromSize(windowSize)
}
