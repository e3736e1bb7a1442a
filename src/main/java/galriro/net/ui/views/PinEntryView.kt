/*
 * Draws a PIN entry screen in Jetpack Compose where digits come only from an on-screen dial pad
 * and appear in a read-only text field that can switch between masked and plain text. PinEntryView
 * owns the PIN and visibility state and passes the values and their setters to one of two layouts,
 * chosen by screen orientation. Both layouts use the same pieces: the text field, the dial pad and
 * the Cancel/OK row. Dial pad digits append to the PIN, the delete key clears it, and OK hands the
 * PIN to the caller's callback. Three previews render the screen on a tablet, a landscape phone
 * and a portrait phone.
 */
package galriro.net.ui.views

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.isDigitsOnly
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme

/**
 * Public entry point. The caller gets the PIN through onPinButtonOkClick. onPinButtonCancelClick
 * is reached both from the Cancel button and from system back navigation, but only the Cancel
 * button also clears the PIN first.
 */
@Composable
fun PinEntryView(
    onPinButtonOkClick: (String) -> Unit,
    onPinButtonCancelClick: () -> Unit,
) {

    //Local state for the PIN string
    val (pin, setPin) = remember { mutableStateOf("") }
    // Recomputed from the current pin on every recomposition. isNotEmpty is what rejects an empty
    // string, since isDigitsOnly returns true for "". Example: "" gives false and OK stays
    // disabled; "4821" gives true.
    val isPinValid = pin.isNotEmpty() && pin.isNotBlank() && pin.isDigitsOnly()
    // Starts as false, so the PIN is masked until the user taps the eye icon in the text field.
    val (pinVisibilityState, setPinVisibility) = remember { mutableStateOf(false) }

    //Get current orientation state
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT

    //Handle back navigation
    BackHandler { onPinButtonCancelClick() }

    //Main surface of the screen
    Surface(
        modifier = Modifier.fillMaxSize(),
    ) {




        //For landscape orientation we implement a row for dial pad and a column for
        //enter text field and action buttons
        if (isPortrait) {
            // Both layouts get the same state and setters, so whichever one is composed reads and
            // writes the single pin held above.
            PortraitPinlayout(
                pin = pin,
                pinVisibilityState = pinVisibilityState,
                setPinVisibility = setPinVisibility,
                setPin = setPin,
                onButtonCancelClick = onPinButtonCancelClick,
                onButtonOkClick = onPinButtonOkClick,
                isPinValid = isPinValid
            )
        } else {
            LandscapePinLayout(
                pin = pin,
                pinVisibilityState = pinVisibilityState,
                setPinVisibility = setPinVisibility,
                setPin = setPin,
                onButtonCancelClick = onPinButtonCancelClick,
                onButtonOkClick = onPinButtonOkClick,
                isPinValid = isPinValid
            )
        }
    }
}

//Landscape layout implementation
@Composable
private fun LandscapePinLayout(
    pin: String,
    pinVisibilityState: Boolean,
    setPinVisibility: (value: Boolean) -> Unit,
    setPin: (value: String) -> Unit,
    onButtonCancelClick: () -> Unit,
    onButtonOkClick: (String) -> Unit,
    isPinValid: Boolean
) {
    // Splits the screen in two: the dial pad column takes, by weight, whatever width is left,
    // while the second column is fixed at 300 dp.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            //Dial pad implementation
            PinDialPad(
                onDailPadButtonClick = { value ->
                    when {
                        // The delete key's label "delete" is not all digits, so it falls to the
                        // else branch. Blank cells never reach this callback because they are
                        // drawn as spacers, not buttons.
                        value.isDigitsOnly() -> {
                            // pin is the value captured at the last recomposition. Setting it
                            // recomposes the screen, so the next key press sees the updated
                            // string. Example: pin "12" and key "3" give "123".
                            setPin(pin + value)
                        }

                        else -> {
                            //The only other possibility for button click is the delete button.
                            //Reset pin string.
                            setPin("")
                        }
                    }
                }
            )
            Spacer(modifier = Modifier.height(32.dp))
        }

        // requiredWidth keeps this column at 300 dp even when the row has less room. The 16 dp
        // padding leaves 268 dp for the Buttons row, which fills it.
        Column(
            modifier = Modifier
                .requiredWidth(300.dp)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            //Instruction text in landscape mode
            Text(
                text = stringResource(R.string.enter_pin),
                fontSize = integerResource(R.integer.textSizeHuge).sp
            )
            Spacer(modifier = Modifier.height(32.dp))

            //PIN entry text field
            EnterPinTextField(
                pin = pin,
                pinVisibilityState = pinVisibilityState,
                setPin = setPin,
                setPinVisibility = setPinVisibility
            )
            Spacer(modifier = Modifier.height(32.dp))
            //Action buttons for landscape mode
            Buttons(
                modifier = Modifier.fillMaxWidth(),
                setPin = setPin,
                onButtonCancelClick = onButtonCancelClick,
                onButtonOkClick = onButtonOkClick,
                pin = pin,
                isPinValid = isPinValid
            )
        }
    }
}

//Portrait layout implementation
@Composable
private fun PortraitPinlayout(
    pin: String,
    pinVisibilityState: Boolean,
    setPinVisibility: (value: Boolean) -> Unit,
    setPin: (value: String) -> Unit,
    onButtonCancelClick: () -> Unit,
    onButtonOkClick: (String) -> Unit,
    isPinValid: Boolean
) {
    // Portrait stacks everything in one 300 dp column: title, field, dial pad, then buttons. The
    // dial pad is three 80 dp keys, 240 dp wide, so it fits in the 268 dp left after padding.
    Column(
        modifier = Modifier
            .requiredWidth(300.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {

        //Instruction text for the PIN entry screen
        Text(
            text = stringResource(R.string.enter_pin),
            fontSize = integerResource(R.integer.textSizeHuge).sp
        )
        Spacer(modifier = Modifier.height(16.dp))

        //PIN entry text field
        EnterPinTextField(
            pin = pin,
            pinVisibilityState = pinVisibilityState,
            setPin = setPin,
            setPinVisibility = setPinVisibility
        )
        Spacer(modifier = Modifier.height(32.dp))
        //Dial pad implementation
        PinDialPad(
            onDailPadButtonClick = { value ->
                when {
                    // Same handling as in the landscape layout: a digit label appends to the PIN,
                    // and the delete label clears the whole PIN.
                    value.isDigitsOnly() -> {
                        setPin(pin + value)
                    }

                    else -> {
                        //The only other possibility for button click is the delete button.
                        //Reset pin string.
                        setPin("")
                    }
                }
            }
        )
        Spacer(modifier = Modifier.height(32.dp))
        //Action buttons for portrait mode
        Buttons(
            modifier = Modifier.fillMaxWidth(),
            setPin = setPin,
            onButtonCancelClick = onButtonCancelClick,
            onButtonOkClick = onButtonOkClick,
            pin = pin,
            isPinValid = isPinValid
        )
    }
}

//OutlinedTextField used for showing the entered PIN code
@Composable
private fun EnterPinTextField(
    pin: String,
    pinVisibilityState: Boolean,
    setPin: (value: String) -> Unit,
    setPinVisibility: (value: Boolean) -> Unit
) {
    // PasswordVisualTransformation changes only what is drawn. pin itself is never altered, so
    // switching back shows the real digits.
    val visibilityTransformation =
        if (pinVisibilityState) VisualTransformation.None else PasswordVisualTransformation()

    // Starts from the ambient text style and overrides only font size and alignment, keeping the
    // rest of that style.
    val pinTextStyle = LocalTextStyle.current.copy(
        fontSize = MaterialTheme.typography.headlineMedium.fontSize,
        textAlign = TextAlign.Left
    )
    // With enabled set to false the field takes no keyboard input or focus, so its text changes
    // only through setPin calls from the dial pad and the buttons. getColors sets the disabled
    // text and border colors to onSurface so the disabled field still draws in the normal color.
    OutlinedTextField(
        value = pin,
        onValueChange = { setPin(it) },
        textStyle = pinTextStyle,
        modifier = Modifier.requiredWidth(250.dp),
        enabled = false,
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null
            )
        },
        trailingIcon = {
            IconButton(
                onClick = { setPinVisibility(!pinVisibilityState) },
            ) {
                // The open-eye icon means the digits are shown; the crossed-out eye means they are
                // masked.
                Icon(
                    imageVector = if (pinVisibilityState) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    contentDescription = null
                )
            }
        },
        visualTransformation = visibilityTransformation,
        singleLine = true,
        colors = getColors(),
    )
}

//Action buttons for the PIN entry screen
@Composable
private fun Buttons(
    modifier: Modifier = Modifier,
    setPin: (value: String) -> Unit,
    onButtonCancelClick: () -> Unit,
    onButtonOkClick: (String) -> Unit,
    pin: String,
    isPinValid: Boolean
) {
    // SpaceBetween puts Cancel at the start and OK at the end of the width the caller passes in.
    // Cancel clears the PIN before calling back, so the field is empty if the screen stays. OK is
    // enabled only while isPinValid holds, so its callback gets a non-empty, all-digit string,
    // read from pin at the moment of the click.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        //Cancel button
        Button(
            onClick = {
                setPin("")
                onButtonCancelClick()
            }
        ) {
            Text(text = stringResource(R.string.cancel))
        }
        //OK button
        Button(
            onClick = { onButtonOkClick(pin) },
            enabled = isPinValid
        ) {
            Text(text = stringResource(R.string.btn_text_ok))
        }
    }
}

/**
 * Preview with stub callbacks on the tablet device profile; the profile's orientation decides
 * which layout PinEntryView draws.
 */
@Preview(
    name = "TabletLoginView",
    device = Devices.TABLET,
    showBackground = true,
    backgroundColor = 0xFFFFFFFF
)
@Composable
fun PinEntryView_Preview_tablet_landscape() {
    AppTheme {
        PinEntryView(
            onPinButtonOkClick = {},
            onPinButtonCancelClick = {}
        )
    }
}

/**
 * The custom spec sets orientation=landscape, so the configuration reports landscape and
 * LandscapePinLayout is drawn.
 */
@Preview(
    name = "PinEntryView_phone_landscape",
    device = "spec:id=reference_phone,shape=Normal,width=411,height=891,unit=dp,dpi=420,orientation=landscape",
    showBackground = true,
    backgroundColor = 0xFFFFFFFF
)
@Composable
fun PinEntryView_Preview_phone_landscape() {
    AppTheme {
        PinEntryView(
            onPinButtonOkClick = {},
            onPinButtonCancelClick = {}
        )
    }
}

/**
 * Pixel 7 profile in its default portrait orientation, which selects PortraitPinlayout.
 */
@Preview(
    name = "PinEntryView_phone_portrait",
    device = Devices.PIXEL_7,
    showBackground = true,
    backgroundColor = 0xFFFFFFFF
)
@Composable
fun PinEntryView_Preview_phone_portrait() {
    AppTheme {
        PinEntryView(
            onPinButtonOkClick = {},
            onPinButtonCancelClick = {}
        )
    }
}

//Dial pad implementation
@Composable
fun PinDialPad(
    onDailPadButtonClick: (value: String) -> Unit
) {

    //Dial pad button labels
    val dialPadSymbols = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("delete", "0", "")
    )
    // Each row renders its three labels in order; the last row holds the delete key, 0 and a blank
    // cell.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        //Outer loop is responsible for rows
        for (row in dialPadSymbols) {
            // Rows are centered and every cell is 80 dp wide, so the columns line up into a 240 dp
            // by 320 dp grid.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                //Inner loop is responsible for dial pad buttons in each row
                for (symbol in row) {
                    // An empty label draws a blank cell instead of a button, so "0" stays in the
                    // middle column of the last row. The blank cell takes 64 + 2 × 8 = 80 dp, as a key.
                    if (symbol.isNotEmpty())
                        // The trailing lambda ignores the value DialPadButton passes back and
                        // forwards the symbol captured for this loop pass, which is the same
                        // string.
                        DialPadButton(symbol) { onDailPadButtonClick(symbol) }
                    else Spacer(modifier = Modifier
                        .padding(8.dp)
                        .size(64.dp)
                    )
                }
            }
        }
    }
}

//Dial pad button implementation
@Composable
fun DialPadButton(
    value: String,
    modifier: Modifier = Modifier,
    onDailPadButtonClick: (value: String) -> Unit
) {
    // Padding is applied before size, so the visible button is 64 dp with an 8 dp margin on each
    // side, 80 dp per cell. RoundedCornerShape(40) rounds the corners by 40 percent of the size.
    // Zero content padding lets the label use the full 64 dp.
    OutlinedButton(
        onClick = { onDailPadButtonClick(value) },
            modifier = modifier
                .padding(8.dp)
                .size(64.dp),
        shape = RoundedCornerShape(40),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The "delete" label is drawn as a backspace icon, but the click still passes "delete" to
        // the callback, where the layouts clear the entire PIN rather than one digit.
        // contentDescription gives screen readers a name for the icon.
        if (value == "delete") Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "delete",
            tint = MaterialTheme.colorScheme.onSurface
        )
        else
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = integerResource(R.integer.textSizeMedium).sp
            )
    }
}

//Text field colors: text, cursor, borders and labels use the onSurface color
@Composable
fun getColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    disabledTextColor = MaterialTheme.colorScheme.onSurface,
    cursorColor = MaterialTheme.colorScheme.onSurface,
    focusedBorderColor = MaterialTheme.colorScheme.onSurface,
    unfocusedBorderColor = MaterialTheme.colorScheme.onSurface,
    disabledBorderColor = MaterialTheme.colorScheme.onSurface,
    focusedLabelColor = MaterialTheme.colorScheme.onSurface,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurface,
)
