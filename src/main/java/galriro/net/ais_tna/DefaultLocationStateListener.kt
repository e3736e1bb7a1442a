/*
 * No-op LocationStateListener that ignores provider enable and disable events.
 */
package galriro.net.ais_tna

class DefaultLocationStateListener : LocationStateListener {
    override fun onLocationProviderEnabled() {}
    override fun onLocationProviderDisabled() {}
}
