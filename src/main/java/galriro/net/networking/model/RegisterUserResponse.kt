package galriro.net.networking.model

/**
 * Class to model the register user response.
 */
data class RegisterUserResponse(
    val msg: String,

    val success: Boolean
)
