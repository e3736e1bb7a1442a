/*
 * Callbacks fired when the device location provider is switched on or off.
 */
package galriro.net.ais_tna

interface LocationStateListener {
    fun onLocationProviderEnabled()
    fun onLocationProviderDisabled()

}
