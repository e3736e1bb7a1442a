/*
 * Feeds Compose previews that take an EventType parameter with the four EventType values listed,
 * in this order.
 */
package galriro.net.ui.views

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

class EventTypePreviewParameterProvider : PreviewParameterProvider<EventType> {
    override val values = sequenceOf(
        EventType.SLUZBENI_PROLAZ,
        EventType.REGULARNI_PROLAZ,
        EventType.VOZILO_PROLAZ,
        EventType.ODOBRENI_PROLAZ
    )
}
