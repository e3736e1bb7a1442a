/*
 * Shows one of three entry views (start, login or register) depending on a LoginViewState, and
 * passes every field value and callback through unchanged, so the form state and its handling stay
 * with the caller. A server-URL dialog sits on top of all three; its open flag is local remembered
 * state, set by the start view's trailing lambda and cleared on submit or dismiss. The dialog
 * fills its text from encrypted shared preferences, or from the API default when rendered by
 * tooling. Shared outlined text-field colors and several device previews complete the file.
 */
package galriro.net.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import galriro.net.ApiConfig
import galriro.net.LoginViewState
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.theme.disabledComponentColor
import galriro.net.ui.views.LoginView
import galriro.net.ui.views.RegisterView
import galriro.net.ui.views.StartView
import kotlin.random.Random

@Composable
fun StartScreen(
    loginViewState: LoginViewState,
    onOpenLoginScreenClicked: () -> Unit,
    onOpenRegisterScreenClicked: () -> Unit,
    onRegisterClick: () -> Unit,
    usernameLogin: String,
    passwordLogin: String,
    rememberMe: Boolean,
    confirmedPasswordRegister: String,
    organizationLogin: String,
    eMailRegister: String,
    onUserNameLoginChanged: (String) -> Unit,
    onPasswordLoginChanged: (String) -> Unit,
    onConfirmedPasswordRegisterChanged: (String) -> Unit,
    onOrganizationLoginChanged: (String) -> Unit,
    onEmailRegisterChanged: (String) -> Unit,
    onRealLoginClicked: () -> Unit,
    onRememberMeChanged: (Boolean) -> Unit,
    onForgotPasswordClick: () -> Unit,
    onBackPressed: () -> Unit,
    usernameRegister: String,
    passwordRegister: String,
    organizationRegister: String,
    onUserNameRegisterChanged: (String) -> Unit,
    onPasswordRegisterChanged: (String) -> Unit,
    onOrganizationRegisterChanged: (String) -> Unit,
    windowSizeClass: WindowSizeClass,
) {
    // The open flag survives recomposition but resets to closed if StartScreen leaves the
    // composition.
    val (showServerUrlDialog, setShowServerUrlDialog) = remember { mutableStateOf(false) }

    // Composed before the view branch, so the dialog can appear over whichever view is showing;
    // both callbacks only hide it, and this screen does nothing with a submitted value.
    ServerUrlDialog(
        showDialog = showServerUrlDialog,
        onValueSubmitted = { setShowServerUrlDialog(false) },
        onDismissRequest = { setShowServerUrlDialog(false) },
    )

    // A LoginViewState matching none of the three branches renders no view here, only the dialog
    // when it is open.
    if (loginViewState == LoginViewState.ShowingStartScreen) {
        // The trailing lambda is this screen's only way to open the server-URL dialog.
        StartView(
            onOpenLoginScreenClicked,
            onOpenRegisterScreenClicked,
            windowSizeClass,
            onBackPressed,
        ) { setShowServerUrlDialog(true) }
    } else if (loginViewState == LoginViewState.ShowingLoginScreen) {
        // Arguments are positional, so their order must match LoginView's parameters; swapping two
        // same-typed Strings or callbacks would still compile but wire the wrong field.
        LoginView(
            usernameLogin,
            onUserNameLoginChanged,
            passwordLogin,
            onPasswordLoginChanged,
            organizationLogin,
            onOrganizationLoginChanged,
            rememberMe,
            onRememberMeChanged,
            onForgotPasswordClick,
            onRealLoginClicked,
            onBackPressed,
            windowSizeClass,
        )
    } else if (loginViewState == LoginViewState.ShowingRegisterScreen) {
        // Positional like LoginView: the username, password, confirmation, organization and e-mail
        // pairs must stay in RegisterView's parameter order.
        RegisterView(
            usernameRegister,
            onUserNameRegisterChanged,
            passwordRegister,
            onPasswordRegisterChanged,
            confirmedPasswordRegister,
            onConfirmedPasswordRegisterChanged,
            organizationRegister,
            onOrganizationRegisterChanged,
            eMailRegister,
            onEmailRegisterChanged,
            onRegisterClick,
            onBackPressed,
            windowSizeClass,
        )
    }
}

/**
 * Every themed slot uses onPrimary, so focusing a field changes neither border, label nor text
 * color; only the disabled border takes the shared disabledComponentColor, and all other slots
 * keep Material defaults.
 */
@Composable
fun getColorsForTextFields(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = MaterialTheme.colorScheme.onPrimary,
    unfocusedBorderColor = MaterialTheme.colorScheme.onPrimary,
    unfocusedTextColor = MaterialTheme.colorScheme.onPrimary,
    focusedTextColor = MaterialTheme.colorScheme.onPrimary,
    disabledBorderColor = disabledComponentColor,
    unfocusedLabelColor = MaterialTheme.colorScheme.onPrimary,
    focusedLabelColor = MaterialTheme.colorScheme.onPrimary,
    cursorColor = MaterialTheme.colorScheme.onPrimary
)

/**
 * One preview is rendered for each state the provider yields, so every view branch can be checked.
 */
@Preview(device = Devices.PIXEL_4)
@Composable
fun HomeScreen_Preview_Phone(
    @PreviewParameter(StartScreenPreviewStateProvider::class) state: LoginViewState
) {
    AppTheme {
        val windowSizeClass = currentWindowAdaptiveInfo()

        // Positional mapping: login username, login password, rememberMe false, confirmed
        // password, login organization, e-mail, nine callbacks, then register username, password
        // and organization with their three callbacks.
        StartScreen(
            state,
            {},
            {},
            {},
            "Alex Sample",
            "errem",
            false,
            "singulis",
            "integer",
            "jordan.demo@example.com",
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            "Robin Example",
            "lorem",
            "faucibus",
            {},
            {},
            {},
            windowSizeClass = windowSizeClass,
        )
    }
}

/**
 * Tablet preview without system UI, using the same positional argument order as the phone preview.
 */
@Preview(device = Devices.TABLET, showSystemUi = false)
@Composable
fun HomeScreen_Preview_Tablet(
    @PreviewParameter(StartScreenPreviewStateProvider::class) state: LoginViewState
) {
    AppTheme {
        val windowSizeClass = currentWindowAdaptiveInfo()
        StartScreen(
            state,
            {},
            {},
            {},
            "Casey Tester",
            "principes",
            false,
            "amet",
            "dapibus",
            "robin.example@example.com",
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            "Robin Example",
            "lorem",
            "faucibus",
            {},
            {},
            {},
            windowSizeClass = windowSizeClass,
        )
    }
}

/**
 * Fixed 1280 by 850 dp makes the width exceed the height, giving a landscape layout with system UI
 * shown.
 */
@Preview(device = Devices.TABLET, showSystemUi = true, widthDp = 1280, heightDp = 850)
@Composable
fun HomeScreen_Preview_Tablet_LANDSCAPE(
    @PreviewParameter(StartScreenPreviewStateProvider::class) state: LoginViewState
) {
    AppTheme {
        val windowSizeClass = currentWindowAdaptiveInfo()
        StartScreen(
            state,
            {},
            {},
            {},
            "Casey Tester",
            "principes",
            false,
            "amet",
            "dapibus",
            "robin.example@example.com",
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            "Robin Example",
            "lorem",
            "faucibus",
            {},
            {},
            {},
            windowSizeClass = windowSizeClass,
        )
    }
}

@Composable
fun ServerUrlDialog(showDialog: Boolean, onValueSubmitted: () -> Unit, onDismissRequest: () -> Unit) {
    // True when rendered by preview tooling, where the branch below avoids reading
    // TnaApplication's preferences.
    val inPreviewMode = LocalInspectionMode.current

    val context = LocalContext.current
    // Evaluated on every recomposition, even while hidden; the default URL is used both when the
    // key is absent and when getString yields null, as the elvis covers.
    val initialServerUrlValue = if (inPreviewMode) ApiConfig.TNA_API_DEFAULT_SERVER_URL else {
        TnaApplication.encryptedSharedPreferences.getString(
            context.getString(R.string.PREF_KEY_SERVER_URL), ApiConfig.TNA_API_DEFAULT_SERVER_URL
        ) ?: ApiConfig.TNA_API_DEFAULT_SERVER_URL
    }

    if (showDialog) {
        // Remembered inside the if, so this state is dropped when the dialog closes; reopening
        // starts again from the stored URL and discards unsaved edits.
        val serverUrlValue = remember { mutableStateOf(initialServerUrlValue) }
        val showErrorValue = remember { mutableStateOf(false) }

        // The platform dialog calls onDismissRequest on back press or a tap outside, which here
        // closes the dialog just as the dismiss callback does.
        Dialog(onDismissRequest = onDismissRequest) {
            // Zero tonal elevation avoids a color tint, while the 8 dp shadow still lifts the card
            // off the screen behind it.
            Surface(
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
            ) {
                // The MutableState holders are passed themselves rather than their values, so the
                // content reads the live URL and error flag; inPreviewMode is passed along as
                // well.
                ServerUrlDialogContent(
                    context,
                    serverUrlValue,
                    showErrorValue,
                    onDismissRequest,
                    inPreviewMode,
                    onValueSubmitted,
                )
            }
        }
    }
}

// Stand-in validation: randomly reports the URL as valid or invalid.
fun dummyValidateServerUrl() = Random.nextBoolean()
/**
 * showDialog is forced true, and in inspection mode the field shows the default server URL.
 */
@Preview(device = Devices.PIXEL_4)
@Composable
fun PreviewServerUrlDialog() {
    AppTheme {
        ServerUrlDialog(
            showDialog = true,
            onValueSubmitted = { /* Do nothing in preview */ },
            onDismissRequest = { /* Do nothing in preview */ },
        )
    }
}
