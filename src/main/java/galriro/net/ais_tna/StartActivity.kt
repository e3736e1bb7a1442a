/*
 * Runs the app's entry screen, where a user logs in, registers or asks for a new password before
 * reaching MainActivity. onCreate may jump straight to MainActivity when a stored preference says
 * so. Otherwise it binds the LoginViewModel flows to the StartScreen composable and passes
 * callbacks that write input back to the view model. The button callbacks read the view model's
 * current values and hand them to UserLoginRegistrationService inside lifecycleScope, which
 * answers through onLoginSuccess, onRegisterSuccess or onError. Because loginViewModel is assigned
 * inside setContent, every callback relies on the first composition having run.
 */
package galriro.net.ais_tna

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.AppMonitoringState
import galriro.net.EncryptedPreferenceDataStore
import galriro.net.LoginViewModel
import galriro.net.LoginViewState
import galriro.net.TNAException
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.login_and_register.UserLoginRegistrationService
import galriro.net.networking.model.LoginResponse
import galriro.net.networking.model.RegisterUserResponse
import galriro.net.ui.screens.StartScreen
import galriro.net.ui.theme.AppTheme
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StartActivity : ComponentActivity() {
    /**
     * Created in onCreate and used for registration and password requests; onLoginButtonClick
     * builds its own instance instead.
     */
    private lateinit var userLoginRegistrationService: UserLoginRegistrationService
    /**
     * Assigned during composition, so reading it before setContent has composed throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preference defaults to true, so the login screen is skipped only when it was
        // explicitly stored as false. finish() does not return from onCreate, so the setup below
        // still runs in that case.
        if (!TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START), true)) {
            goToMainActivityAndFinishCurrent()
        }
        // Keeps the display awake for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        userLoginRegistrationService = UserLoginRegistrationService(this)

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val deviceType = Build.DEVICE
        Log.d("appdebug->", "Manufacturer: $manufacturer, Model: $model, Device Type: $deviceType")

        setContent {
            // viewModel() returns the instance scoped to this activity, so each recomposition
            // reassigns the same object rather than a fresh one.
            loginViewModel = viewModel()
            val loginViewState by loginViewModel.uiState.collectAsStateWithLifecycle()
            val usernameLogin by loginViewModel.usernameLogin.collectAsStateWithLifecycle()
            val usernameRegister by loginViewModel.usernameRegister.collectAsStateWithLifecycle()
            val passwordLogin by loginViewModel.passwordLogin.collectAsStateWithLifecycle()
            val passwordRegister by loginViewModel.passwordRegister.collectAsStateWithLifecycle()
            val confirmedPasswordRegister by loginViewModel.confirmedPasswordRegister.collectAsStateWithLifecycle()
            val organizationLogin by loginViewModel.organizationLogin.collectAsStateWithLifecycle()
            val organizationRegister by loginViewModel.organizationRegister.collectAsStateWithLifecycle()
            val eMailRegister by loginViewModel.eMailRegister.collectAsStateWithLifecycle()
            val rememberMe by loginViewModel.rememberMe.collectAsStateWithLifecycle()
            // With a constant key this runs once when the content first composes, using whatever
            // rememberMe holds at that moment; a later change of rememberMe does not re-run it.
            LaunchedEffect(key1 = null) {
                if (rememberMe) {
                    // The saved triple is destructured in the order email, password, organisation
                    // and copied into the login fields.
                    val (email, password, organisation) = LoginSessionManager.getSavedCredentials()
                    loginViewModel.preloadFields(email, password, organisation)
                }
            }

            // Derived from the activity's current window size and passed on so StartScreen can
            // adapt its layout.
            val windowSizeClass = calculateWindowSizeClass(this@StartActivity)
            AppTheme {
                // Arguments are positional, so the order of these values and lambdas must match
                // StartScreen's parameter list exactly.
                StartScreen(
                    loginViewState,
                    { loginViewModel.setUiState(LoginViewState.ShowingLoginScreen) },
                    { loginViewModel.setUiState(LoginViewState.ShowingRegisterScreen) },
                    ::registerUser,
                    usernameLogin,
                    passwordLogin,
                    rememberMe,
                    confirmedPasswordRegister,
                    organizationLogin,
                    eMailRegister,
                    {
                        loginViewModel.setUsernameLogin(it)
                    },
                    {
                        loginViewModel.setPasswordLogin(it)
                    },
                    {
                        loginViewModel.setConfirmedPasswordRegister(it)
                    },
                    {
                        loginViewModel.setOrganizationLogin(it)
                    },
                    {
                        loginViewModel.setEmailRegister(it)
                    },
                    {
                        onLoginButtonClick()
                    },
                    {
                        loginViewModel.setRememberMe(it)
                    },
                    ::onForgotPassword,
                    {
                        // Back handling: the login or register screen returns to the start screen,
                        // and the start screen closes the activity unless the app is in kiosk
                        // mode; any other state ignores the press.
                        when (loginViewState) {
                            LoginViewState.ShowingLoginScreen -> {
                                loginViewModel.setUiState(LoginViewState.ShowingStartScreen)
                            }
                            LoginViewState.ShowingRegisterScreen -> {
                                loginViewModel.setUiState(LoginViewState.ShowingStartScreen)
                            }
                            LoginViewState.ShowingStartScreen -> {
                                if (!Utils.isAppInKioskMode(this@StartActivity)) finish()
                            }
                            else -> {}
                        }
                    },
                    usernameRegister,
                    passwordRegister,
                    organizationRegister,
                    {
                        loginViewModel.setUsernameRegister(it)
                    },
                    {
                        loginViewModel.setPasswordRegister(it)
                    },
                    {
                        loginViewModel.setOrganizationRegister(it)
                    },
                    windowSizeClass,

                )
            }
        }

        // Not tied to this activity, which finishes at once when the login screen is skipped: the
        // update event is recorded after the 1.5 s delay all the same.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.APP_STARTED), true)
            // The update check runs only after this 1.5 s pause, following the start event.
            delay(1500L)
            if (Utils.isAppUpdated(applicationContext)) {
                Log.i("appdebug->", "App was updated!")
                TnaApplication.recordAppMonitoringStateAsEvent(
                    listOf(AppMonitoringState.APP_VERSION_UPDATED),
                    true
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreate and again whenever the user comes back here, so reaching
        // this screen ends any session still open.
        if (LoginSessionManager.isLoggedIn()) LoginSessionManager.logoutUser()
    }

    /**
     * All five register fields must be non-blank, then the two passwords must match; each failed
     * check shows its own toast and no request is sent. The request runs in lifecycleScope, so it
     * is cancelled if the activity is destroyed.
     */
    internal fun registerUser() {
        if (fieldsAreSet()) {
            if (verifyPassword()){
                lifecycleScope.launch {
                    userLoginRegistrationService.registerUser(
                        loginViewModel.usernameRegister.value,
                        loginViewModel.eMailRegister.value,
                        loginViewModel.passwordRegister.value,
                        loginViewModel.organizationRegister.value,
                        ::onRegisterSuccess,
                        ::onError
                    )
                }
            }
            else {
                showToast(getString(R.string.msg_passwords))
            }
        }
        else {
            showToast(getString(R.string.msg_invalid_data))
        }
    }

    fun onRegisterSuccess(registerResponse: RegisterUserResponse) {
        // A successful response shows the fixed activation notice; otherwise the server's msg is
        // shown in the same dialog.
        val dialogMsg =
            if (registerResponse.success) "Your registration has been successfully submitted.\n\nCheck your email after a few moments and activate your account by clicking on a sent link." else registerResponse.msg
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_title)
            .setMessage(dialogMsg)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setIcon(android.R.drawable.ic_dialog_info)
            .show()
    }

    /**
     * isNotBlank also rejects whitespace-only input, so a username of "   " counts as unset.
     */
    private fun fieldsAreSet(): Boolean = loginViewModel.usernameRegister.value.isNotBlank() && loginViewModel.eMailRegister.value.isNotBlank() && loginViewModel.passwordRegister.value.isNotBlank() && loginViewModel.confirmedPasswordRegister.value.isNotBlank() && loginViewModel.organizationRegister.value.isNotBlank()

    /**
     * Plain string equality, so "Abc" and "abc" do not match and no trimming is done.
     */
    private fun verifyPassword(): Boolean = loginViewModel.passwordRegister.value == loginViewModel.confirmedPasswordRegister.value

    internal fun onForgotPassword() {
        // Any active session is ended before the reset request is sent.
        if (LoginSessionManager.isLoggedIn()) LoginSessionManager.logoutUser()

        lifecycleScope.launch {
            // Sends the login form's username and organization without a blank check, so empty
            // fields go to the service unchanged. On success the server's message is shown as a
            // toast.
            userLoginRegistrationService.requestNewPassword(
                loginViewModel.usernameLogin.value,
                loginViewModel.organizationLogin.value,
                { requestPasswordResponse -> showToast(requestPasswordResponse.msg) },
                ::onError
            )
        }
    }

    fun onLoginButtonClick() {
        // Stored device ID, or a generated one when none is stored
        val deviceId = EncryptedPreferenceDataStore.getInstance(TnaApplication.appContext).getString(getString(
            R.string.PREF_KEY_DEVICE_ID), "").let { deviceId -> if (deviceId.isNullOrEmpty()) ImeiFactory(applicationContext).deviceID else deviceId }

        // This local instance shadows the field for the rest of this method.
        val userLoginRegistrationService = UserLoginRegistrationService(this)
        lifecycleScope.launch {
            userLoginRegistrationService.loginUser(
                loginViewModel.usernameLogin.value,
                loginViewModel.passwordLogin.value,
                loginViewModel.organizationLogin.value,
                deviceId,
                ::onLoginSuccess,
                ::onError
            )
        }
    }

    internal fun onLoginSuccess(loginResponse: LoginResponse) {
        // Administrators get no card ID in the saved session; for everyone else card_id from the
        // response is kept.
        val cardIDToSave = if (loginResponse.administrator) null else loginResponse.card_id
        showToast(loginResponse.msg)
        // The password stored is the one typed into the login field, while email, organisation and
        // imei come from the server response.
        LoginSessionManager.createLoginSession(loginResponse.email, loginViewModel.passwordLogin.value, loginResponse.organisation, loginResponse.imei, loginResponse.administrator, cardIDToSave)
        goToMainActivityAndFinishCurrent()
    }

    /**
     * Finishing here keeps StartActivity from staying beneath MainActivity, so back from
     * MainActivity does not return to the login screen.
     */
    private fun goToMainActivityAndFinishCurrent() {
        val mainActivity = Intent(this, MainActivity::class.java)
        startActivity(mainActivity)
        finish()
    }

    fun onError(exception: Exception) {
        // TNAException messages are shown to the user as they are, while any other exception is
        // reported to Crashlytics and replaced by a generic message.
        if (exception is TNAException) {
            Log.w("appdebug->", "TNAException: ${exception.message}")
            showToast(exception.message)
            Utils.logGenericException(exception)
        }
        else {
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(exception)
            Utils.logGenericException(exception)
            showToast(getString(R.string.generic_error_message))
        }
    }

    internal fun showToast(message: String?) {
        // Posting on Dispatchers.Main lets service callbacks call this from any thread; the toast
        // is dropped if lifecycleScope is already cancelled.
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@StartActivity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
