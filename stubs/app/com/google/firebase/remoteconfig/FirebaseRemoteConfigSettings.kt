package com.google.firebase.remoteconfig

/** Stand-in for Firebase Remote Config's settings: the minimum fetch interval. */
class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        /**
         * Zero by default; Firebase's builder starts at 12 hours.
         */
        private var minimumFetchInterval = 0L

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply { minimumFetchInterval = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchInterval)
    }
}
