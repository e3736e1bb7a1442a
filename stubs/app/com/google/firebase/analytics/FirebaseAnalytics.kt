package com.google.firebase.analytics

import android.content.Context

/** Stand-in for Firebase Analytics, which is not served here: the app only obtains the instance. */
class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
