/*
 * Server reply to a password request, carrying a message and success flag.
 */
package galriro.net.networking.model

data class RequestPasswordResponse(
    val msg: String,
    val success: Boolean
)
