/*
 * Turns the system's charger connect and disconnect broadcasts into one callback with a battery
 * flag; broadcasts with any other action are ignored.
 */
package galriro.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reports power changes: true when the charger was disconnected and the device runs on battery. */
class PowerStatusReceiver(private val onChange: (isOnBattery: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> onChange(false)
            Intent.ACTION_POWER_DISCONNECTED -> onChange(true)
        }
    }
}
