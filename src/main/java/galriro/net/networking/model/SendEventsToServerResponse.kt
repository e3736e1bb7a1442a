/*
 * Server reply after sending events, holding only a message and success flag.
 */
package galriro.net.networking.model

data class SendEventsToServerResponse(
    val msg: String,
    val success: Boolean
)
