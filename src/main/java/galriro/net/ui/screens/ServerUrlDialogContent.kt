/*
 * Renders the body of a dialog that asks for the API server address and sends the OK button
 * through submitServerUrl. The caller owns the text and the error flag as MutableState objects, so
 * the composable and the submit routine read and write the same values, and each change triggers a
 * recomposition. The error line shows only while showError is true. Typing clears it, and a failed
 * submission sets it again. Cancel only calls onDismissRequest. Outside preview, a successful
 * check stores the URL and then calls onValueSubmitted.
 */
package galriro.net.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import galriro.net.TnaAPIServerInterface
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication

@Composable
internal fun ServerUrlDialogContent(
    context: Context,
    serverUrl: MutableState<String>,
    showError: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
    inPreviewMode: Boolean,
    onValueSubmitted: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {

        Text(text = stringResource(R.string.enter_server_url),
            style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = serverUrl.value,
            onValueChange = {
                // Editing the URL clears any previous error message
                serverUrl.value = it
                showError.value = false
            },
            label = { Text("Server URL") },
        )

        // The message joins two string resources with a comma. It is rebuilt on each recomposition
        // through context.getString rather than stringResource.
        if (showError.value) {
            Text(
                text = context.getString(R.string.wrong_or_unreachable_url)+", "+context.getString(R.string.server_url_not_set),
                color = Color.Red,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = onDismissRequest
                ) {
                    Text(stringResource(R.string.cancel))
                }

                Spacer(modifier = Modifier.width(8.dp))

                // On failure only showError changes, so the typed text stays in the field for
                // correction. onValueSubmitted runs only after a successful check.
                Button(
                    onClick = { submitServerUrl(inPreviewMode, onValueSubmitted,context,showError,serverUrl) }
                ) {
                    Text(stringResource(R.string.btn_text_ok))
                }
            }
        }

}

/**
 * Checks the typed URL (its pattern, then a HEAD request for a 200) and stores it as the server
 * URL; a bad or unreachable one shows the error line. The preview has no server and guesses.
 */
internal fun submitServerUrl(
    inPreviewMode: Boolean,
    onValueSubmitted: () -> Unit,
    context: Context,
    showError: MutableState<Boolean>,
    serverUrl: MutableState<String>
) {
    // The preview path returns before serverUrl is read, so nothing is sent or stored.
    if (inPreviewMode) {
        if (dummyValidateServerUrl()) onValueSubmitted() else showError.value = true
        return
    }
    // Reading the value once means the success callback stores exactly the string that was
    // checked, even if the field is edited while the check runs.
    val url = serverUrl.value
    TnaAPIServerInterface.validateAndSetApiUrl(url, context, {
        // The preference is written before onValueSubmitted runs, so the caller can already read
        // the new URL under PREF_KEY_SERVER_URL.
        TnaApplication.encryptedSharedPreferences.putString(context.getString(R.string.PREF_KEY_SERVER_URL), url)
        onValueSubmitted()
    }, { showError.value = true })
}
