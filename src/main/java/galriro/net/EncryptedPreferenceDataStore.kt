package galriro.net

import android.app.Application
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * SharedPreference Manager Class Containing All methods required to save primitive
 * data types to the Shared Preference space.
 */
class EncryptedPreferenceDataStore private constructor(context: Application) : PreferenceDataStore() {

    private lateinit var mContext: Application
    /**
     * Always the encrypted file: a setup that fails twice throws instead of storing in plain text.
     */
    lateinit var encryptedSharedPreferences: SharedPreferences
        private set

    /**
     * Constructor for SharedPreferenceManager Class.
     *
     * @param context context reference of the app.
     */
    init {
        // A key or file that cannot be read, e.g. after a restore, is dropped together with the
        // values it held, and the settings start again in a new encrypted file. A second failure
        // reaches the caller.
        try {
            this.mContext = context
            encryptedSharedPreferences = openEncryptedFile(context)
        } catch (e: Exception) {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            context.deleteSharedPreferences(SHARED_PREFERENCES_NAME)
            encryptedSharedPreferences = openEncryptedFile(context)
        }
    }

    private fun openEncryptedFile(context: Application): SharedPreferences {
        // The key is kept in the Android Keystore under the default alias, so it persists
        // across starts and can decrypt values saved earlier.
        val keyGenParameterSpec = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Prepare the encrypted shared preferences
        return EncryptedSharedPreferences.create(context,
            SHARED_PREFERENCES_NAME,
            keyGenParameterSpec,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }


    /**
     * Function to save String Value in EncryptedSharedPreference.
     *
     * @param key   value by which the string will be saved.
     * @param value String data for the key, to be stored in SharedPreference table.
     */
    override fun putString(key: String, value: String?) {
        // apply() updates memory at once and writes to disk asynchronously, as in every put method
        // here. A process death before the write loses the value.
        encryptedSharedPreferences.edit().putString(key, value).apply()
    }


    /**
     * Function to save String Set Value in the database.
     *
     * @param key    value by which the String Set will be saved.
     * @param values String Set data for the key, to be stored in SharedPreference table.
     */
    override fun putStringSet(key: String, values: Set<String?>?) {
        // Passing a null set removes the key.
        encryptedSharedPreferences.edit().putStringSet(key, values).apply()
    }


    /**
     * Function to save Integer Value in the database.
     *
     * @param key   value by which the int will be saved.
     * @param value int data for the key, to be stored in SharedPreference table.
     */
    override fun putInt(key: String, value: Int) {
        encryptedSharedPreferences.edit().putInt(key, value).apply()
    }


    /**
     * Function to save Long Value in the database.
     *
     * @param key   value by which the Long will be saved.
     * @param value Long data for the key, to be stored in SharedPreference table.
     */
    override fun putLong(key: String, value: Long) {
        encryptedSharedPreferences.edit().putLong(key, value).apply()
    }


    /**
     * Function to save Float Value in the database.
     *
     * @param key   value by which the Float will be saved.
     * @param value Float data for the key, to be stored in SharedPreference table.
     */
    override fun putFloat(key: String, value: Float) {
        encryptedSharedPreferences.edit().putFloat(key, value).apply()
    }


    /**
     * Function to save Boolean Value in the database.
     *
     * @param key   value by which the Boolean will be saved.
     * @param value Boolean data for the key, to be stored in SharedPreference table.
     */
    override fun putBoolean(key: String, value: Boolean) {
        encryptedSharedPreferences.edit().putBoolean(key, value).apply()
    }


    /**
     * Function to get String Value from the database.
     *
     * @param key          value by which the String will be fetched.
     * @param defaultValue value provided if the fetch fails.
     */
    override fun getString(key: String, defaultValue: String?): String? {
        // defaultValue is returned only when the key is absent. A value stored under another type
        // throws ClassCastException instead.
        return encryptedSharedPreferences.getString(key, defaultValue)
    }


    /**
     * Function to get String Set Value from the database.
     *
     * @param key                   value by which the String Set will be fetched.
     * @param defaultValuesReturned value provided if the fetch fails.
     */
    override fun getStringSet(key: String, defaultValuesReturned: Set<String?>?): Set<String>? {
        // The returned set must not be modified; copy it before changing it.
        return encryptedSharedPreferences.getStringSet(key, defaultValuesReturned)
    }


    /**
     * Function to get Integer Value from the database.
     *
     * @param key          value by which the Integer will be fetched.
     * @param defaultValue value provided if the fetch fails.
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        return encryptedSharedPreferences.getInt(key, defaultValue)
    }


    /**
     * Function to get Long Value from the database.
     *
     * @param key          value by which the Long will be fetched.
     * @param defaultValue value provided if the fetch fails.
     */
    override fun getLong(key: String, defaultValue: Long): Long {
        return encryptedSharedPreferences.getLong(key, defaultValue)
    }


    /**
     * Function to get Float Value from the database.
     *
     * @param key          value by which the Float will be fetched.
     * @param defaultValue value provided if the fetch fails.
     */
    override fun getFloat(key: String, defaultValue: Float): Float {
        return encryptedSharedPreferences.getFloat(key, defaultValue)
    }


    /**
     * Function to get boolean Value from the database.
     *
     * @param key          value by which the boolean will be fetched.
     * @param defaultValue value provided if the fetch fails.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return encryptedSharedPreferences.getBoolean(key, defaultValue)
    }


    /**
     * Function to register SharedPreferenceChangeListener in the activity holding EncryptedPrefManager Instance
     *
     * @param listener Listener implementing SharedPreferenceChangeListener interface,
     * responds to the changes in the shared preference.
     */
    fun registerOnPrefChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // The listener is attached to whichever preferences init chose, so it only sees changes to
        // that file.
        encryptedSharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }


    /**
     * Function to un-register SharedPreferenceChangeListener in the activity containing EncryptedPrefManager Instance
     *
     * @param listener Listener implementing SharedPreferenceChangeListener interface,
     * responds to the changes in the shared preference.
     */
    fun unregisterOnPrefChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        encryptedSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val SHARED_PREFERENCES_NAME = "encrypted_shared_preferences"

        @Volatile
        private var INSTANCE: EncryptedPreferenceDataStore? = null

        /**
         * The first caller's Application fixes the instance. Later context arguments are ignored.
         */
        fun getInstance(context: Application): EncryptedPreferenceDataStore {
            // The volatile read skips the lock once the instance is set. The second check inside
            // the lock stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: EncryptedPreferenceDataStore(context).also { INSTANCE = it }
            }
        }
    }
}
