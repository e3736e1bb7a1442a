/*
 * TNAException subtype with a displayMessage flag that is false unless the thrower sets it.
 */
package galriro.net

class TNANetworkConnectionException(
    override val message: String,
    val displayMessage: Boolean = false
) : TNAException(message)
