/*
 * Supplies Compose previews with three LoginViewState values in the order start, login, register,
 * so an annotated preview renders one frame for each screen.
 */
package galriro.net.ui.screens

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import galriro.net.LoginViewState

class StartScreenPreviewStateProvider : PreviewParameterProvider<LoginViewState> {
    override val values: Sequence<LoginViewState> =
        sequenceOf(LoginViewState.ShowingStartScreen, LoginViewState.ShowingLoginScreen, LoginViewState.ShowingRegisterScreen)
}
