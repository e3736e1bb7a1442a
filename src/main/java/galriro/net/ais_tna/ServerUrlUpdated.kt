/*
 * Callback run after the API server URL has changed. It logs out the current session and then
 * retries login with the saved credentials against the new server. Finally it logs the new URL and
 * shows a success toast.
 */
package galriro.net.ais_tna

import android.util.Log
import android.widget.Toast
import galriro.net.login_and_register.LoginSessionManager

internal class ServerUrlUpdated(
    private val activity: MainActivity,
    private val newServerURL: String
) : () -> Unit {
    override fun invoke() {
        onServerUrlSet()
    }

    private fun onServerUrlSet() {
        // Log in again against the new server
        LoginSessionManager.logoutUser()
        activity.tryToLoginUserWithSavedCredentials()
        Log.d("appdebug->", "API base URL successfully updated to: $newServerURL")
        Toast.makeText(activity.context, R.string.server_url_set, Toast.LENGTH_LONG).show()
    }
}
