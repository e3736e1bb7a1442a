/*
 * Renders a green login screen that keeps no credentials of its own. The caller passes in the
 * username, password, organization and remember-me values and gets every edit back through
 * callbacks, so a field only changes once the caller feeds the new value back. LoginView reads the
 * device orientation and either stacks the logo above the form (portrait) or places the two side
 * by side (landscape). Both layouts get the same focus requesters and keyboard controller.
 * LoginPartView draws the form, moves keyboard focus from field to field and keeps only the
 * password-visibility flag as local state, while three previews render LoginView with fixed values
 * and empty callbacks.
 */
package galriro.net.ui.views

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import galriro.net.ais_tna.R
import galriro.net.ui.screens.currentWindowAdaptiveInfo
import galriro.net.ui.screens.getColorsForTextFields
import galriro.net.ui.theme.AppGreen
import galriro.net.ui.theme.AppTheme

/**
 * Entry point for the login screen; it owns no field state, so a character typed into a field only
 * appears after the caller updates the matching parameter and this function recomposes.
 */
@Composable
fun LoginView(
    usernameLogin: String,
    onUserNameLoginChanged: (String) -> Unit,
    passwordLogin: String,
    onPasswordLoginChanged: (String) -> Unit,
    organizationLogin: String,
    onOrganizationLoginChanged: (String) -> Unit,
    rememberMe: Boolean,
    onRememberMeChanged: (Boolean) -> Unit,
    onForgotPasswordClick: () -> Unit,
    onRealLoginClicked: () -> Unit,
    onBackPressed: () -> Unit,
    windowSizeClass: WindowSizeClass,
) {
    // Orientation comes from the current Configuration, so a rotation recomposes this function and
    // switches between the Column and Row branches below.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // While this composable is in the composition, the system back gesture goes to onBackPressed
    // instead of the default back behavior.
    BackHandler(
        onBack = {
            onBackPressed()
        }
    )

    // The three requesters are remembered here so they keep their identity across recompositions;
    // each must be attached through Modifier.focusRequester before requestFocus is called on it,
    // and LoginPartView attaches all three to its fields.
    val usernameFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val organizationFocusRequester = remember { FocusRequester() }
    // This can be null when no keyboard controller is available, which is why LoginPartView calls
    // hide on it through ?.
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // Portrait branch: the logo and the form are stacked vertically on a full-screen green
    // background and centered horizontally.
    if (isPortrait) {
        Column(
            modifier = Modifier
                .background(AppGreen)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With weight 1f the logo gets only the height left after the unweighted form is
            // measured, so a taller form shrinks the logo instead of the logo taking space from
            // the form.
            LogoImage(
                modifier = Modifier.weight(1f)
            )
            // Unweighted here, so the form takes its own content height; the vertical padding adds
            // 16dp above and below it.
            LoginPartView(
                usernameLogin = usernameLogin,
                onUserNameLoginChanged = onUserNameLoginChanged,
                usernameFocusRequester = usernameFocusRequester,
                passwordFocusRequester = passwordFocusRequester,
                passwordLogin = passwordLogin,
                onPasswordLoginChanged = onPasswordLoginChanged,
                organizationFocusRequester = organizationFocusRequester,
                organizationLogin = organizationLogin,
                onOrganizationLoginChanged = onOrganizationLoginChanged,
                softwareKeyboardController = softwareKeyboardController,
                rememberMe = rememberMe,
                onRememberMeChanged = onRememberMeChanged,
                onForgotPasswordClick = onForgotPasswordClick,
                onRealLoginClicked = onRealLoginClicked,
                modifier = Modifier.padding(vertical = 16.dp),
                isPortrait = isPortrait
            )
        }
    } else {
        // Landscape branch: the logo and the form sit side by side in a full-screen row and are
        // centered vertically.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(AppGreen),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo and the form each carry weight 1f, so they split the row width equally; on
            // an 841dp-wide window, for example, each gets about 420dp.
            LogoImage(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            )
            // This call passes the same arguments as the portrait call except the modifier, so
            // both layouts behave the same apart from width and placement.
            LoginPartView(
                usernameLogin = usernameLogin,
                onUserNameLoginChanged = onUserNameLoginChanged,
                usernameFocusRequester = usernameFocusRequester,
                passwordFocusRequester = passwordFocusRequester,
                passwordLogin = passwordLogin,
                onPasswordLoginChanged = onPasswordLoginChanged,
                organizationFocusRequester = organizationFocusRequester,
                organizationLogin = organizationLogin,
                onOrganizationLoginChanged = onOrganizationLoginChanged,
                softwareKeyboardController = softwareKeyboardController,
                rememberMe = rememberMe,
                onRememberMeChanged = onRememberMeChanged,
                onForgotPasswordClick = onForgotPasswordClick,
                onRealLoginClicked = onRealLoginClicked,
                modifier = Modifier.weight(1f),
                isPortrait = isPortrait
            )
        }
    }
}

/**
 * Draws the three text fields, the remember-me and forgot-password row and the login button in a
 * vertically scrollable column. Each control's width is a fraction of the column width: 0.9 in
 * portrait and 0.7 in landscape. In a 420dp landscape half, for example, that makes each field
 * about 294dp wide. The focus requesters come from LoginView, and each one is attached to exactly
 * one field.
 */
@Composable
private fun LoginPartView(
    usernameLogin: String,
    onUserNameLoginChanged: (String) -> Unit,
    passwordFocusRequester: FocusRequester,
    usernameFocusRequester: FocusRequester,
    passwordLogin: String,
    onPasswordLoginChanged: (String) -> Unit,
    organizationFocusRequester: FocusRequester,
    organizationLogin: String,
    onOrganizationLoginChanged: (String) -> Unit,
    softwareKeyboardController: SoftwareKeyboardController?,
    rememberMe: Boolean,
    onRememberMeChanged: (Boolean) -> Unit,
    onForgotPasswordClick: () -> Unit,
    onRealLoginClicked: () -> Unit,
    modifier: Modifier = Modifier,
    isPortrait: Boolean
) {
    // Local-only state that starts true, so the password is masked until toggled. The portrait
    // and landscape branches call LoginPartView from different places, so switching orientation
    // masks it again.
    var passwordHidden by remember {
        mutableStateOf(true)
    }
    // verticalScroll keeps all controls reachable when the keyboard or a short landscape window
    // leaves less height than the form needs.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Username field: pressing the keyboard's Done action moves focus to the password field
        // instead of closing the keyboard.
        OutlinedTextField(
            value = usernameLogin,
            onValueChange = { onUserNameLoginChanged(it) },
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(
                    if (isPortrait) {
                        // This is the portrait width fraction; the fields, the checkbox row and
                        // the button all use the same 0.9/0.7 pair, so their edges line up.
                        0.9f
                    } else {
                        0.7f
                    }
                )
                .focusRequester(usernameFocusRequester),
            label = {
                Text(stringResource(id = R.string.username))
            },
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.sgn_name),
                    contentDescription = "Person icon"
                )
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    passwordFocusRequester.requestFocus()
                }
            ),
            singleLine = true,
            colors =
            getColorsForTextFields()
        )
        // Password field: Done moves focus on to the organization field. The value sent to
        // onPasswordLoginChanged is the raw text, because masking only changes how the text is
        // displayed.
        OutlinedTextField(
            value = passwordLogin,
            onValueChange = { onPasswordLoginChanged(it) },
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(
                    if (isPortrait) {
                        0.9f
                    } else {
                        0.7f
                    }
                )
                .focusRequester(passwordFocusRequester),
            label = {
                Text(stringResource(id = R.string.password))
            },
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.sgn_pass),
                    contentDescription = "Password icon"
                )
            },
            trailingIcon = {
                IconButton(
                    onClick = {
                        passwordHidden = !passwordHidden
                    }
                ) {
                    // The visibility toggle is drawn as a plain 24dp colored square, green while
                    // the password is masked and white while it is shown; tapping it flips
                    // passwordHidden, which also switches the visual transformation below.
                    Image(
                        painter = ColorPainter(if (passwordHidden) Color.Green else Color.White),
                        contentDescription = "states",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .size(24.dp),
                    )
                }
            },
            visualTransformation = if (passwordHidden) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    organizationFocusRequester.requestFocus()
                }
            ),
            singleLine = true,
            colors =
            getColorsForTextFields()
        )
        // Organization field, last in the focus chain: Done hides the soft keyboard when a
        // controller exists and does nothing otherwise; it does not trigger login.
        OutlinedTextField(
            value = organizationLogin,
            onValueChange = { onOrganizationLoginChanged(it) },
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(
                    if (isPortrait) {
                        0.9f
                    } else {
                        0.7f
                    }
                )
                .focusRequester(organizationFocusRequester),
            label = {
                Text(stringResource(id = R.string.organisation))
            },
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.sgn_company),
                    contentDescription = "Company icon"
                )
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    softwareKeyboardController?.hide()
                }
            ),
            singleLine = true,
            colors =
            getColorsForTextFields()
        )
        // SpaceBetween pushes the remember-me group to the start of the row and the
        // forgot-password link to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth(
                    if (isPortrait) {
                        0.9f
                    } else {
                        0.7f
                    }
                )
                .padding(
                    horizontal = 5.dp,
                    vertical = 10.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The checkbox and its label form one toggleable target with the checkbox role, so
            // tapping the label also toggles the value and accessibility services see a single
            // checkbox.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .toggleable(
                        value = rememberMe,
                        role = Role.Checkbox,
                        onValueChange = {
                            onRememberMeChanged(it)
                        }
                    )
            ) {
                // onCheckedChange is null, so the checkbox takes no clicks itself; toggling goes
                // only through the parent row, so one tap cannot flip the value twice.
                Checkbox(
                    checked = rememberMe,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = MaterialTheme.colorScheme.onPrimary,
                        uncheckedColor = MaterialTheme.colorScheme.onPrimary,
                        checkmarkColor = MaterialTheme.colorScheme.primary
                    )
                )
                // The 16dp start padding separates the label from the checkbox inside the shared
                // touch target.
                Text(
                    text = stringResource(id = R.string.remember),
                    modifier = Modifier.padding(start = 16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This text acts as a link that reports taps to onForgotPasswordClick; its start
            // padding keeps it apart from the remember label when the row is narrow.
            Text(
                text = stringResource(id = R.string.forgotPassword),
                modifier = Modifier
                    .clickable {
                        onForgotPasswordClick()
                    }
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(start = 10.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Calls onRealLoginClicked directly, without checking the field values here; any
        // validation of the username, password or organization is up to the caller.
        Button(
            onClick = onRealLoginClicked,
            modifier = Modifier
                .padding(
                    start = 5.dp,
                    end = 5.dp,
                    bottom = 10.dp,
                    top = 5.dp
                )
                .fillMaxWidth(
                    if (isPortrait) {
                        0.9f
                    } else {
                        0.7f
                    }
                ),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = AppGreen
            )
        ) {
            // The button label uses the app green on a white container, the inverse of the screen
            // background.
            Text(text = stringResource(id = R.string.login))
        }
    }
}

/**
 * Preview with the default device, wrapped in AppTheme; because the callbacks are empty, typing in
 * an interactive preview does not change the fixed values.
 */
@Preview(
    name = "Phone Portrait",
    showBackground = true,
)
@Composable
fun LoginScreenPreview_Phone_Portrait() {
    // The computed window size class is passed through to LoginView's windowSizeClass parameter.
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        LoginView(
            usernameLogin = "username",
            onUserNameLoginChanged = {

            },
            passwordLogin = "password",
            onPasswordLoginChanged = {

            },
            organizationLogin = "organization",
            onOrganizationLoginChanged = {

            },
            rememberMe = true,
            onRememberMeChanged = {

            },
            onForgotPasswordClick = {

            },
            onRealLoginClicked = {

            },
            windowSizeClass = windowSizeClass,
            onBackPressed = {

            }
        )
    }
}

/**
 * Uses the same fixed values and empty callbacks as the portrait preview, rendered on a custom
 * device size given in dp.
 */
@Preview(
    name = "Phone Landscape",
    device = "spec:width=673.5dp,height=841dp",
    showBackground = true
)
@Composable
fun LoginScreenPreview_Phone_Landscape() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        LoginView(
            usernameLogin = "username",
            onUserNameLoginChanged = {

            },
            passwordLogin = "password",
            onPasswordLoginChanged = {

            },
            organizationLogin = "organization",
            onOrganizationLoginChanged = {

            },
            rememberMe = true,
            onRememberMeChanged = {

            },
            onForgotPasswordClick = {

            },
            onRealLoginClicked = {

            },
            windowSizeClass = windowSizeClass,
            onBackPressed = {

            }
        )
    }
}

/**
 * Uses the same fixed values and empty callbacks, rendered on a custom device whose width is
 * larger than its height.
 */
@Preview(
    name = "Tablet Landscape",
    device = "spec:width=841.1dp,height=673.7dp",
    showBackground = true
)
@Composable
fun LoginScreenPreview_Tablet_Landscape() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        LoginView(
            usernameLogin = "username",
            onUserNameLoginChanged = {

            },
            passwordLogin = "password",
            onPasswordLoginChanged = {

            },
            organizationLogin = "organization",
            onOrganizationLoginChanged = {

            },
            rememberMe = true,
            onRememberMeChanged = {

            },
            onForgotPasswordClick = {

            },
            onRealLoginClicked = {

            },
            windowSizeClass = windowSizeClass,
            onBackPressed = {

            }
        )
    }
}
