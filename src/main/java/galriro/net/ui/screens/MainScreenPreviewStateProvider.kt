/*
 * Feeds Compose previews both MainViewInOutState values, In then Out, so a preview using this
 * provider renders once per state.
 */
package galriro.net.ui.screens

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import galriro.net.MainViewInOutState

class MainScreenPreviewStateProvider : PreviewParameterProvider<MainViewInOutState>{
    override val values: Sequence<MainViewInOutState> =
        sequenceOf(MainViewInOutState.In, MainViewInOutState.Out)
}
