/*
 * Picks the API server base URL by build type, evaluating the check on every read of the getter.
 */
package galriro.net

import galriro.net.ais_tna.BuildConfig

object ApiConfig {
    private const val TNA_API_SERVER_DEBUG_URL = "http://api.tna.example/"
    private const val TNA_API_SERVER_RELEASE_URL = "http://api.tna.example/"

    // Provide a function to get the base URL
    val TNA_API_DEFAULT_SERVER_URL: String get() {
        // Both constants hold the same address, so either branch returns the same URL.
        return if (BuildConfig.DEBUG) {
            TNA_API_SERVER_DEBUG_URL
        } else {
            TNA_API_SERVER_RELEASE_URL
        }
    }
}
