/*
 * Shows a card serial number in a gray, full-width strip. The label and the serial sit side by
 * side on the left. When PIN check-in is enabled, a button on the right calls the supplied
 * callback. Text sizes come from an integer resource read as sp, and text colors come from the
 * theme's onBackground. Two preview composables render the strip inside AppTheme with short and
 * long sample serials.
 */
package galriro.net.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.MainViewInOutState
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.theme.grayBackgroundColor

@Composable
fun CardSerialView(
    uiState: MainViewInOutState,
    cardSerial: String,
    modifier: Modifier = Modifier,
    isCheckInWithPinEnabled: Boolean,
    onPrijavaPinomClicked: () -> Unit
) {
    // Background is set before padding, so the gray also fills the padded area. SpaceBetween
    // pushes the button to the right edge.
    Row(
        modifier
            .background(grayBackgroundColor)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1f gives the label and serial only the width left over after the button is
        // measured. A long serial then wraps or ellipsizes instead of pushing the button off
        // screen.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(stringResource(R.string.card_serial) + ": ",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = integerResource(R.integer.textSizeLarge).sp)
            // A long serial wraps to at most two lines and then ends with an ellipsis.
            Text(cardSerial,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = integerResource(R.integer.textSizeLarge).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2)
        }
        // When this is false, no button is laid out and the weighted label row takes the full
        // width.
        if (isCheckInWithPinEnabled)
            Button(onClick = onPrijavaPinomClicked) {
                Text(
                    text = stringResource(id = R.string.use_pin),
                    fontSize = integerResource(R.integer.textSizeLarge).sp
                )
            }
    }
}


@Composable
fun UIDField_Preview() {
    AppTheme {
        CardSerialView(
            uiState = MainViewInOutState.Idle,
            cardSerial = "1234567890",
            isCheckInWithPinEnabled = true,
            onPrijavaPinomClicked = {})
    }
}

@Composable
fun UIDField_Preview_tablet() {
    AppTheme {
        CardSerialView(
            uiState = MainViewInOutState.Idle,
            cardSerial = "00000018817470407",
            isCheckInWithPinEnabled = true,
            onPrijavaPinomClicked = {})
    }
}
