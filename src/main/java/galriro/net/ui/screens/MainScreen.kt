package galriro.net.ui.screens

import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.UserModeInOutState
import galriro.net.ui.views.EventType

/**
 * Stateless screen: every value and callback comes from the caller and is passed on to the top bar
 * and content. The only decision made here is whether the top bar shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    mainScreenInOutState: MainViewInOutState,
    time: String,
    date: String,
    address: String,
    geoLatitude: String,
    geoLongitude: String,
    poi: String,
    city: String,
    name: String,
    department: String,
    username: String,
    userPhoto: Bitmap?,
    displayUserName: Boolean,
    displayOrganizationUnit: Boolean,
    displayCoordinates: Boolean,
    displayManualLogin: Boolean,
    cardAssigned: Boolean,
    cardSerial: String,
    onButtonInClicked: () -> Unit,
    onButtonOutClicked: () -> Unit,
    onSendUnsentEvents: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onSyncDataClick: () -> Unit,
    windowSizeClass: WindowSizeClass,
    deviceWorkMode: String,
    onEventTypeSelected: (EventType) -> Unit,
    eventType: EventType = EventType.REGULARNI_PROLAZ,
    onResetEventTypeClick: () -> Unit,
    snackbarHostState: SnackbarHostState = SnackbarHostState(),
    countDownSeconds: Long = 10,
    isPinCheckInOutEnabled: Boolean = true,
    mainScreenViewState: MainScreenViewState,
    onPrijavaPinomClicked: () -> Unit,
    onPinButtonOkClick: (pin: String) -> Unit,
    onPinButtonCancelClick: () -> Unit,
    loginScreenEnabled: Boolean,
    userModeInOut: Boolean,
    userModeInOutState: UserModeInOutState,
    onUserModeInOutStateChanged: (UserModeInOutState) -> Unit,
) {
    // smallestScreenWidthDp is the shorter screen side, so it does not change on rotation. For
    // example, a 411 x 891 dp phone gives 411, below 600, and counts as a phone in both
    // orientations.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    Log.d("appdebug->", "MainScreen: isTablet: $isTablet")

      // This is read from the current configuration, so it flips on rotation and the screen
      // recomposes with the new value.
      val isPortrait = (LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
    Log.d("appdebug->", "MainScreen: isPortrait: $isPortrait")


    val scope = rememberCoroutineScope()
    var showBottomSheet by remember { mutableStateOf(false) }

    val sheetState = rememberModalBottomSheetState()

    // the same visibility drives both the top bar and the content layout
    val topBarState = isPortrait || isTablet
    Log.d("appdebug->", "MainScreen: topBarState.value: ${topBarState})")

    // System back runs the logout callback instead of leaving this screen directly.
    BackHandler(onBack = { onLogout() })
    // The top bar slides down into view and up out of it when topBarState changes. On a phone that
    // happens when rotating between portrait and landscape. On a tablet topBarState is always
    // true, so the bar always shows. The content crossfades whenever mainScreenViewState changes.
    Scaffold(
        topBar = {
            AnimatedVisibility(
                visible = topBarState,
                enter = slideInVertically(initialOffsetY = { -it }),
                exit = slideOutVertically(targetOffsetY = { -it })
            ) {
                mainScreenTopBar(onSendUnsentEvents, onSettings, onLogout, onSyncDataClick, topBarState,loginScreenEnabled)

            }
        },

        snackbarHost = { SnackbarHost(hostState = snackbarHostState, snackbar = { data -> Snackbar(snackbarData = data) }) },
        content = { paddingValues ->

                AnimatedContent(
                    targetState = mainScreenViewState,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "",
                ) { screenState ->
                    mainScreenContent(
                        isPortrait,modifier,
                        paddingValues, time, date, displayCoordinates, geoLatitude, city, poi,
                        geoLongitude, address, userPhoto, mainScreenInOutState,
                        displayUserName, displayOrganizationUnit, username, name, department,   cardAssigned,displayManualLogin,
                        onButtonInClicked, onButtonOutClicked,onEventTypeSelected,eventType,cardSerial,
                        deviceWorkMode,isPinCheckInOutEnabled,onPrijavaPinomClicked,userModeInOut,userModeInOutState,
                        onUserModeInOutStateChanged,onSendUnsentEvents,onSyncDataClick,
                        onSettings,onLogout,topBarState,loginScreenEnabled,onResetEventTypeClick,countDownSeconds,onPinButtonOkClick
                       ,onPinButtonCancelClick
                    )
                }
        }
    )
}
