/*
 * Handles the system broadcast sent when location providers change: it checks whether the fused
 * provider is now enabled and forwards that to the listener as an enabled or disabled callback.
 * Other actions, and a null context or intent, are ignored.
 */
package galriro.net.ais_tna

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

class LocationStateReceiver(private val listener: LocationStateListener = DefaultLocationStateListener() ) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null && intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)
            if (isLocationEnabled) {
                // Location services are enabled
                listener.onLocationProviderEnabled()
            } else {
                // Location services are disabled
                listener.onLocationProviderDisabled()
            }
        }
    }
}
