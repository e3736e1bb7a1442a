package galriro.net.ais_tna

import android.content.SharedPreferences
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ClearSavedUrl(
    private val activity: MainActivity,
    private val sharedPreferences: SharedPreferences,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        // Clears the URL from shared preferences and shows a warning
        clearUrl()
    }

    private fun clearUrl() {

        // Set as in RevertUrlToDefault, but here the key is removed rather than reset to a
        // default.
        activity.isRevertingUrl = true
        // Remove the saved URL
        sharedPreferences.edit().remove(key).apply()

        // Warn the user about the failure
        activity.lifecycleScope.launch {
            // Always shows the wrong-URL message. Network state is not checked here.
            activity.showComposeSnackBar(
                "${activity.context.getString(R.string.wrong_url)}, ${activity.context.getString(R.string.server_url_not_set)}",
                activity.context.getString(R.string.btn_text_ok),
                activity.snackbarHostState
            )
        }
    }
}
