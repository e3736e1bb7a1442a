/*
 * Server reply for access-right sync: a message, a success flag and an AccessRight list.
 */
package galriro.net.networking.model

data class SyncAccessRightsResponse(
    val msg: String,
    val success: Boolean,
    val data: List<AccessRight>
)
