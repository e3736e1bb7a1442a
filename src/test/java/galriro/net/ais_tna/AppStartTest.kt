/*
 * Robolectric tests of app start-up. StartActivity shows both start buttons and records the
 * APP_STARTED monitoring flag. The settings store stays encrypted after its key is forgotten.
 * MainActivity reaches RESUMED with a login session.
 */
package galriro.net.ais_tna

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import androidx.security.crypto.EncryptedSharedPreferences
import galriro.net.AppMonitoringState
import galriro.net.EncryptedPreferenceDataStore
import galriro.net.login_and_register.LoginSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    /**
     * The empty compose rule launches nothing itself; it finds the Compose content of the activity
     * that ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheStartScreenAndRecordsAppStarted() {
        useServer("http://127.0.0.1:9/")
        ActivityScenario.launch(StartActivity::class.java).use {
            val app = TnaApplication.appContext
            compose.onNodeWithText(app.getString(R.string.btn_link_to_login_screen)).assertExists()
            compose.onNodeWithText(app.getString(R.string.btn_link_to_register_screen)).assertExists()
            assertTrue(monitoringFlags().contains(AppMonitoringState.APP_STARTED.flag))
        }
    }

    @Test
    fun settingsStayEncryptedWhenTheirKeyIsLost() {
        HostKeyStore.forget() // as after a restore onto another device
        // set(null, null) clears a static field, so getInstance below builds the singleton anew
        // instead of returning one made by an earlier test.
        EncryptedPreferenceDataStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val store = EncryptedPreferenceDataStore.getInstance(TnaApplication.appContext as Application)
        // The check is on the type of encryptedSharedPreferences, so a store that fell back to
        // plain preferences fails it.
        assertTrue(store.encryptedSharedPreferences is EncryptedSharedPreferences)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest : AppTest() {
    @Test
    fun mainActivityStartsWithALoggedInSession() {
        useServer("http://127.0.0.1:9/")
        // The session is created before launch, so MainActivity starts logged in.
        LoginSessionManager.createLoginSession("ana@example.org", "secret", "Firma", "dev1", true, null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ShadowLooper.idleMainLooper()
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            scenario.onActivity { assertTrue(LoginSessionManager.isLoggedIn()) }
        }
    }
}
