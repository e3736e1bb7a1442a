/*
 * Saves and reads a login session in TnaApplication's encrypted preferences, and every key name
 * comes from an appContext string resource. Both createLoginSession overloads write the logged-in
 * flag, the IMEI, the user type and the card id. The full overload also stores username, password
 * and organisation. The getters and getSavedCredentials read those same keys back. Each getter has
 * its own default for a missing key and turns a null result into a non-null String. logoutUser
 * clears only the flag, so the stored credentials can still be read afterwards.
 */
package galriro.net.login_and_register

import galriro.net.UserType
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication

/**
 *  A [LoginSessionManager] object contains all the session data
 *  that will be retrieved from and stored to the encrypted preferences.
 */
object LoginSessionManager {
    /**
     *  Saves all the login data to the encrypted preferences.
     */
    fun createLoginSession(
        email: String?,
        password: String?,
        organisation: String?,
        imei: String?,
        isAdmin: Boolean,
        cardId: String?
    ) {
        // The flag is written first, so isLoggedIn returns true after this call even if some of
        // the nullable values below are null.
        TnaApplication.encryptedSharedPreferences.putBoolean(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IS_LOGGED_IN), true
        )

        // The email is stored under the username key, which is why getUsername and
        // getSavedCredentials return it as the user name.
        TnaApplication.encryptedSharedPreferences.putString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_USERNAME), email
        )

        TnaApplication.encryptedSharedPreferences.putString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_PASSWORD), password
        )

        TnaApplication.encryptedSharedPreferences.putString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_ORGANIZATION), organisation
        )

        TnaApplication.encryptedSharedPreferences.putString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IMEI), imei
        )

        // Both branches store cardId the same way; only the user type differs, ADMIN when isAdmin
        // is true and STANDARD otherwise.
        if (isAdmin) {
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_USER_TYPE), UserType.ADMIN.value
            )
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_CARD_ID), cardId
            )
        } else {
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_USER_TYPE),
                UserType.STANDARD.value
            )
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_CARD_ID), cardId
            )
        }
    }

    /**
     * Function to save the user session credentials.
     * Only the activation credentials (IMEI, user type and card id)
     * are saved, together with the logged in status.
     */
    fun createLoginSession(imei: String?, isAdmin: Boolean, cardId: String?) {
        // This overload leaves username, password and organisation untouched, so values saved by
        // an earlier full login stay in place.
        TnaApplication.encryptedSharedPreferences.putBoolean(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IS_LOGGED_IN), true
        )

        TnaApplication.encryptedSharedPreferences.putString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IMEI), imei
        )

        // As in the full overload, isAdmin only picks the user type, and the card id is stored
        // unchanged in both cases.
        if (isAdmin) {
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_USER_TYPE), UserType.ADMIN.value
            )
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_CARD_ID), cardId
            )
        } else {
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_USER_TYPE),
                UserType.STANDARD.value
            )
            TnaApplication.encryptedSharedPreferences.putString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_CARD_ID), cardId
            )
        }
    }

    /**
     *  Function for checking the logged in status.
     */
    fun isLoggedIn(): Boolean =
        TnaApplication.encryptedSharedPreferences.getBoolean(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IS_LOGGED_IN),
            false
        )

    /**
     *  Gets the organization.
     */
    fun getOrganization(): String {
        // The fallback text is returned when no organisation was ever saved, for example when only
        // the activation overload has run.
        val org = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_ORGANIZATION), "Organization does not exist!"
        )
        // A null result is mapped to the same fallback text, so callers always get a non-null
        // string.
        return org ?: "Organization does not exist!"
    }

    /**
     * Gets the user type.
     */
    fun getUserType(): String {
        // If no user type was saved, the default is UserType.ADMIN.value, so a device that never
        // created a session reads as admin here.
        val userType = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_USER_TYPE), UserType.ADMIN.value
        )
        // Only a null result becomes the empty string; a missing key already yields the ADMIN
        // default above.
        return userType ?: ""
    }

    /**
     * Gets the card id.
     */
    fun getCardId(): String {
        val cardId = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_CARD_ID), ""
        )
        return cardId.toString()
    }

    /**
     *  Retrieves the password from the encrypted preferences.
     */
    fun getPassword(): String {
        // A missing password reads as the empty string, through both the default value and the
        // null check.
        val password =
            TnaApplication.encryptedSharedPreferences.getString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_PASSWORD),
                ""
            )
        return password ?: ""
    }

    /**
     *  Returns the username from the encrypted preferences.
     */
    fun getUsername(): String {
        val email =
            TnaApplication.encryptedSharedPreferences.getString(
                TnaApplication.appContext.getString(R.string.PREF_KEY_USERNAME),
                ""
            )
        return email ?: ""
    }

    /**
     *  Changes the login status to false.
     */
    fun logoutUser() {
        // Only the logged-in flag is reset; username, password, organisation, IMEI, user type and
        // card id are all kept.
        TnaApplication.encryptedSharedPreferences.putBoolean(
            TnaApplication.appContext.getString(R.string.PREF_KEY_IS_LOGGED_IN),
            false
        )
    }

    /**
     *  Get saved credentials from the encrypted shared preferences.
     */
    fun getSavedCredentials(): Triple<String, String, String> {
        // Each of the three values falls back to the empty string, so a device that only used the
        // activation overload gets ("", "", "").
        val email = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_USERNAME), ""
        ) ?: ""

        val password = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_PASSWORD), ""
        ) ?: ""

        val organization = TnaApplication.encryptedSharedPreferences.getString(
            TnaApplication.appContext.getString(R.string.PREF_KEY_ORGANIZATION), ""
        ) ?: ""
        // The Triple holds email, password and organisation as first, second and third, in that
        // order.
        return Triple(email, password, organization)
    }
}
