/*
 * Acts on a successful login by showing the server's message, creating a session from the returned
 * IMEI, and scheduling an immediate data sync. Administrators get a session with a null card ID,
 * while other users keep the card ID from the response.
 */
package galriro.net.ais_tna

import androidx.lifecycle.lifecycleScope
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.networking.model.LoginResponse

internal class LoginSuccessHandler(private val activity: MainActivity) : (LoginResponse) -> Unit {
    override fun invoke(loginResponse: LoginResponse) {
        // Display response message
        activity.showToast(loginResponse.msg, activity.lifecycleScope)
        // Create login session
        LoginSessionManager.createLoginSession(
            loginResponse.imei,
            loginResponse.administrator,
            if (loginResponse.administrator) null else loginResponse.card_id
        )
        // Set up synchronization work
        activity.setupImmediateSyncDataWork()
    }
}
