/*
 * Shows every event type as a button in a two-column grid, highlights the one passed in and
 * reports a different choice through the callback. The selection is not kept here: the caller
 * holds the current eventType and must pass the new value back after onEventTypeSelected fires, or
 * the highlight stays where it was. Rows are spread evenly down the full height the caller gives.
 */
package galriro.net.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme

@Composable
fun TypesOfEventChoice(
    modifier: Modifier = Modifier,
    onEventTypeSelected: (EventType) -> Unit,
    eventType: EventType = EventType.REGULARNI_PROLAZ,
) {
    // entries lists every enum constant in declaration order, which sets the order of the buttons
    // from left to right and top to bottom.
    val radioOptions = EventType.entries
    Column(
        modifier = modifier
            .selectableGroup()
            .fillMaxHeight()
            ,
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start
    ) {

        // chunked(2) pairs the entries row by row, so five entries give rows of 2, 2 and 1, and
        // the lone last button, weighted 1f, spans the whole row.
        radioOptions.chunked(2).forEach { rowOptions ->

            Row (
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {

                rowOptions.forEach { option ->
                    val isSelected = option == eventType
                    // Taps on the already selected button are ignored, so the callback only fires
                    // on a real change. Border and background use the button's own shape so the
                    // selected primary fill matches its outline.
                    Button(
                        onClick = { if (!isSelected) onEventTypeSelected(option) },
                        modifier = Modifier
                            .padding(4.dp)
                            .weight(1f)
                            .border(1.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground, ButtonDefaults.shape)
                            .background(if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background, ButtonDefaults.shape)
                        ,
                        shape = ButtonDefaults.shape,
                        colors = if (isSelected) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors()
                    ) {
                        // One line with an ellipsis keeps long descriptions from making rows
                        // taller, and the font size comes from an integer resource read as sp.
                        Text(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                            text = option.description,
                            fontSize = integerResource(R.integer.textSizeNormal).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground
                        )
                    }

                }

            }

        }

    }

}

@Preview(showBackground = true)
@Composable
fun PreviewTypesOfEventChoice() {
    AppTheme {
        // Uses the default event type and a no-op callback, so taps in the preview never move the
        // highlight.
        TypesOfEventChoice(onEventTypeSelected = {})
    }
}
