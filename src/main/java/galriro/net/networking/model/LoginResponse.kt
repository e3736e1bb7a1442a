package galriro.net.networking.model

/**
 * Class to model the Login response.
 */
data class LoginResponse(
    val msg: String,

    val email: String,

    val organisation: String,

    val imei: String,

    val success: Boolean,

    val administrator: Boolean,

    val card_id: String
)
