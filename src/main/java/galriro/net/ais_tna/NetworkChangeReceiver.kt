/*
 * Hands the callback a fresh availability check on every broadcast the receiver gets, whatever the
 * intent's action, so the flag reflects the moment of delivery.
 */
package galriro.net.ais_tna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import galriro.net.utility.Utils

/** Reports on each connectivity broadcast whether a network is available now. */
class NetworkChangeReceiver(private val onChange: (isConnected: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onChange(Utils.isNetworkAvailable(context))
    }
}
