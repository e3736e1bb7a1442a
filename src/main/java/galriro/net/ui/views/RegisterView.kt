/*
 * Renders a registration form on a green background with a logo, stacking the logo above the
 * fields in portrait and placing the two side by side otherwise. The screen keeps no text state of
 * its own. Each of the five fields shows the string its caller passes in and reports every edit
 * through the matching callback, so typed text appears only once the caller feeds the new value
 * back. RegisterView picks the layout from the current configuration and hands all values and
 * callbacks unchanged to RegisterFields, which owns the focus chain and the password-visibility
 * flag. The preview functions wrap RegisterView in AppTheme and give it sample strings and a size
 * class from currentWindowAdaptiveInfo.
 */
package galriro.net.ui.views

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.twotone.Build
import androidx.compose.material.icons.twotone.Email
import androidx.compose.material.icons.twotone.Lock
import androidx.compose.material.icons.twotone.Person
import androidx.compose.material.icons.twotone.Visibility
import androidx.compose.material.icons.twotone.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import galriro.net.ui.screens.currentWindowAdaptiveInfo
import galriro.net.ui.screens.getColorsForTextFields
import galriro.net.ui.theme.AppGreen
import galriro.net.ui.theme.AppTheme

/**
 * Entry point of the screen. windowSizeClass only feeds the width checks below; the actual layout
 * choice rests on orientation from LocalConfiguration, so a wide window in portrait still gets the
 * stacked layout.
 */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun RegisterView(
    usernameRegister: String,
    onUserNameRegisterChanged: (String) -> Unit,
    passwordRegister: String,
    onPasswordRegisterChanged: (String) -> Unit,
    confirmedPasswordRegister: String,
    onConfirmedPasswordRegisterChanged: (String) -> Unit,
    organizationRegister: String,
    onOrganizationRegisterChanged: (String) -> Unit,
    eMailRegister: String,
    onEmailRegisterChanged: (String) -> Unit,
    onRegisterClicked: () -> Unit,
    onBackPressed: () -> Unit,
    windowSizeClass: WindowSizeClass
) {
    // While this screen is in composition, the back gesture goes to onBackPressed instead of the
    // default back behaviour, so the caller has to do any navigation away itself.
    BackHandler(onBack = onBackPressed)

    val isCompactDevice = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact
    val isMediumDevice = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Medium
    // Width class check; currently has no effect on the layout
        if (isCompactDevice || isMediumDevice) {

        }

    val configuration = LocalConfiguration.current
    // Orientation is read from the configuration rather than derived from the window width.
    // Reading LocalConfiguration.current makes this composable recompose when the configuration
    // changes, which switches between the two branches below.
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    // Portrait puts the logo and the fields in one vertical column. Landscape, and any other
    // orientation value such as undefined, goes to the Row branch.
    if (isPortrait) {
        Column(
            modifier = Modifier
                .background(color = AppGreen)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo has weight and the fields do not, so the Column measures RegisterFields
            // first and gives the logo whatever height is left. On a 640 dp tall screen where the
            // fields, padding included, need 420 dp, the logo gets 220 dp. If the fields need the
            // full height, the logo shrinks to nothing and the fields scroll.
            LogoImage(modifier = Modifier
                .weight(1f)
                .fillMaxSize())

            // isPortrait is passed on so the fields can choose their width fraction. The 16 dp
            // vertical padding sits outside the scrolling column and keeps the form apart from the
            // logo above it and the screen edge below it.
            RegisterFields(
                usernameRegister = usernameRegister,
                onUserNameRegisterChanged = onUserNameRegisterChanged,
                passwordRegister = passwordRegister,
                onPasswordRegisterChanged = onPasswordRegisterChanged,
                confirmedPasswordRegister = confirmedPasswordRegister,
                onConfirmedPasswordRegisterChanged = onConfirmedPasswordRegisterChanged,
                organizationRegister = organizationRegister,
                onOrganizationRegisterChanged = onOrganizationRegisterChanged,
                eMailRegister = eMailRegister,
                onEmailRegisterChanged = onEmailRegisterChanged,
                onRegisterClicked = onRegisterClicked,
                isPortrait = isPortrait,
                modifier = Modifier
                    .padding(vertical = 16.dp))
        }
    } else {
        // The Row centres its children vertically, so the form sits at mid-height next to the
        // logo.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .fillMaxHeight()
                .background(color = AppGreen),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both children carry weight 1, so each receives half the width whatever its content.
            // On an 800 dp wide window, that is 400 dp each.
            LogoImage(modifier = Modifier
                .weight(1f) // Proporção de 1/2
                .fillMaxSize())

            // This branch adds no extra padding. The field column fills its half and centres its
            // items horizontally within it.
            RegisterFields(
                usernameRegister = usernameRegister,
                onUserNameRegisterChanged = onUserNameRegisterChanged,
                passwordRegister = passwordRegister,
                onPasswordRegisterChanged = onPasswordRegisterChanged,
                confirmedPasswordRegister = confirmedPasswordRegister,
                onConfirmedPasswordRegisterChanged = onConfirmedPasswordRegisterChanged,
                organizationRegister = organizationRegister,
                onOrganizationRegisterChanged = onOrganizationRegisterChanged,
                eMailRegister = eMailRegister,
                onEmailRegisterChanged = onEmailRegisterChanged,
                onRegisterClicked = onRegisterClicked,
                isPortrait = isPortrait,
                modifier = Modifier
                    .weight(1f)  // Proporção de 1/2
            )
        }
    }
}

/**
 * Builds the scrolling column of five text fields and the register button. Every field and the
 * button follow one width rule, applied after their 5 dp side padding: 0.9 of the available width
 * in portrait and 0.7 in landscape. In a 400 dp landscape half, the padding leaves 390 dp, so a
 * field is 0.7 × 390 = 273 dp wide. On a 360 dp portrait screen, it is 0.9 × 350 = 315 dp.
 */
@Composable
private fun RegisterFields(
    usernameRegister: String,
    onUserNameRegisterChanged: (String) -> Unit,
    passwordRegister: String,
    onPasswordRegisterChanged: (String) -> Unit,
    confirmedPasswordRegister: String,
    onConfirmedPasswordRegisterChanged: (String) -> Unit,
    organizationRegister: String,
    onOrganizationRegisterChanged: (String) -> Unit,
    eMailRegister: String,
    onEmailRegisterChanged: (String) -> Unit,
    onRegisterClicked: () -> Unit,
    modifier: Modifier,
    isPortrait: Boolean
) {
    // There is one requester per field, each attached through the focusRequester modifier below.
    // The Done handlers use them to walk focus from username to password, confirmation,
    // organization and e-mail. A requester must be attached to a composed node before requestFocus
    // is called, which holds here because all five fields are always composed together.
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val confirmPasswordFocus = remember { FocusRequester() }
    val organizationFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    // This can be null when no software keyboard controller is available; the e-mail field's Done
    // action then does nothing.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The password and confirmation fields share this flag, so one toggle masks or reveals both.
    // rememberSaveable keeps the choice across saved-state restoration such as activity
    // recreation, while the focus requesters use plain remember and are created anew.
    var passwordHidden by rememberSaveable { mutableStateOf(true) }

    // verticalScroll keeps every control reachable when the keyboard or a short landscape window
    // leaves less height than the six controls need.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Username field. Its Done key moves focus to the password field rather than closing the
        // keyboard.
        OutlinedTextField(
            value = usernameRegister,
            onValueChange = onUserNameRegisterChanged,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f)
                .focusRequester(usernameFocus),
            label = { Text(text = "username") },
            leadingIcon = { Icon(Icons.TwoTone.Person, contentDescription = "Username") },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { passwordFocus.requestFocus() }
            ),
            singleLine = true,
            colors = getColorsForTextFields()
        )

        // Password field. The trailing button flips passwordHidden, which switches both this field
        // and the confirmation field between dot masking and plain text.
        OutlinedTextField(
            value = passwordRegister,
            onValueChange = onPasswordRegisterChanged,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f)
                .focusRequester(passwordFocus),
            label = { Text(text = "password") },
            leadingIcon = {
                Icon(
                    Icons.TwoTone.Lock,
                    contentDescription = "Password"
                )
            },
            trailingIcon = {
                IconButton(onClick = { passwordHidden = !passwordHidden }) {
                    // The icon shows what a tap will do: while the text is hidden it shows the
                    // open eye, and once the text is visible it shows the crossed-out eye.
                    val visibilityIcon =
                        if (passwordHidden) Icons.TwoTone.Visibility else Icons.TwoTone.VisibilityOff
                    // Screen readers announce this description for the button, so it changes
                    // together with the icon.
                    val description = if (passwordHidden) "Show password" else "Hide password"
                    Icon(imageVector = visibilityIcon, contentDescription = description)
                }
            },
            visualTransformation = if (passwordHidden) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { confirmPasswordFocus.requestFocus() }
            ),
            singleLine = true,
            colors = getColorsForTextFields()
        )

        // Confirmation field. It has no toggle of its own and follows the password field's
        // visibility flag. Its value goes to the caller unchanged; this composable does not
        // compare it with the password.
        OutlinedTextField(
            value = confirmedPasswordRegister,
            onValueChange = onConfirmedPasswordRegisterChanged,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f)
                .focusRequester(confirmPasswordFocus),
            label = { Text(text = "confirm password") },
            leadingIcon = {
                Icon(Icons.TwoTone.Lock, contentDescription = "password Repeat")
            },
            visualTransformation = if (passwordHidden) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { organizationFocus.requestFocus() }
            ),
            singleLine = true,
            colors = getColorsForTextFields()
        )

        // Organization field. Its Done handler moves focus on to the e-mail field. No keyboard
        // type is set, so the default text keyboard applies.
        OutlinedTextField(
            value = organizationRegister,
            onValueChange = onOrganizationRegisterChanged,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f)
                .focusRequester(organizationFocus),
            label = { Text(text = "organization") },
            leadingIcon = { Icon(Icons.TwoTone.Build, contentDescription = "Organization") },
            keyboardActions = KeyboardActions(
                onDone = { emailFocus.requestFocus() }
            ),
            singleLine = true,
            colors = getColorsForTextFields()
        )

        // This is the last field in the chain. Done hides the soft keyboard instead of moving
        // focus, which leaves the register button to be tapped.
        OutlinedTextField(
            value = eMailRegister,
            onValueChange = onEmailRegisterChanged,
            modifier = Modifier
                .padding(5.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f)
                .focusRequester(emailFocus),
            label = { Text(text = "e-mail") },
            leadingIcon = {
                Icon(Icons.TwoTone.Email, contentDescription = "E-mail")

            },
            keyboardActions = KeyboardActions(
                onDone = { keyboardController?.hide() }
            ),
            singleLine = true,
            colors = getColorsForTextFields()
        )

        // The button forwards the click unchanged. onRegisterClicked takes no arguments, so its
        // handler has to read the current values from the same state the caller passes into this
        // view. The white container with green content inverts the green screen background.
        Button(
            onClick = onRegisterClicked,
            modifier = Modifier
                .padding(start = 5.dp, top = 5.dp, end = 5.dp, bottom = 10.dp)
                .fillMaxWidth(if (isPortrait) 0.9f else 0.7f),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = AppGreen
            )
        ) {
            Text("Register")
        }
    }
}

// Preview for Phone Portrait View
@PreviewScreenSizes
@PreviewLightDark
@Preview(showBackground = true, showSystemUi = true, widthDp = 320, heightDp = 480)
@Preview(showBackground = true, showSystemUi = true, widthDp = 720, heightDp = 1280)
@Composable
fun RegisterScreen_Preview_Phone_Portrait() {
    // Stacked annotations produce one rendering per configuration: the screen-size set, the light
    // and dark themes, and the explicit sizes of 320 by 480 and 720 by 1280 dp. The size class
    // from currentWindowAdaptiveInfo only reaches the width checks in RegisterView. The layout of
    // each rendering follows the orientation that the preview configuration reports.
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        RegisterView(
            usernameRegister = "Alex Sample",
            onUserNameRegisterChanged = { /* Lidar com a mudança do nome de usuário */ },
            passwordRegister = "putent",
            onPasswordRegisterChanged = { /* Lidar com a mudança da senha */ },
            confirmedPasswordRegister = "usu",
            onConfirmedPasswordRegisterChanged = { /* Lidar com a mudança da senha confirmada */ },
            organizationRegister = "patrioque",
            onOrganizationRegisterChanged = { /* Lidar com a mudança da organização */ },
            eMailRegister = "jordan.sample@example.com",
            onEmailRegisterChanged = { /* Lidar com a mudança do e-mail */ },
            onRegisterClicked = { /* Lidar com o clique no botão de registro */ },
            onBackPressed = {},
            windowSizeClass = windowSizeClass
        )
    }
}

/**
 * Besides the shared screen-size and light/dark sets, this preview lists two explicit sizes that
 * are wider than they are tall: 480 by 320 and 1280 by 720 dp.
 */
@PreviewScreenSizes
@PreviewLightDark
@Preview(showBackground = true, showSystemUi = true, widthDp = 480, heightDp = 320)
@Preview(showBackground = true, showSystemUi = true, widthDp = 1280, heightDp = 720)
@Composable
fun RegisterScreen_Preview_Phone_Landscape() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        RegisterView(
            usernameRegister = "Alex Sample",
            onUserNameRegisterChanged = { /* Lidar com a mudança do nome de usuário */ },
            passwordRegister = "putent",
            onPasswordRegisterChanged = { /* Lidar com a mudança da senha */ },
            confirmedPasswordRegister = "usu",
            onConfirmedPasswordRegisterChanged = { /* Lidar com a mudança da senha confirmada */ },
            organizationRegister = "patrioque",
            onOrganizationRegisterChanged = { /* Lidar com a mudança da organização */ },
            eMailRegister = "jordan.sample@example.com",
            onEmailRegisterChanged = { /* Lidar com a mudança do e-mail */ },
            onRegisterClicked = { /* Lidar com o clique no botão de registro */ },
            onBackPressed = {},
            windowSizeClass = windowSizeClass
        )
    }
}


/**
 * Tablet-sized renderings at 1280 by 800 and 2560 by 1600 dp, alongside the shared screen-size and
 * light/dark sets.
 */
@PreviewScreenSizes
@PreviewLightDark
@Preview(showBackground = true, showSystemUi = true, widthDp = 1280, heightDp = 800)
@Preview(showBackground = true, showSystemUi = true, widthDp = 2560, heightDp = 1600)
@Composable
fun RegisterScreen_Preview_Tablet_LANDSCAPE() {
    val windowSizeClass = currentWindowAdaptiveInfo()
    AppTheme {
        // This has the same call shape as the phone previews, with a different set of sample
        // strings. Every callback is an empty lambda, so typing in an interactive preview changes
        // nothing on screen, because the displayed values never update.
        RegisterView(
            usernameRegister = "Sam Tester",
            onUserNameRegisterChanged = { /* Lidar com a mudança do nome de usuário */ },
            passwordRegister = "congue",
            onPasswordRegisterChanged = { /* Lidar com a mudança da senha */ },
            confirmedPasswordRegister = "aeque",
            onConfirmedPasswordRegisterChanged = { /* Lidar com a mudança da senha confirmada */ },
            organizationRegister = "nonumy",
            onOrganizationRegisterChanged = { /* Lidar com a mudança da organização */ },
            eMailRegister = "casey.tester@example.com",
            onEmailRegisterChanged = { /* Lidar com a mudança do e-mail */ },
            onRegisterClicked = { /* Lidar com o clique no botão de registro */ },
            onBackPressed = {},
            windowSizeClass = windowSizeClass
        )
    }
}
