/*
 * Draws a full-screen prompt for a selected pass type, in a landscape layout and a portrait layout
 * that share the same logic. Each layout maps the event type to a background tint, a text colour
 * and a localized pass label. It then appends the caller's countdown seconds to form the message
 * shown with an NFC Lottie animation. Cancel and the system back gesture both call
 * onResetEventTypeClick, and a button calling onEnterPinClick appears only when
 * isPinCheckInOutEnabled is true. The caller owns the countdown and the selected type; these
 * functions only render them and report clicks.
 */
package galriro.net.ui.views

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galriro.net.ais_tna.R
import galriro.net.ui.screens.LottieAnimation
import galriro.net.ui.theme.AppTheme

/**
 * Places the animation and the message column side by side. Parameter order differs from the
 * portrait variant, where onEnterPinClick comes before isPinCheckInOutEnabled, so positional calls
 * cannot be moved between the two unchanged.
 */
@Composable
fun SpecialEventTypeViewLandscape(
    onResetEventTypeClick: () -> Unit,
    modifier: Modifier,
    innerPadding: PaddingValues,
    eventType: EventType,
    countdownSeconds: Long,
    isPinCheckInOutEnabled: Boolean,
    onEnterPinClick: () -> Unit
) {
    // While this view is composed, a system back press is intercepted and acts exactly like Cancel
    // instead of leaving the screen.
    BackHandler {
        onResetEventTypeClick()
    }

    // The three highlighted types get their colour at half alpha, so whatever is drawn beneath
    // shows through. REGULARNI_PROLAZ and any other value fall back to opaque white.
    val backColor: Color = when (eventType) {
        EventType.SLUZBENI_PROLAZ -> Color(0xFF7A00A1).copy(alpha = 0.5f)
        EventType.VOZILO_PROLAZ -> Color(0xFF005196).copy(alpha = 0.5f)
        EventType.ODOBRENI_PROLAZ -> Color(0xFF178032).copy(alpha = 0.5f)
        EventType.REGULARNI_PROLAZ -> Color.White
        else -> Color.White
    }

    // Paired with backColor: white text on the tinted backgrounds and black text on the white one,
    // so the message stays readable in every branch.
    val textColor: Color = when (eventType) {
        EventType.SLUZBENI_PROLAZ -> Color.White
        EventType.VOZILO_PROLAZ -> Color.White
        EventType.ODOBRENI_PROLAZ -> Color.White
        EventType.REGULARNI_PROLAZ -> Color.Black
        else -> Color.Black
    }

    // Background is applied before padding, so the tint also covers the innerPadding area and not
    // only the content inside it.
    Row(
        modifier =
            modifier
                .background(backColor)
                .padding(innerPadding)
                .fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each highlighted type chooses between two string resources. The _with_pin resource is
        // used when PIN check-in is enabled, so the label matches whether the Use PIN button is
        // shown.
        val passType = when (eventType) {
            EventType.SLUZBENI_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.official_pass_selected_with_pin else R.string.official_pass_selected
                )
            }

            EventType.VOZILO_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.vehicle_pass_selected_with_pin else R.string.vehicle_pass_selected
                )
            }

            EventType.ODOBRENI_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.approved_pass_selected_with_pin else R.string.approved_pass_selected
                )
            }

            EventType.REGULARNI_PROLAZ -> {
                ""
            }

            else -> {
                ""
            }
        }
        // Rebuilt on every recomposition, so the text follows countdownSeconds as the caller
        // updates it. For example, SLUZBENI_PROLAZ with 10 gives the pass label, a space, 10, a
        // space and the seconds string. REGULARNI_PROLAZ yields an empty message, so only the
        // animation and buttons carry meaning.
        val message =
            if (eventType == EventType.REGULARNI_PROLAZ) "" else
            "$passType $countdownSeconds ${stringResource(R.string.seconds)}"

        // Weights 1 and 2 split the row width, so the animation takes one third and the message
        // column takes two thirds.
        LottieAnimation(
            modifier = Modifier.weight(1f),
            lottieFileId = R.raw.nfc_animation1
        )

        // SpaceEvenly leaves equal gaps above, between and below the message and the button row
        // across the full height.
        Column(modifier = Modifier
            .weight(2f)
            .fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {

            // integerResource reads a plain number that is then used as sp. The size can therefore
            // differ per resource configuration and still scale with the user's font setting.
            Text(
                text = message,
                modifier = Modifier.padding(16.dp),
                color = textColor,
                fontSize = integerResource(R.integer.textSizeLarge).sp,
                textAlign = TextAlign.Center
            )

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Button(onClick = onResetEventTypeClick) {
                    Text(text = stringResource(R.string.cancel))
                }

                // The spacer and the PIN button are added together, so with PIN disabled Cancel
                // stands alone with no trailing gap.
                if (isPinCheckInOutEnabled) {
                    Spacer(Modifier.width(64.dp))

                    Button(onClick = onEnterPinClick) {
                        Text(text = stringResource(R.string.use_pin))
                    }
                }
            }
        }
    }
}

/**
 * Stacks the animation, message and buttons vertically, using the same colour, label and message
 * rules as the landscape layout. A change to those rules has to be made in both functions.
 */
@Composable
fun SpecialEventTypeViewPortrait(
    onResetEventTypeClick: () -> Unit,
    modifier: Modifier,
    innerPadding: PaddingValues,
    eventType: EventType,
    countdownSeconds: Long,
    onEnterPinClick: () -> Unit,
    isPinCheckInOutEnabled: Boolean
) {
    BackHandler {
        onResetEventTypeClick()
    }

    val backColor: Color = when (eventType) {
        EventType.SLUZBENI_PROLAZ -> Color(0xFF7A00A1).copy(alpha = 0.5f)
        EventType.VOZILO_PROLAZ -> Color(0xFF005196).copy(alpha = 0.5f)
        EventType.ODOBRENI_PROLAZ -> Color(0xFF178032).copy(alpha = 0.5f)
        EventType.REGULARNI_PROLAZ -> Color.White
        else -> Color.White
    }

    val textColor: Color = when (eventType) {
        EventType.SLUZBENI_PROLAZ -> Color.White
        EventType.VOZILO_PROLAZ -> Color.White
        EventType.ODOBRENI_PROLAZ -> Color.White
        EventType.REGULARNI_PROLAZ -> Color.Black
        else -> Color.Black
    }

    // Every child below carries a weight, so together they take the whole height and the
    // arrangement has no free space to distribute.
    Column(
        modifier =
            modifier
                .background(backColor)
                .padding(innerPadding)
                .fillMaxSize(),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val passType = when (eventType) {
            EventType.SLUZBENI_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.official_pass_selected_with_pin else R.string.official_pass_selected
                )
            }

            EventType.VOZILO_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.vehicle_pass_selected_with_pin else R.string.vehicle_pass_selected
                )
            }

            EventType.ODOBRENI_PROLAZ -> {
                stringResource(
                    if (isPinCheckInOutEnabled) R.string.approved_pass_selected_with_pin else R.string.approved_pass_selected
                )
            }

            EventType.REGULARNI_PROLAZ -> {
                ""
            }

            else -> {
                ""
            }
        }
        val message =
            if (eventType == EventType.REGULARNI_PROLAZ) "" else
            "$passType $countdownSeconds ${stringResource(R.string.seconds)}"

        // Weights 4, 1.5 and 1 divide the height. Out of 6.5 parts, the animation gets about 62%,
        // the message row about 23% and the button row about 15%.
        LottieAnimation(modifier = Modifier.weight(4f), lottieFileId = R.raw.nfc_animation1)
        Row(
            modifier = Modifier
                .weight(1.5f),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

            // fillMaxWidth gives the text the full row width, so TextAlign.Center centres it on
            // screen even though the row is arranged from the start.
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = textColor,
                fontSize = integerResource(R.integer.textSizeLarge).sp,
                textAlign = TextAlign.Center
            )
        }

        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = onResetEventTypeClick) {
                Text(text = stringResource(R.string.cancel))
            }

            // The gap here is 16 dp, against 64 dp in the landscape layout, and it appears only
            // when the PIN button does.
            if (isPinCheckInOutEnabled) {
                Spacer(Modifier.width(16.dp))
                Button(onClick = onEnterPinClick) {
                    Text(text = stringResource(R.string.use_pin))
                }
            }
        }
    }
}

/**
 * Renders the landscape layout on a PIXEL_4 frame for SLUZBENI_PROLAZ with PIN enabled, so both
 * buttons and the _with_pin label are visible.
 */
@Preview(
    name = "EVENT TYPE: landscape",
    showSystemUi = true,
    device = Devices.PIXEL_4,
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    backgroundColor = 0xFFF8F8F9
)
@Composable
fun SpecialEventTypeViewLandscapePhonePreview() {
    AppTheme {
        SpecialEventTypeViewLandscape(
            eventType = EventType.SLUZBENI_PROLAZ,
            onResetEventTypeClick = {},
            modifier = Modifier,
            innerPadding = PaddingValues(16.dp),
            countdownSeconds = 10,
            isPinCheckInOutEnabled = true,
            onEnterPinClick = {}
        )
    }
}

@Preview(
    name = "EVENT TYPE: portrait",
    showSystemUi = true,
    device = Devices.PIXEL_4,
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    backgroundColor = 0xFFF8F8F9
)
@Composable
fun SpecialEventTypeViewPortraitPhonePreview(@PreviewParameter(EventTypePreviewParameterProvider::class) eventType: EventType) {
    AppTheme {
        SpecialEventTypeViewPortrait(
            eventType = eventType,
            onResetEventTypeClick = {},
            modifier = Modifier,
            innerPadding = PaddingValues(16.dp),
            countdownSeconds = 10,
            onEnterPinClick = {},
            isPinCheckInOutEnabled = false
        )
    }
}

/**
 * Tablet check of the landscape layout for ODOBRENI_PROLAZ with PIN enabled, showing the wider 64
 * dp button gap.
 */
@Preview(
    name = "EVENT TYPE: landscape",
    showSystemUi = true,
    device = Devices.PIXEL_TABLET,
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    backgroundColor = 0xFFF8F8F9
)
@Composable
fun SpecialEventTypeViewLandscapeTabletPreview() {
    AppTheme {
        SpecialEventTypeViewLandscape(
            eventType = EventType.ODOBRENI_PROLAZ,
            onResetEventTypeClick = {},
            modifier = Modifier,
            innerPadding = PaddingValues(16.dp),
            countdownSeconds = 10,
            onEnterPinClick = {},
            isPinCheckInOutEnabled = true
        )
    }
}

/**
 * Tablet check of the portrait layout for VOZILO_PROLAZ with PIN enabled, so both buttons appear
 * in the bottom row.
 */
@Preview(
    name = "EVENT TYPE: portrait",
    showSystemUi = true,
    device = Devices.PIXEL_TABLET,
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    backgroundColor = 0xFFF8F8F9
)
@Composable
fun SpecialEventTypeViewPortraitTabletPreview() {
    AppTheme {
        SpecialEventTypeViewPortrait(
            eventType = EventType.VOZILO_PROLAZ,
            onResetEventTypeClick = {},
            modifier = Modifier,
            innerPadding = PaddingValues(16.dp),
            countdownSeconds = 10,
            onEnterPinClick = {},
            isPinCheckInOutEnabled = true
        )
    }
}
