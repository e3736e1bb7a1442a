/*
 * Builds the activity's top-level Compose content and keeps the view model's location fields
 * current. mainScreenContent draws whichever screen appUiState names, plus the password dialog.
 * Every action goes either to a MainActivity method or to a mainViewModel setter, and the next
 * composition reads the changed state. observeMainViewModel runs for as long as its caller's
 * coroutine and copies each location into the view model.
 */
package galriro.net.ais_tna

import android.graphics.Bitmap
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import galriro.net.AppViewState
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.ui.screens.MainScreen
import galriro.net.ui.screens.ScreenSaver
import galriro.net.ui.screens.SettingsScreen
import galriro.net.ui.views.EventType
import galriro.net.ui.views.PasswordDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MainActivity's screen: the main screen, the settings (behind the settings password when one is
 * stored) or the screen saver, as appUiState says, with the main screen's actions joined to the
 * activity.
 */
@Composable
internal fun mainScreenContent(
    context: MainActivity,
    appUiState: AppViewState,
    windowSizeClass: WindowSizeClass,
    isPasswordDialogShowed: Boolean,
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
    displayUsername: Boolean,
    displayOrganizationUnit: Boolean,
    displayCoordinates: Boolean,
    displayManualLogin: Boolean,
    cardAssigned: Boolean,
    cardSerial: String,
    deviceWorkMode: String,
    eventType: EventType,
    countDownSeconds: Long,
    isCheckInWithPinEnabled: Boolean,
    mainScreenViewState: MainScreenViewState,
    userModeInOut: Boolean
) {
    val mainViewModel = context.mainViewModel
    val preferences = TnaApplication.encryptedSharedPreferences
    // Read again on every recomposition; an absent key and a null result both give "", which means
    // no password is set and onSettings opens the settings without the dialog.
    val settingsPassword = preferences.getString(context.getString(R.string.PREF_KEY_SETTINGS_PASSWORD), "") ?: ""
    // Collected with the lifecycle, so updates pause while the activity is below STARTED and the
    // last value stays shown.
    val userModeInOutState by mainViewModel.userModeInOutState.collectAsStateWithLifecycle()

    // The dialog is part of the composition on every screen; only isPasswordDialogShowed, which
    // onSettings turns on through passwordDialog(true), decides whether it shows.
    PasswordDialog(
        showDialog = isPasswordDialogShowed,
        onPasswordSubmit = { password ->
            if (password == settingsPassword) {
                // The dialog is closed before the screen switches; a wrong password leaves it open
                // for another try and only shows the toast.
                mainViewModel.passwordDialog(false)
                mainViewModel.setAppUiState(AppViewState.ShowingSettingsScreen)
            } else {
                context.showToast(context.getString(R.string.wrong_password), context.lifecycleScope)
            }
        },
        onDismissRequest = { mainViewModel.passwordDialog(false) }
    )

    // Each of the three states draws exactly one screen, and both the settings and the screen
    // saver lead back only to the main screen.
    when (appUiState) {
        // In/out, PIN, sync and logout actions go straight to MainActivity, while event type and
        // PIN view changes go through mainViewModel. Choosing an event type also switches to the
        // special event type view, but resetting sets EventType.REGULARNI_PROLAZ without changing
        // the view state.
        AppViewState.ShowingMainScreen -> MainScreen(
            mainScreenInOutState = mainScreenInOutState,
            time = time,
            date = date,
            address = address,
            geoLatitude = geoLatitude,
            geoLongitude = geoLongitude,
            poi = poi,
            city = city,
            name = name,
            department = department,
            username = username,
            userPhoto = userPhoto,
            displayUserName = displayUsername,
            displayOrganizationUnit = displayOrganizationUnit,
            displayCoordinates = displayCoordinates,
            displayManualLogin = displayManualLogin,
            cardAssigned = cardAssigned,
            cardSerial = cardSerial,
            onButtonInClicked = context::onButtonInClicked,
            onButtonOutClicked = context::onButtonOutClicked,
            onSendUnsentEvents = context::sendUnsentEventsManually,
            onSettings = {
                if (settingsPassword.isEmpty()) mainViewModel.setAppUiState(AppViewState.ShowingSettingsScreen)
                else mainViewModel.passwordDialog(true)
            },
            onLogout = context::onMenuLogoutExit,
            onSyncDataClick = context::setupImmediateSyncDataWork,
            windowSizeClass = windowSizeClass,
            deviceWorkMode = deviceWorkMode,
            onEventTypeSelected = {
                mainViewModel.setEventType(it)
                mainViewModel.setMainScreenViewState(MainScreenViewState.ShowingSpecialEventTypeView)
            },
            eventType = eventType,
            onResetEventTypeClick = { mainViewModel.setEventType(EventType.REGULARNI_PROLAZ) },
            snackbarHostState = context.snackbarHostState,
            countDownSeconds = countDownSeconds,
            isPinCheckInOutEnabled = isCheckInWithPinEnabled,
            mainScreenViewState = mainScreenViewState,
            onPrijavaPinomClicked = { mainViewModel.setMainScreenViewState(MainScreenViewState.ShowingPINEnterView) },
            onPinButtonOkClick = context::onPinOkClicked,
            onPinButtonCancelClick = { mainViewModel.setMainScreenViewState(MainScreenViewState.ShowingMainView) },
            loginScreenEnabled = preferences.getBoolean(context.getString(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START), true),
            userModeInOut = userModeInOut,
            userModeInOutState = userModeInOutState,
            onUserModeInOutStateChanged = mainViewModel::setUserModeInOutState
        )
        // The trailing lambda is the settings screen's way back, and it returns to the main
        // screen.
        AppViewState.ShowingSettingsScreen -> SettingsScreen(snackbarHostState = context.snackbarHostState) {
            mainViewModel.setAppUiState(AppViewState.ShowingMainScreen)
        }
        // Whatever ends the screen saver returns to the main screen.
        AppViewState.ShowingScreenSaver -> ScreenSaver(R.raw.nfc_animation) {
            mainViewModel.setAppUiState(AppViewState.ShowingMainScreen)
        }
    }
}

/**
 * Shows each new location on the main screen: its coordinates, then its city and address, which
 * the geocoder looks up off the main thread.
 */
internal suspend fun observeMainViewModel(activity: MainActivity) {
    // collect suspends until the flow ends or the caller's coroutine is cancelled. It handles one
    // location at a time, so a new location waits while the previous address lookup runs.
    TnaApplication.locationService.locationFlow.collect { location ->
        activity.mainViewModel.setGeoLatitude(location.latitude.toString())
        activity.mainViewModel.setGeoLongitude(location.longitude.toString())
        // The returned pair is destructured into city and address, which are set only after the
        // lookup has returned.
        val (city, address) = withContext(Dispatchers.IO) {
            TnaApplication.locationService.getAddress(activity, CityToAddressExceptionHandler(activity))
        }
        activity.mainViewModel.setCity(city)
        activity.mainViewModel.setAddress(address)
    }
}
