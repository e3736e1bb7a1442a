/*
 * A four-digit PIN entry screen in Compose. PinEntryScreenOld holds the digits as one array state,
 * shows PinInputFieldsOld for input with Cancel and OK buttons below, and hands the joined PIN to
 * its caller through callbacks. PinInputFieldsOld draws one single-line field per array slot and
 * sends each edit to onPinValueChanged. That function writes the newest character into the array,
 * pushes a cloned copy back as state and moves focus to the next empty slot. The OK button and the
 * keyboard's Done action are offered only while every slot holds a digit.
 */
package galriro.net.ui.views

import android.text.TextUtils
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import galriro.net.ais_tna.R
import galriro.net.ui.screens.getColorsForTextFields
import galriro.net.ui.theme.AppTheme

/**
 * Log lines under this tag replace each filled slot with "*" and each empty one with "_", so the
 * digits themselves are not logged.
 */
const val PIN_ENTRY_TAG = "appdebug -> PinEntryView"

@Composable
fun PinEntryScreenOld(
    onButtonOkClick: (pin: String) -> Unit,
    onBackPressed: () -> Unit,
    onButtonCancelClick: () -> Unit,
) {
    // The array length decides how many fields appear, since PinInputFieldsOld loops over
    // pin.indices. Compose only sees a change when setPin receives a different array, which is why
    // every edit passes a clone.
    val (pin, setPin) = remember { mutableStateOf(arrayOf("", "", "", "")) }
    // Each slot must be non-empty and digits only. For example, ["1","2","","4"] fails and keeps
    // OK disabled.
    val isPinValid = pin.all { it.isNotEmpty() && !it.isBlank() && TextUtils.isDigitsOnly(it) }

    // System back goes straight to the caller, and unlike Cancel it leaves the entered digits in
    // place.
    BackHandler(onBack = { onBackPressed() })

    Surface {
        Column(
            modifier = Modifier.padding(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 32.dp,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = stringResource(id = R.string.enter_pin),
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(16.dp))

            PinInputFieldsOld(
                pin = pin,
                setPin = setPin,
                onDoneClicked = { onButtonOkClick(pin.joinToString("")) }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Cancel and confirm buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = {
                        setPin(arrayOf("", "", "", ""))
                        onButtonCancelClick()
                    }
                ) {
                    Text(text = stringResource(id = android.R.string.cancel))
                }
                TextButton(
                    onClick = { onButtonOkClick(pin.joinToString("")) },
                    enabled = isPinValid,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text(
                        textAlign = TextAlign.Center,
                        text = stringResource(id = android.R.string.ok)
                    )
                }
            }
        }
    }
}

@Preview
@Composable
fun PinEntryViewOld_Preview() {
    AppTheme {
        // Preview with empty callbacks. Because the preview does not run the focus request, no
        // field is focused.
        PinEntryScreenOld(
            onButtonOkClick = {},
            onButtonCancelClick = {},
            onBackPressed = {}
        )
    }
}

@Preview(name = "PinEntryView tablet landscape", device = Devices.PIXEL_C)
@Composable
fun PinEntryView_Old_Preview_tablet_landscape() {
    AppTheme {
        PinEntryScreenOld(
            onButtonOkClick = {},
            onButtonCancelClick = {},
            onBackPressed = {}
        )
    }
}

@Composable
fun PinInputFieldsOld(pin: Array<String>, setPin: (Array<String>) -> Unit, onDoneClicked: () -> Unit) {
    val focusManager = LocalFocusManager.current
    val (currentFocusedPinIndex, setCurrentFocusedPinIndex) = remember { mutableIntStateOf(0) }
    // There is one requester per slot, and remember keeps them across recompositions. The count is
    // fixed at four and must match the array passed in.
    val focusRequesters = remember { Array(4) { FocusRequester() } }
    val isPinValid = pin.all { it.isNotEmpty() && !it.isBlank() && TextUtils.isDigitsOnly(it) }

    // Keying on Unit runs this once, when the fields enter composition, and focuses the first
    // slot. onDispose has nothing to release.
    DisposableEffect(Unit) {
        focusRequesters[0].requestFocus()
        onDispose {
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (i in pin.indices) {
            OutlinedTextField(
                value = pin[i],
                onValueChange = { newValue ->
                    onPinValueChanged(pin, setPin, focusRequesters, focusManager, i, newValue.takeLast(1))
                }, // Accept only the last entered character
                modifier = Modifier
                    .padding(8.dp)
                    .focusRequester(focusRequesters[i])
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            setCurrentFocusedPinIndex(i)
                        }
                    },
                textStyle = LocalTextStyle.current.copy(
                    fontSize = MaterialTheme.typography.headlineMedium.fontSize,
                    textAlign = TextAlign.Center
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = if (isPinValid) ImeAction.Done else ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusManager.clearFocus() // Clear focus to hide keyboard
                        onDoneClicked()
                    },
                    onNext = { focusRequesters[(i + 1) % focusRequesters.size].requestFocus() }
                ),
                singleLine = true,
                colors = getColorsForTextFields()
            )
        }
    }
}

/**
 * The caller's array is changed in place first, then a clone goes to setPin so the new reference
 * triggers recomposition.
 */
private fun onPinValueChanged(pin: Array<String>,
                            setPin: (Array<String>) -> Unit,
                            focusRequesters: Array<FocusRequester>,
                            focusManager: FocusManager,
                            index: Int,
                            newValue: String) {
    // A cleared slot only empties that entry; focus stays on the same field so the user can retype
    // there.
    if (newValue.isBlank()) {//isBlank also means isEmpty
        pin[index] = ""
        setPin(pin.clone())
        Log.d(PIN_ENTRY_TAG, "onValueChanged: pin = ${pin.joinToString("") { if (it.isEmpty()) "_" else "*" }}")
        return
    }

    // Non-digit input is dropped with no state change, so the field keeps showing its previous
    // value.
    if (!TextUtils.isDigitsOnly(newValue)) {
        return
    }

    pin[index] = newValue
    setPin(pin.clone())

    // Find the next empty field, skipping filled ones
    val nextIndex = (index + 1 until pin.size).firstOrNull { pin[it].isEmpty() }
        ?: pin.indexOfFirst { it.isEmpty() } // Fallback to start if all subsequent are filled

    // -1 means no slot is empty. Clearing focus then hides the keyboard and leaves submission to
    // the OK button.
    if (nextIndex == -1) {
        // All pins are filled, clear focus
        val isPinFull = pin.all { it.isNotEmpty() && !it.isBlank() && TextUtils.isDigitsOnly(it) }
        if (isPinFull) {
            focusManager.clearFocus()
        }
    } else {
        focusRequesters[nextIndex].requestFocus()
    }

    Log.d(PIN_ENTRY_TAG, "onValueChanged: pin = ${pin.joinToString("") { if (it.isEmpty()) "_" else "*" }}")
}
