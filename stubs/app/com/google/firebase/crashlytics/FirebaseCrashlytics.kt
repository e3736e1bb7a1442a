package com.google.firebase.crashlytics

import java.util.Collections

/**
 * Stand-in for Firebase Crashlytics, which is not served here: recorded exceptions are kept in
 * memory, in the order recorded, instead of being uploaded.
 */
class FirebaseCrashlytics private constructor() {
    val recordedExceptions: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * Needs no FirebaseApp, which Firebase's getInstance requires initialised.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
