/*
 * Drives MainActivity through Compose under Robolectric and checks what the main screen records
 * and shows: the In/Out buttons, the user-mode switch, PIN entry, special event types, the screen
 * saver and the four-tap gestures. Every MainScreenTest begins with startAsMarko, so the login
 * session, the stored users and the chosen settings exist before the activity launches. Results
 * are read back through cardEvents(), the view model's state values, shown toasts and started
 * intents. SettingsPasswordTest runs at the default screen size and uses an address that does not
 * answer, so it needs no server.
 */
package galriro.net.ais_tna

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import galriro.net.AppViewState
import galriro.net.MainScreenViewState
import galriro.net.MainViewInOutState
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import galriro.net.ui.views.EventType
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server, and stop()
     * closes it afterwards.
     */
    private val server: TnaStandInServer = startStandInServer()

    @After
    fun stop() = server.close()

    /** MainActivity for Marko, a standard user with his own card, after the given settings. */
    private fun startAsMarko(vararg settings: Pair<Int, Any>): ActivityController<MainActivity> {
        // 1234567890 is the session's card id, and the button and PIN tests expect their events
        // under this uid.
        LoginSessionManager.createLoginSession("marko@firma.rs", "marko123", "Firma", "dev1", false, "1234567890")
        storeFirmaUsers()
        // The settings are written before the launch, so the activity starts with them already
        // stored.
        settings.forEach { (key, value) -> setting(key, value) }
        // The caller gets the controller only after the immediate sync has been awaited.
        return launch(MainActivity::class.java).also { awaitImmediateSync() }
    }

    @Test
    fun inAndOutButtonsRecordTheLoggedInUser() {
        startAsMarko(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT to true)
        compose.onNodeWithText("In").performClick()
        // The pause keeps the two events more than a second apart, because the same card is only
        // taken again after a second.
        Thread.sleep(1100)
        compose.onNodeWithText("Out").performClick()
        waitFor { cardEvents().size == 2 }
        // cardEvents() lists the events in the order they were made, so In is recorded as "U" and
        // Out as "I", both under the session's card id.
        assertEquals(listOf("1234567890" to "U", "1234567890" to "I"), cardEvents().map { it.uid to it.entryType })
    }

    @Test
    fun userModeSwitchChoosesTheEntryType() {
        val main = startAsMarko(R.string.PREF_KEY_USER_MODE_IN_OUT to true)
        val inOutSwitch = compose.onNodeWithContentDescription("Account Circle Icon")
        // Swiping the account icon left sets the switch to Out before the first tap, and the view
        // model confirms this below.
        inOutSwitch.performTouchInput { swipeLeft() }
        compose.waitForIdle()
        main.tapAndWait(MARKO_CARD)
        assertEquals(MainViewInOutState.Out, main.get().mainViewModel.mainViewInOutState.value)
        // A click flips the switch back, so the second tap is an In, which gives the expected "I"
        // then "U".
        inOutSwitch.performClick()
        compose.waitForIdle()
        Thread.sleep(1100)
        main.tapAndWait(MARKO_CARD)
        assertEquals(listOf("I", "U"), cardEvents().map { it.entryType })
    }

    @Test
    fun pinRecordsTheUserWithThatPinAndRefusesAWrongOne() {
        startAsMarko(R.string.PREF_KEY_PIN_CHECK_IN_OUT to true)
        compose.onNodeWithText(string(R.string.use_pin)).performClick()
        // A single 9 matches no stored PIN, so OK shows the incorrect-PIN toast, and the single()
        // below proves that nothing was recorded for it.
        compose.onNodeWithText("9").performClick()
        compose.onNodeWithText(string(R.string.btn_text_ok)).performClick()
        waitFor { ShadowToast.showedToast(string(R.string.user_not_found_msg_pin_incorrect)) }
        compose.onNodeWithText(string(R.string.use_pin)).performClick()
        // Four 2s form the PIN held for the session's user, so exactly one event is recorded under
        // that card id.
        repeat(4) { compose.onNodeWithText("2").performClick() }
        compose.onNodeWithText(string(R.string.btn_text_ok)).performClick()
        waitFor { cardEvents().isNotEmpty() }
        assertEquals("1234567890", cardEvents().single().uid)
    }

    @Test
    fun specialEventTypeMarksTheNextEventsUntilTheCountdownEnds() {
        val main = startAsMarko(R.string.PREF_KEY_DEVICE_WORK_MODE to "2")
        val model = main.get().mainViewModel
        compose.onNodeWithText(EventType.SLUZBENI_PROLAZ.description).performClick()
        assertEquals(MainScreenViewState.ShowingSpecialEventTypeView, model.mainScreenViewState.value)
        main.tap(MARKO_CARD)
        waitFor { cardEvents().isNotEmpty() }
        // sent is zeroed in the copy because it is not yet settled whether the event has reached
        // the server. Every other field must match exactly.
        assertEquals(EventRow("1234567890", "I", "2", 0, 0), cardEvents().single().copy(sent = 0))
        model.setEventType(EventType.VOZILO_PROLAZ)
        // Eleven seconds of looper time let the countdown run out without real waiting. Both the
        // type and the screen must then fall back to the regular ones.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals(EventType.REGULARNI_PROLAZ, model.eventType.value)
        assertEquals(MainScreenViewState.ShowingMainView, model.mainScreenViewState.value)
    }

    @Test
    fun screenSaverStartsWhenIdleAndEndsOnATouch() {
        val main = startAsMarko(R.string.PREF_KEY_SCREEN_SAVER_TIME to "20")
        val model = main.get().mainViewModel
        // The saver time is counted in seconds: idling 21 seconds of looper time, one past the set
        // 20, switches to the saver.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS)
        assertEquals(AppViewState.ShowingScreenSaver, model.appUiState.value)
        // onUserInteraction is called directly, as a touch would call it, and that call alone
        // brings back the main screen.
        main.get().onUserInteraction()
        assertEquals(AppViewState.ShowingMainScreen, model.appUiState.value)
    }

    @Test
    fun fourTapsOnTheClockClearThePasswordAndOnTheCardOpenNfcSettings() {
        val main = startAsMarko(R.string.PREF_KEY_SETTINGS_PASSWORD to "1234")
        repeat(4) { compose.onAllNodesWithContentDescription("time")[0].performClick() }
        // The password must be left as an empty string rather than removed, since the read with a
        // null default returns "".
        assertEquals("", TnaApplication.encryptedSharedPreferences.getString(string(R.string.PREF_KEY_SETTINGS_PASSWORD), null))
        repeat(4) { compose.onNodeWithContentDescription("User photo").performClick() }
        // nextStartedActivity is the intent the activity started, read from the Robolectric shadow
        // without any settings screen opening.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
    }
}

/** At the default screen size: under Robolectric a dialog on the larger one above never gets idle. */
@RunWith(RobolectricTestRunner::class)
class SettingsPasswordTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsAskForTheStoredPassword() {
        // SyncTest uses the same unreachable address to make a sync fail.
        useServer("http://127.0.0.1:9/")
        LoginSessionManager.createLoginSession("marko@firma.rs", "marko123", "Firma", "dev1", false, "1234567890")
        setting(R.string.PREF_KEY_SETTINGS_PASSWORD, "1234")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("").performClick()
            compose.onNodeWithText("Settings").performClick()
            // A wrong password comes first. OK must show the wrong-password toast and keep the
            // field, so the field can then be replaced in place.
            compose.onNodeWithText("Password").performTextInput("0000")
            compose.onNodeWithText(string(R.string.btn_text_ok)).performClick()
            waitFor { ShadowToast.showedToast(string(R.string.wrong_password)) }
            compose.onNodeWithText("Password").performTextReplacement("1234")
            compose.onNodeWithText(string(R.string.btn_text_ok)).performClick()
            // waitForIdle lets the change from the accepted password settle before the state is
            // read on the activity.
            compose.waitForIdle()
            scenario.onActivity { assertEquals(AppViewState.ShowingSettingsScreen, it.mainViewModel.appUiState.value) }
        }
    }
}
