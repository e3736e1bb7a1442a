/*
 * Sends login, registration and password-reset requests to the server API and reports each outcome
 * only through a pair of callbacks rather than a return value. Every method switches to the IO
 * dispatcher, gets the API service from the stored context, and sends a request tagged with an
 * action string and, for login and registration, the platform value "android". The result is then
 * split three ways: an HTTP failure, a body whose success flag is false, or success. Every
 * callback runs on the Main dispatcher.
 */
package galriro.net.login_and_register

import android.content.Context
import galriro.net.TNAException
import galriro.net.TnaAPIServerInterface
import galriro.net.ais_tna.R
import galriro.net.networking.model.LoginResponse
import galriro.net.networking.model.RegisterUserResponse
import galriro.net.networking.model.RequestPasswordResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The context is used to build the API service on every call, and requestNewPassword also uses it
 * to look up a localised error message.
 */
class UserLoginRegistrationService(var context: Context) {
    suspend fun loginUser(
        email: String?,
        password: String?,
        organisation: String?,
        deviceID: String?,
        onLoginSuccess: (LoginResponse) -> Unit,
        onLoginError: (Exception) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                val apiService = TnaAPIServerInterface.getApiService(context)
                // Null arguments are sent as empty strings, so a missing email or password reaches
                // the server instead of being rejected here.
                val response =
                    apiService.loginUser("login", email ?: "", password ?: "", organisation ?: "", deviceID ?: "", "android")

                if (response.isSuccessful) {
                    // An HTTP success with no body makes this throw, and the catch below then
                    // passes that exception to onLoginError.
                    val loginResponse = response.body()!!
                    if (loginResponse.success) {
                        withContext(Dispatchers.Main) {
                            onLoginSuccess(loginResponse)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // A server-side refusal is wrapped in TNAException carrying the
                            // server's msg. Transport-level failures below get a plain Exception
                            // with the HTTP status message, so callers can tell the two apart by
                            // type.
                            onLoginError(TNAException(loginResponse.msg))
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onLoginError(Exception(response.message()))
                    }
                }
            } catch (e: Exception) {
                // The callbacks run inside this try, so an exception thrown by onLoginSuccess also
                // lands here, and onLoginError then runs after the success callback.
                withContext(Dispatchers.Main) {
                    onLoginError(e)
                }
            }
        }
    }

    /**
     * Unlike loginUser, these parameters are non-null and are forwarded unchanged.
     */
    suspend fun registerUser(
        username: String,
        email: String,
        password: String,
        organisation: String,
        onRegisterDone: (RegisterUserResponse) -> Unit,
        onRegisterError: (Exception) -> Unit
    ) {

        withContext(Dispatchers.IO) {
            try {
                // Only the service lookup and the request are scoped in this block. Its value, the
                // Response, is then checked on the outer IO context.
                val response = withContext(Dispatchers.IO) {
                    val apiService = TnaAPIServerInterface.getApiService(context)
                    apiService.registerUser(
                        "register",
                        username,
                        email,
                        password,
                        organisation,
                        "android"
                    )
                }

                if (response.isSuccessful) {
                    val registerUserResponse = response.body()!!
                    if (registerUserResponse.success) {
                        withContext(Dispatchers.Main) {
                            onRegisterDone(registerUserResponse)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onRegisterError(TNAException(registerUserResponse.msg))
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onRegisterError(Exception(response.message()))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onRegisterError(e)
                }
            }
        }
    }

    suspend fun requestNewPassword(username: String, organisation: String, onRequestNewPasswordSuccess: (RequestPasswordResponse)->Unit, onRequestNewPasswordError: (Exception)->Unit) {

        // Inputs are checked before any network work. For example, username "" with any
        // organisation goes straight to the error callback, and the server is never contacted.
        if (username.isNotEmpty() && organisation.isNotEmpty()) {

            withContext(Dispatchers.IO) {
                try {
                    val response = withContext(Dispatchers.IO) {
                        val apiService = TnaAPIServerInterface.getApiService(context)
                        apiService.requestNewPassword("request_new_pass", username, organisation)
                    }

                    if (response.isSuccessful) {
                        val requestNewPasswordResponse = response.body()!!
                        if (requestNewPasswordResponse.success) {
                            withContext(Dispatchers.Main){
                                onRequestNewPasswordSuccess!!(requestNewPasswordResponse)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                onRequestNewPasswordError!!(TNAException(requestNewPasswordResponse.msg))
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main){
                            onRequestNewPasswordError!!(Exception(response.message()))
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main){
                        onRequestNewPasswordError!!(e)
                    }
                }
            }
        } else {
            // This branch skips the IO dispatcher because it only reads a string resource.
            withContext(Dispatchers.Main){
                onRequestNewPasswordError!!(TNAException(context.getString(R.string.please_fill_username_and_organisation)))
            }
        }
    }
}
