package galriro.net.ais_tna

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.work.WorkManager
import galriro.net.AppViewState
import galriro.net.ApiConfig
import galriro.net.SettingsFragment
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: TnaStandInServer
    private lateinit var main: ActivityController<MainActivity>
    /**
     * It is a getter, so each use reads the current activity's view model. It requires start() to
     * have set main first.
     */
    private val model get() = main.get().mainViewModel

    @Before
    fun start() {
        server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        main = launch(MainActivity::class.java)
        awaitImmediateSync()
    }

    @After
    fun stop() = server.close()

    private fun openSettings(): SettingsFragment {
        model.setAppUiState(AppViewState.ShowingSettingsScreen)
        // Lets the state change take effect so the fragment sits in the container. Without this,
        // findFragmentById can return null and the cast fails.
        compose.waitForIdle()
        return main.get().supportFragmentManager.findFragmentById(R.id.fragment_container_view) as SettingsFragment
    }

    @Test
    fun settingsScreenShowsEveryPreferenceWithItsValue() {
        val settings = openSettings()
        val keys = listOf(R.string.PREF_KEY_ENABLE_UPDATES, R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL, R.string.PREF_KEY_MANUAL_CHECK_IN_OUT,
            R.string.PREF_KEY_USER_MODE_IN_OUT, R.string.PREF_KEY_DEVICE_WORK_MODE, R.string.PREF_KEY_EXTERNAL_READER_TYPE,
            R.string.PREF_KEY_PIN_CHECK_IN_OUT, R.string.PREF_KEY_FIRST_EVENT_FOR_DAY, R.string.PREF_KEY_RESTART_EVENT_TYPE,
            R.string.PREF_KEY_DEVICE_MODEL, R.string.PREF_KEY_DEVICE_ID, R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL,
            R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME, R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL, R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA,
            R.string.PREF_KEY_SCREEN_SAVER_TIME, R.string.PREF_KEY_SERVER_URL, R.string.PREF_KEY_WEBSOCKET_SERVER_URL)
        // Each key's name is used as the failure message, so a missing preference names itself.
        for (key in keys) assertNotNull(string(key), settings.findPreference<Preference>(string(key)))
        val sync = settings.findPreference<Preference>(string(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL))!!
        // The summary puts the current sync interval, 1440 here, between the summary text and the
        // minutes unit.
        assertEquals("${string(R.string.data_sync_interval_summary)}: 1440 ${string(R.string.minutes)}", sync.summary)
        // Opening the screen must leave a device ID stored, which is checked with contains on the
        // underlying preferences.
        assertTrue(TnaApplication.encryptedSharedPreferences.encryptedSharedPreferences.contains(string(R.string.PREF_KEY_DEVICE_ID)))
    }

    @Test
    fun inputsAreCheckedAndRefused() {
        val settings = openSettings()
        fun edit(key: Int, value: String): Pair<Boolean, String?> {
            val preference = settings.findPreference<EditTextPreference>(string(key))!!
            // callChangeListener only asks the listener and stores nothing. The second value is
            // therefore the text held before the edit, whether the edit was taken or refused.
            return preference.callChangeListener(value) to preference.text
        }
        // 10 is refused and 1440 stays, while 20 passes the listener.
        assertEquals(false to "1440", edit(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL, "10"))
        assertTrue(edit(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL, "20").first)
        // An empty gate time and a number followed by text are both refused, which leaves 3000 and
        // 15 in place.
        assertEquals(false to "3000", edit(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME, ""))
        assertEquals(false to "15", edit(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL, "5 min"))
        // A blank URL is refused and the default server URL stays.
        assertEquals(false to ApiConfig.TNA_API_DEFAULT_SERVER_URL, edit(R.string.PREF_KEY_SERVER_URL, " "))
        // "dev-1" is refused and the ID given by ImeiFactory stays, while "dev2" is taken.
        assertEquals(false to ImeiFactory(TnaApplication.appContext).deviceID, edit(R.string.PREF_KEY_DEVICE_ID, "dev-1"))
        assertTrue(edit(R.string.PREF_KEY_DEVICE_ID, "dev2").first)
    }

    @Test
    fun changedSettingsReachTheMainScreen() {
        // These settings are written while the activity is running, and the assertion shows that
        // each one reaches its view-model value without a relaunch.
        setting(R.string.PREF_KEY_DISPLAY_USERNAME, true)
        setting(R.string.PREF_KEY_DISPLAY_ORGANIZATION_UNIT, false)
        setting(R.string.PREF_KEY_DISPLAY_COORDS, true)
        setting(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT, true)
        setting(R.string.PREF_KEY_PIN_CHECK_IN_OUT, true)
        setting(R.string.PREF_KEY_USER_MODE_IN_OUT, true)
        setting(R.string.PREF_KEY_REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER, true)
        setting(R.string.PREF_KEY_DEVICE_WORK_MODE, "2")
        assertEquals(listOf(true, false, true, true, true, true, true, "2"), listOf(model.displayUserName.value,
            model.displayOrganizationUnit.value, model.displayCoordinates.value, model.manualCheckInOut.value,
            model.isCheckInWithPinEnabled.value, model.userModeInOut.value, model.reverseByteOrderForExternalReader.value,
            model.deviceWorkMode.value))
        // Exactly one periodic users-sync work is scheduled under its unique name.
        assertEquals(1, WorkManager.getInstance(TnaApplication.appContext)
            .getWorkInfosForUniqueWork(TnaApplication.PERIODIC_SYNC_USERS_WORK_NAME).get().size)
        // A saver time of 10 gets the deactivated toast, while the 20 used in MainScreenTest
        // starts the saver.
        setting(R.string.PREF_KEY_SCREEN_SAVER_TIME, "10")
        waitFor { ShadowToast.showedToast(string(R.string.screen_saver_is_deactivated)) }
    }

    @Test
    fun newCredentialsLogInAgain() {
        LoginSessionManager.createLoginSession("marko@firma.rs", "marko123", "Firma", "dev1", false, "1234567890")
        setting(R.string.PREF_KEY_DEVICE_ID, "kiosk7")
        waitFor { LoginSessionManager.isLoggedIn() && server.events.isNotEmpty() }
        // The card id from the new session survives the new login.
        assertEquals("1234567890", LoginSessionManager.getCardId())
    }

    @Test
    fun serverUrlIsTakenWhenValidAndRevertedWhenNot() {
        // Logging out first means the later login proves that the new URL was used.
        LoginSessionManager.logoutUser()
        // The address is given without its trailing slash and is still taken.
        setting(R.string.PREF_KEY_SERVER_URL, server.url.removeSuffix("/"))
        waitFor { ShadowToast.showedToast(string(R.string.server_url_set)) && LoginSessionManager.isLoggedIn() }
        // An unreachable address produces one snackbar that joins the two messages.
        setting(R.string.PREF_KEY_SERVER_URL, "http://127.0.0.1:9/")
        waitFor { main.get().snackbarHostState.currentSnackbarData != null }
        assertEquals("${string(R.string.wrong_or_unreachable_url)}, ${string(R.string.server_url_not_set)}",
            main.get().snackbarHostState.currentSnackbarData!!.visuals.message)
        // The setting falls back to the default URL, not to the working address that was set just
        // before.
        assertEquals(ApiConfig.TNA_API_DEFAULT_SERVER_URL, TnaApplication.encryptedSharedPreferences.getString(string(R.string.PREF_KEY_SERVER_URL), ""))
        // The revert has finished, so the activity's flag is cleared again.
        assertFalse(main.get().isRevertingUrl)
    }

    @Test
    fun lazarusUrlIsTakenWhenValidAndClearedWhenNot() {
        // Unlike the server URL, this address at the unreachable port is taken, as the set-message
        // toast shows.
        setting(R.string.PREF_KEY_SERVER_LAZARUS_URL, "http://127.0.0.1:9/lazarus/")
        waitFor { ShadowToast.showedToast(string(R.string.server_url_set)) }
        setting(R.string.PREF_KEY_SERVER_LAZARUS_URL, "no url")
        waitFor { main.get().snackbarHostState.currentSnackbarData != null }
        assertEquals("${string(R.string.wrong_url)}, ${string(R.string.server_url_not_set)}",
            main.get().snackbarHostState.currentSnackbarData!!.visuals.message)
        // A malformed value removes the setting instead of restoring one, so the read returns the
        // null default.
        assertNull(TnaApplication.encryptedSharedPreferences.getString(string(R.string.PREF_KEY_SERVER_LAZARUS_URL), null))
    }
}
