/*
 * Server reply for user sync, carrying a message, a success flag and UserData records.
 */
package galriro.net.networking.model

data class SyncUserResponse(
    val msg: String,
    val success: Boolean,
    val data: List<UserData>
)
