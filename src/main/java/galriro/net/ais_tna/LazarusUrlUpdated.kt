/*
 * Callback run once the Lazarus server URL has been changed; invoking it logs the new URL and
 * shows a long toast confirming the change.
 */
package galriro.net.ais_tna

import android.util.Log
import android.widget.Toast

internal class LazarusUrlUpdated(private val newLazarusServerURL:String,
                                 private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        onLazarusUrlSet()
    }

    private fun onLazarusUrlSet() {
        Log.d("appdebug->", "Lazarus API base URL successfully updated to: $newLazarusServerURL")
        Toast.makeText(activity.context, R.string.server_url_set, Toast.LENGTH_LONG).show()
    }
}
