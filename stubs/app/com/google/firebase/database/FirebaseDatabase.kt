package com.google.firebase.database

import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the Firebase Realtime Database, which is not served here: setValue keeps each value
 * in memory under its path, so a run can read it back with getValue or children.
 */
class FirebaseDatabase private constructor() {
    internal val values = ConcurrentHashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, path.trim('/'))

    /** The value stored at path, or null. */
    fun getValue(path: String): Any? = values[path.trim('/')]

    /** The paths directly below path that hold a value or have values below them. */
    fun children(path: String): List<String> {
        val prefix = path.trim('/') + "/"
        return values.keys.filter { it.startsWith(prefix) }
            .map { prefix + it.removePrefix(prefix).substringBefore('/') }.distinct().sorted()
    }

    companion object {
        internal val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, val path: String) {
    fun child(name: String) = DatabaseReference(database, "$path/${name.trim('/')}")

    /** A child under a new key that sorts after the keys pushed before it. */
    fun push() = child("-%016d".format(pushCount.incrementAndGet()))

    /**
     * Stores at once and returns nothing; Firebase returns a Task.
     */
    fun setValue(value: Any?) {
        database.values[path] = value
    }

    private companion object {
        /**
         * Keys are a dash and a 16-digit count, not Firebase's 20-character push IDs.
         */
        val pushCount = AtomicLong()
    }
}

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.instance
