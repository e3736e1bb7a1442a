/*
 * Drives StartActivity's Compose screens for login, register, forgot password and server URL
 * against a TnaStandInServer. SessionTest covers MainActivity's start with saved credentials and
 * its logout and back paths. Elements are found by their visible text. Results arrive on the main
 * looper, so every wait idles it while polling for a toast, a dialog or a session. LoginTest's
 * server starts before each test and closes after it. SessionTest starts its own server or points
 * the app at a URL where no server answers.
 */
package galriro.net.ais_tna

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ActivityScenario
import galriro.net.LoginViewState
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import galriro.net.ui.screens.submitServerUrl
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: TnaStandInServer

    @Before
    fun startServer() {
        server = startStandInServer()
    }

    @After
    fun stopServer() = server.close()

    /**
     * Opens the login screen from the start screen and types the three fields, so login and forgot
     * password work on what is typed.
     */
    private fun openLogin(scenario: ActivityScenario<StartActivity>, user: String, password: String, organisation: String) {
        compose.onNodeWithText(string(R.string.btn_link_to_login_screen)).performClick()
        compose.onNodeWithText(string(R.string.username)).performTextInput(user)
        compose.onNodeWithText(string(R.string.password)).performTextInput(password)
        compose.onNodeWithText(string(R.string.organisation)).performTextInput(organisation)
    }

    private fun waitForToast(): String {
        // Idles the main looper on each poll so posted toasts appear. It then returns the latest
        // toast, which may be an earlier one unless ShadowToast was reset.
        compose.waitUntil(10000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun loginCreatesTheSessionAndOpensMainActivity() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            openLogin(scenario, "ana@firma.rs", "ana123", "Firma")
            compose.onNodeWithText("ana123").assertDoesNotExist() // the password shows masked
            compose.onNodeWithText(string(R.string.login)).performScrollTo().performClick()
            // Login finishes off the test thread. Once the session exists, the next started
            // activity must be MainActivity.
            compose.waitUntil(10000) { ShadowLooper.idleMainLooper(); LoginSessionManager.isLoggedIn() }
            assertEquals("Firma", LoginSessionManager.getOrganization())
            scenario.onActivity {
                assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndCreatesNoSession() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            openLogin(scenario, "ana@firma.rs", "wrong", "Firma")
            compose.onNodeWithText(string(R.string.login)).performScrollTo().performClick()
            // A wrong password shows the server's own message and leaves no session.
            assertEquals("Pogrešni podaci za prijavu", waitForToast())
            assertFalse(LoginSessionManager.isLoggedIn())
        }
    }

    @Test
    fun rememberMeFillsTheSavedCredentialsAtTheNextStart() {
        // The saved session plus the REMEMBER_ME flag must prefill username and organisation on
        // the next StartActivity.
        LoginSessionManager.createLoginSession("marko@firma.rs", "marko123", "Firma", "dev1", false, "1234567890")
        TnaApplication.encryptedSharedPreferences.putBoolean(string(R.string.PREF_KEY_REMEMBER_ME), true)
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            ShadowLooper.idleMainLooper()
            scenario.onActivity {
                assertEquals("marko@firma.rs", it.loginViewModel.usernameLogin.value)
                assertEquals("Firma", it.loginViewModel.organizationLogin.value)
            }
        }
    }

    @Test
    fun registerChecksTheFieldsThenShowsTheDialog() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.onNodeWithText(string(R.string.btn_link_to_register_screen)).performClick()
            compose.onNodeWithText("username").performTextInput("jovan")
            compose.onNodeWithText("password").performTextInput("jovan1")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            // With only username and password filled, registration is refused with
            // msg_invalid_data.
            assertEquals(string(R.string.msg_invalid_data), waitForToast())
            compose.onNodeWithText("confirm password").performTextInput("other")
            compose.onNodeWithText("organization").performTextInput("Firma")
            compose.onNodeWithText("e-mail").performTextInput("jovan@firma.rs")
            // Clears the earlier toast, or waitForToast would return it at once.
            ShadowToast.reset()
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals(string(R.string.msg_passwords), waitForToast())
            // The confirmation is set through the view model to match the password. That makes the
            // form valid, so registering shows a dialog.
            scenario.onActivity { it.loginViewModel.setConfirmedPasswordRegister("jovan1") }
            compose.onNodeWithText("Register").performScrollTo().performClick()
            compose.waitUntil(10000) { ShadowLooper.idleMainLooper(); ShadowAlertDialog.getLatestDialog() != null }
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun forgotPasswordShowsTheServerAnswerOrAsksForTheFields() {
        ActivityScenario.launch(StartActivity::class.java).use { scenario ->
            compose.onNodeWithText(string(R.string.btn_link_to_login_screen)).performClick()
            compose.onNodeWithText(string(R.string.forgotPassword)).performScrollTo().performClick()
            // With empty fields the app asks for username and organisation and does not call the
            // server.
            assertEquals(string(R.string.please_fill_username_and_organisation), waitForToast())
            // Clears the earlier toast, so the next wait sees only the server's answer.
            ShadowToast.reset()
            compose.onNodeWithText(string(R.string.username)).performTextInput("nepoznat")
            compose.onNodeWithText(string(R.string.organisation)).performTextInput("Firma")
            compose.onNodeWithText(string(R.string.forgotPassword)).performScrollTo().performClick()
            assertEquals("Korisnik ne postoji", waitForToast())
        }
    }

    @Test
    fun serverUrlIsCheckedThenStored() {
        val app = TnaApplication.appContext
        // Calls submitServerUrl with fresh state and waits until it either calls back or raises
        // showError. It returns the pair (submitted, error shown).
        fun submit(url: String): Pair<Boolean, Boolean> {
            val showError = mutableStateOf(false)
            var submitted = false
            submitServerUrl(false, { submitted = true }, app, showError, mutableStateOf(url))
            compose.waitUntil(10000) { ShadowLooper.idleMainLooper(); submitted || showError.value }
            return submitted to showError.value
        }
        // Text that is not a URL and a URL with no server both raise the error. The server's URL
        // is accepted and stored under PREF_KEY_SERVER_URL.
        assertEquals(false to true, submit("no url"))
        assertEquals(false to true, submit("http://127.0.0.1:9/"))
        assertEquals(true to false, submit(server.url))
        assertEquals(server.url, TnaApplication.encryptedSharedPreferences.getString(string(R.string.PREF_KEY_SERVER_URL), ""))
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mainActivityLogsInWithTheSavedCredentials() {
        startStandInServer().use {
            LoginSessionManager.createLoginSession("marko@firma.rs", "marko123", "Firma", "dev1", false, "1234567890")
            // Logging out keeps the saved credentials. MainActivity must log in with them and
            // store the card id they carry.
            LoginSessionManager.logoutUser()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(10000) { ShadowLooper.idleMainLooper(); LoginSessionManager.isLoggedIn() }
                assertEquals("1234567890", LoginSessionManager.getCardId())
            }
        }
    }

    @Test
    fun loginScreenIsSkippedWhenItIsOff() {
        useServer("http://127.0.0.1:9/")
        // With the login screen off, StartActivity starts MainActivity and finishes during create.
        TnaApplication.encryptedSharedPreferences.putBoolean(string(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START), false)
        val start = Robolectric.buildActivity(StartActivity::class.java).create()
        val activity = start.get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        start.destroy() // as the system ends the finished activity; the start's update check goes on
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Two seconds of looper time let the update check store 50 as the last version.
        assertEquals(50L, TnaApplication.encryptedSharedPreferences.getLong(string(R.string.PREF_KEY_LAST_VERSION), -1))
    }

    @Test
    fun logoutReturnsToTheStartScreenOrExits() {
        useServer("http://127.0.0.1:9/")
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.onMenuLogoutExit()
                assertFalse(LoginSessionManager.isLoggedIn())
                val next: Intent = shadowOf(activity).nextStartedActivity
                assertEquals(StartActivity::class.java.name, next.component?.className)
                assertTrue(activity.isFinishing)
            }
        }
        // The first part logged out, so a new session is needed for the back-press path.
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        TnaApplication.encryptedSharedPreferences.putBoolean(string(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START), false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.onBackPressedDispatcher.onBackPressed()
                assertFalse(LoginSessionManager.isLoggedIn())
                assertEquals(null, shadowOf(activity).nextStartedActivity)
                assertTrue(activity.isFinishing)
            }
        }
    }
}
