/*
 * Reads the saved username, password, organization and device ID from encrypted preferences and
 * starts a login with the service. Success and failure are routed back to the activity through the
 * two handler objects built at the call.
 */
package galriro.net.ais_tna

import galriro.net.login_and_register.UserLoginRegistrationService

internal class LoginCoroutine(
    private val userLoginRegistrationService: UserLoginRegistrationService,
    private val activity: MainActivity
    ) {

    suspend fun run() {
        val username = TnaApplication.encryptedSharedPreferences.getString(
            activity.getString(R.string.PREF_KEY_USERNAME),
            ""
        )
        val password = TnaApplication.encryptedSharedPreferences.getString(
            activity.getString(R.string.PREF_KEY_PASSWORD),
            ""
        )
        val organization = TnaApplication.encryptedSharedPreferences.getString(
            activity.getString(R.string.PREF_KEY_ORGANIZATION),
            ""
        )
        // This is a var so that the fallback below can replace a missing or empty stored ID.
        var deviceId = TnaApplication.encryptedSharedPreferences.getString(
            activity.getString(R.string.PREF_KEY_DEVICE_ID),
            ""
        )
        // Fall back to the device's own ID when none is stored
        if (deviceId.isNullOrEmpty()) {
            deviceId = ImeiFactory(activity.applicationContext).deviceID
        }
        // The username is sent as the email. Absent preference keys come back as empty strings and
        // are passed on unchanged.
        userLoginRegistrationService.loginUser(
            email = username,
            password = password,
            organisation = organization,
            deviceID = deviceId,
            onLoginSuccess = LoginSuccessHandler(activity),
            onLoginError = LoginFailureHandler(activity)
        )
    }
}
