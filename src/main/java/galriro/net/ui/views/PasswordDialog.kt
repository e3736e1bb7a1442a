/*
 * Shows a password prompt only while showDialog is true. It keeps the typed text in local state
 * and passes it to onPasswordSubmit when OK is pressed. Cancel, the back button and taps outside
 * the dialog all go to onDismissRequest. Neither button hides the dialog itself, so the caller
 * must set showDialog to false.
 */
package galriro.net.ui.views

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import galriro.net.ais_tna.R
import galriro.net.ui.theme.AppTheme

// Dialog asking the user for a password
@Composable
fun PasswordDialog(
    showDialog: Boolean,
    onPasswordSubmit: (String) -> Unit,
    onDismissRequest: () -> Unit
) {
    if (showDialog) {
        // Store the password input
        val (password, setPassword) = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                Button(onClick = { onPasswordSubmit(password) }) { Text(stringResource(R.string.btn_text_ok)) }
            },
            dismissButton = {
                Button(onClick = onDismissRequest) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text("Enter password") },
            text = {
                // Text field where the user can enter the password
                OutlinedTextField(
                    value = password,
                    onValueChange = setPassword,
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
            }
        )
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewPasswordDialog() {
    AppTheme {
        // The dialog is forced visible with no-op callbacks so that the preview renders it.
        PasswordDialog(
            showDialog = true,
            onPasswordSubmit = { },
            onDismissRequest = { }
        )
    }
}
