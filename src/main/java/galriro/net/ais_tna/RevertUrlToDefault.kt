/*
 * Callback run when a new server URL could not be applied. It flags the activity as reverting and
 * writes the default API URL under the server-URL preference key. It then checks connectivity at
 * that moment to pick one of two snackbar warnings. Both warnings end with the same URL-not-set
 * text, have an OK button, and are shown from a coroutine on the activity's lifecycle scope.
 */
package galriro.net.ais_tna

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.lifecycleScope
import galriro.net.ApiConfig
import galriro.net.utility.Utils
import kotlinx.coroutines.launch

internal class RevertUrlToDefault(
    private val activity: MainActivity,
    private val sharedPreferences: SharedPreferences
) : () -> Unit {

    override fun invoke() {
        // Resets the server URL to the default and shows a warning
        revertUrl()
    }

    private fun revertUrl() {

        // The flag is set before the preference write and is not cleared anywhere in this class.
        activity.isRevertingUrl = true
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // no write failure is reported here.
        sharedPreferences.edit().putString(
            activity.context.getString(R.string.PREF_KEY_SERVER_URL),
            ApiConfig.TNA_API_DEFAULT_SERVER_URL
        ).apply()

        // Warn the user about the failure
        if (!Utils.isNetworkAvailable(activity.context)) {
            Log.d("appdebug->", "Failed to update API base URL. No internet.")
            activity.lifecycleScope.launch {
                activity.showComposeSnackBar(
                    "${activity.context.getString(R.string.no_internet)}, ${activity.context.getString(R.string.server_url_not_set)}",
                    activity.context.getString(R.string.btn_text_ok),
                    activity.snackbarHostState
                )
            }
        }
        else{
            Log.d("appdebug->", "Failed to update API base URL. Internet is available, but the server URL is invalid or server is unreachable")
            activity.lifecycleScope.launch {
                activity.showComposeSnackBar(
                    "${activity.context.getString(R.string.wrong_or_unreachable_url)}, ${activity.context.getString(R.string.server_url_not_set)}",
                    activity.context.getString(R.string.btn_text_ok),
                    activity.snackbarHostState
                )
            }
        }
    }
}
