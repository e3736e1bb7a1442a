package com.google.firebase.remoteconfig

/**
 * Stand-in for Firebase Remote Config, which is not served here: it keeps the defaults resource and
 * the settings that the app hands in. There is no server to fetch from.
 */
class FirebaseRemoteConfig private constructor() {
    var defaultsResource: Int = 0
        private set
    var configSettings: FirebaseRemoteConfigSettings? = null
        private set

    /**
     * Keeps the id only; Firebase parses the XML and returns a Task.
     */
    fun setDefaultsAsync(resourceId: Int) {
        defaultsResource = resourceId
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        configSettings = settings
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
