package galriro.net.ui.screens

import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import galriro.net.DeviceWorkMode
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.UserModeInOutState
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.views.EventType

// Previews of MainScreen filled with sample data.
@Composable
fun MainScreen_Preview_Tablet_Landscape() {
    // The size class is read from the window the preview runs in, not from this function's name,
    // so the tablet layout appears only when the preview host is that wide.
    val windowSizeClass: WindowSizeClass = currentWindowAdaptiveInfo()

    // Wrapping in AppTheme makes MainScreen draw with the app's colours and type rather than
    // library defaults.
    AppTheme {
        // This variant shows the idle in/out state with the vehicle pass event selected and
        // vehicle passes enabled. Every callback is an empty lambda, so taps in an interactive
        // preview do nothing.
        MainScreen(
            mainViewInOutState = MainViewInOutState.Idle,
            prisustvoReportTime = "14:23",
            prisustvoReportDate = "23.12.2024",
            prisustvoReportLocationName = "Primerna ulica 1a",
            prisustvoReportLatitude = "latitude",
            prisustvoReportLongitude = "longitude",
            prisustvoReportPoi = "poi",
            prisustvoReportGradName = "Požarevac",
            username = "Marko Marković",
            tenantName = "Odeljenje za računovodstvo",
            deviceAndUser = "mmarkovic",
            backgroundImageUri = null,
            resourcesInitialized = false,
            useDeviceLocation = true,
            internetReportingEnabled = false,
            bluetoothReportingEnabled = false,
            bluetoothEnabled = true,
            vehicleRegistrationNumber = "A56DA445",
            refreshEvidenciiSaradnikaAndUpdateSelectedClicked = {},
            sendUlazIzlazClicked = {},
            selectedVieweodStationChanged = {},
            selectedVehicleChanged = {},
            navigateToLoginClicked = {},
            openSettingsClicked = {},
            windowSizeClass = windowSizeClass,
            selectedIzlaz = DeviceWorkMode.WORK_MODE_OUT.stringValue,
            selectedIzlazChanged = {},
            eventType = EventType.VOZILO_PROLAZ,
            eventTypeClicked = {},
               isVozilaProlazEnabled = true,
               mainScreenViewState = MainScreenViewState.ShowingMainView,
               settingsSimSlotsForExistingUserClicked = {},
               settingsIfidForExistingUserClicked = {},
               refreshInfoForExistingUserClicked = {},
               isWorkingDay = true,
               isUserIn = true,
               inOutAllowed = UserModeInOutState.In,
                   readCardNumberClicked = {}
        )
    }
}

/**
 * Unlike the tablet preview, this one starts in the In state with a regular pass selected, vehicle
 * passes disabled and the user not checked in. That combination exercises the other branch of the
 * user's in/out display.
 */
@Composable
fun MainScreen_Preview_Phone_Landscape() {
    // As in the tablet preview, the layout follows the host window's size class.
    val windowSizeClass: WindowSizeClass = currentWindowAdaptiveInfo()

    AppTheme {
        // A null background image and uninitialized resources keep the preview independent of
        // stored files and loaded data.
        MainScreen(
            mainViewInOutState = MainViewInOutState.In,
            prisustvoReportTime = "14:23",
            prisustvoReportDate = "23.12.2024",
            prisustvoReportLocationName = "Primerna ulica 1a",
            prisustvoReportLatitude = "latitude",
            prisustvoReportLongitude = "longitude",
            prisustvoReportPoi = "poi",
            prisustvoReportGradName = "Požarevac",
            username = "Marko Marković",
            tenantName = "Odeljenje za računovodstvo",
            deviceAndUser = "mmarkovic",
            backgroundImageUri = null,
            resourcesInitialized = false,
            useDeviceLocation = true,
            internetReportingEnabled = false,
            bluetoothReportingEnabled = false,
            bluetoothEnabled = true,
            vehicleRegistrationNumber = "A56DA445",
            refreshEvidenciiSaradnikaAndUpdateSelectedClicked = {},
            sendUlazIzlazClicked = {},
            selectedVieweodStationChanged = {},
            selectedVehicleChanged = {},
            navigateToLoginClicked = {},
            openSettingsClicked = {},
            windowSizeClass = windowSizeClass,
            selectedIzlaz = DeviceWorkMode.WORK_MODE_OUT.stringValue,
            selectedIzlazChanged = {},
            eventType = EventType.REGULARNI_PROLAZ,
            eventTypeClicked = {},
               isVozilaProlazEnabled = false,
               mainScreenViewState = MainScreenViewState.ShowingMainView,
               settingsSimSlotsForExistingUserClicked = {},
               settingsIfidForExistingUserClicked = {},
               refreshInfoForExistingUserClicked = {},
               isWorkingDay = true,
               isUserIn = false,
               inOutAllowed = UserModeInOutState.In,
                   readCardNumberClicked = {}
        )
    }
}

// Uses long texts to check how the layout copes on a narrow screen.
@Composable
fun MainScreen_Preview_Phone_Portrait() {
    // Portrait phone width is where long labels are most likely to wrap or be cut off.
    val windowSizeClass: WindowSizeClass = currentWindowAdaptiveInfo()

    AppTheme {
        // Only the text fields are lengthened here. The flags match the tablet preview apart from
        // the event type and in/out state, so layout differences come from the text and the window
        // size.
        MainScreen(
            mainViewInOutState = MainViewInOutState.In,
            prisustvoReportTime = "14:23",
            prisustvoReportDate = "23.12.2024",
            prisustvoReportLocationName = "Primerna ulica 1a Neka veoma dugacka ulica",
            prisustvoReportLatitude = "latitude",
            prisustvoReportLongitude = "longitude",
            prisustvoReportPoi = "poi",
            prisustvoReportGradName = "Požarevac veoma dugacko ime grada",
            username = "Marko Marković sa veoma dugackim imenom",
            tenantName = "Odeljenje za računovodstvo i informatiku",
            deviceAndUser = "mmarkovic neko veoma dugacki username",
            backgroundImageUri = null,
            resourcesInitialized = false,
            useDeviceLocation = true,
            internetReportingEnabled = false,
            bluetoothReportingEnabled = false,
            bluetoothEnabled = true,
            vehicleRegistrationNumber = "A56DA445",
            refreshEvidenciiSaradnikaAndUpdateSelectedClicked = {},
            sendUlazIzlazClicked = {},
            selectedVieweodStationChanged = {},
            selectedVehicleChanged = {},
            navigateToLoginClicked = {},
            openSettingsClicked = {},
            windowSizeClass = windowSizeClass,
            selectedIzlaz = DeviceWorkMode.WORK_MODE_OUT.stringValue,
            selectedIzlazChanged = {},
            eventType = EventType.REGULARNI_PROLAZ,
            eventTypeClicked = {},
               isVozilaProlazEnabled = true,
               mainScreenViewState = MainScreenViewState.ShowingMainView,
               settingsSimSlotsForExistingUserClicked = {},
               settingsIfidForExistingUserClicked = {},
               refreshInfoForExistingUserClicked = {},
               isWorkingDay = true,
               isUserIn = true,
               inOutAllowed = UserModeInOutState.In,
                   readCardNumberClicked = {}
        )
    }
}
