/*
 * Answers the client's calls through a dynamic proxy, records the latest registration, and lets
 * the test push a fix to it.
 */
package galriro.net.ais_tna

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy

/**
 * The host's part of the fused location provider: Google Play services do not run under
 * Robolectric, so this client keeps the listener and request that the app registers, and the
 * test delivers locations to that listener.
 */
class HostLocationProvider {
    var listener: LocationListener? = null
    var request: LocationRequest? = null

    val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
        when (method.name) {
            "requestLocationUpdates" -> { request = args[0] as LocationRequest; listener = args[1] as LocationListener; Tasks.forResult<Void>(null) }
            "removeLocationUpdates" -> { listener = null; Tasks.forResult<Void>(null) }
            "getLastLocation" -> Tasks.forResult<Location>(null)
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient

    fun deliver(latitude: Double, longitude: Double) {
        listener!!.onLocationChanged(Location("fused").apply { this.latitude = latitude; this.longitude = longitude })
    }
}
