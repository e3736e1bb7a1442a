/*
 * Tracks the device location through the fused location provider, and derives address text and an
 * inside/outside check against a point of interest from it. The constructor builds a default
 * request. startLocationUpdates rebuilds that request from stored preferences and then does one of
 * two things: it subscribes the listener, which pushes every fix into the state flow, or it stops
 * updates and publishes the last known location once. getAddress reverse-geocodes the current flow
 * value and caches the result list in addresses. getLocationAddress only reads that cache, so it
 * returns text only after a successful getAddress. The provider callbacks start or stop updates.
 */
package galriro.net.ais_tna

import android.app.Activity
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import galriro.net.EncryptedPreferenceDataStore
import galriro.net.ais_tna.database.PoiRow
import galriro.net.utility.Converter
import galriro.net.utility.Utils

import java.io.IOException
import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LocationService(private val context: Application, private val encryptedSharedPreferences: EncryptedPreferenceDataStore) : LocationStateListener {
    /**
     * Last geocoding result: getAddress replaces it, with an empty list when geocoding fails or is
     * skipped, and getLocationAddress reads only its first entry.
     */
    var addresses: List<Address>? = ArrayList()
    private val MINIMUM_LOCATION_UPDATE_DISTANCE = 1f // 1 meters
    val CHECKED_INSIDE = "inside"
    val CHECKED_OUTSIDE = "outside"
    var fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    /**
     * Starts as a placeholder whose coordinates are 0.0/0.0 until the first fix arrives;
     * getAddress treats a zero coordinate as no location.
     */
    private val _location = MutableStateFlow(Location("fused"))
    val locationFlow: StateFlow<Location> = _location
    lateinit var locationRequest: LocationRequest
    /**
     * Runs before locationUpdateListener is initialised, but createLocationRequest only needs
     * MINIMUM_LOCATION_UPDATE_DISTANCE, which is declared above and already set.
     */
    init {
        createLocationRequest()
    }
    private val locationUpdateListener = LocationListener { location ->
        _location.value = location
    }
    /**
     * Replaces locationRequest on every call. The default 30 is taken as milliseconds, while
     * startLocationUpdates passes seconds already multiplied by 1000. Fixes closer than one meter
     * to the last one are suppressed.
     */
    private fun createLocationRequest(updatesIntervalLocationMilliseconds: Long = 30) {
        locationRequest = LocationRequest
            .Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, updatesIntervalLocationMilliseconds)
            .setMinUpdateDistanceMeters(MINIMUM_LOCATION_UPDATE_DISTANCE)
            .build()
    }

    fun startLocationUpdates() {
        Log.d("appdebug->", "startLocationUpdates: CALLED")
        // Updates count as enabled when the preference has never been stored.
        val updateLocationEnabled = encryptedSharedPreferences.getBoolean(
            context.getString(R.string.PREF_KEY_ENABLE_UPDATES),
            true
        )
        val updateLocationIntervalAsString = encryptedSharedPreferences.getString(
            context.getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL),
            "30"
        )
        // The preference holds seconds, so "30" gives 1000 × 30 = 30000 ms; a null or non-numeric
        // value leaves the interval at 1000 ms instead of 30 s.
        var updatesIntervalLocationMilliseconds: Long = 1000L
        updateLocationIntervalAsString?.toLongOrNull()?.let { longValue ->
            updatesIntervalLocationMilliseconds *= longValue
        }
        createLocationRequest(updatesIntervalLocationMilliseconds = updatesIntervalLocationMilliseconds)
        if (updateLocationEnabled) {
            // With a null looper, callbacks are delivered on the calling thread's looper, so this
            // needs a thread that has one.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationUpdateListener,
                null
            )
        } else {
            // Removes a listener left from an earlier enabled call before falling back to a
            // one-shot read.
            stopLocationUpdates()
            // disabled updates, get last location
            val locationResult = fusedLocationClient.lastLocation
            // lastLocation can succeed with null when nothing is cached; the flow then keeps its
            // previous value.
            locationResult.addOnSuccessListener { location ->
                location?.let {
                    _location.value = location
                }
            }
        }
    }


    private fun stopLocationUpdates() {
        Log.d("appdebug->", "stopLocationUpdates: CALLED")
        fusedLocationClient.removeLocationUpdates(locationUpdateListener)
    }

    fun getAddress(
        activity: Activity,
        onError: (Exception) -> Unit
    ): Pair<String,String> {
        // Both coordinates are rounded to float precision before geocoding.
        val latitude: Double = _location.value.latitude.toFloat().toDouble()
        val longitude: Double = _location.value.longitude.toFloat().toDouble()
        // Both stay "N/A" when geocoding is skipped, fails, or returns a result lacking that part.
        var address = "N/A"
        var city = "N/A"
        // location is set and the network is available.
        if (latitude != 0.0 && longitude != 0.0 && Utils.isNetworkAvailable(context)) {
            val geocoder = Geocoder(activity, Locale.getDefault())
            try {
                // Blocks the calling thread until the geocoder answers.
                addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1
                ) // Here 1 represent max location result to returned
                val converter = Converter()
                if (addresses != null && addresses!!.isNotEmpty()) {
                    if (addresses!![0].getAddressLine(0) != null) {
                        address = converter.convertText(
                                addresses!![0].getAddressLine(0),
                                Converter.ConvertType.CYR2LAT)
                    }
                    if (addresses!![0].locality != null) {
                        city = converter.convertText(addresses!![0].locality,
                                Converter.ConvertType.CYR2LAT)
                    }
                }
            } catch (ioException: IOException) {
                // Catch network or other I/O problems. The earlier result is no longer the address.
                addresses = emptyList<Address>()
                // The error is reported and the method still returns the pair, with "N/A" values,
                // instead of throwing.
                onError(ioException)
            } catch (illegalArgumentException: Exception) {
                // Catch invalid latitude or longitude values.
                addresses = emptyList<Address>()
                // Catches every other Exception the same way, not only IllegalArgumentException.
                onError(illegalArgumentException)
            }
        } else {
            // Clearing here makes getLocationAddress return "" instead of a stale address.
            addresses = emptyList<Address>()
        }
        // strip address after street name and street number
        val indexComma = address.indexOf(",")
        // Keeps the text before the first comma: "Main St 5, 1000 City" becomes "Main St 5". "N/A"
        // has no comma and passes unchanged.
        if (indexComma > 0) {
            address = address.substring(0, indexComma)
        }
        // City comes first and the street part second.
        return Pair(city,address)
    }

    /**
     * Joins the cached address line and locality with ", ", adding the separator only when the
     * line is non-empty. A null or empty cache gives "". Unlike getAddress, this keeps the full
     * line, commas included.
     */
    fun getLocationAddress(): String {
        val converter = Converter()
        var locationAddress = ""

        if (addresses != null && addresses!!.isNotEmpty()) {
            if (addresses!![0].getAddressLine(0) != null) {
                locationAddress = converter.convertText(
                    addresses!![0].getAddressLine(0),
                    Converter.ConvertType.CYR2LAT
                )
            }
        }
        if (addresses != null && addresses!!.isNotEmpty()) {
            if (addresses!![0].locality != null) {
                if (locationAddress.isNotEmpty()) {
                    locationAddress += ", "
                }
                locationAddress += converter.convertText(
                    addresses!![0].locality,
                    Converter.ConvertType.CYR2LAT
                )
            }
        }
        return locationAddress
    }

    /**
     * Unrounded coordinates, which are 0.0 before the first fix.
     */
    fun getLongitude(): Double {
        return _location.value.longitude
    }
    fun getLatitude(): Double {

        return _location.value.latitude
    }

    /**
     * distanceBetween writes the distance in meters into distance[0]; gpsx is used as latitude and
     * gpsy as longitude. Equal counts as inside: range 50 with distance 50.0 gives inside, and
     * 50.1 gives outside.
     */
    fun checkLocation(poiRow: PoiRow): String {
        val distance = FloatArray(2)
        Location.distanceBetween(_location.value.latitude,_location.value.longitude,
            poiRow.gpsx, poiRow.gpsy,distance)
        if( distance[0] > poiRow.range ) {
            return CHECKED_OUTSIDE
        } else {
            return CHECKED_INSIDE
        }
    }

    /**
     * Re-reads the preferences, so a changed interval takes effect.
     */
    override fun onLocationProviderEnabled() {
        startLocationUpdates()
    }

    override fun onLocationProviderDisabled() {
        stopLocationUpdates()
    }
}
