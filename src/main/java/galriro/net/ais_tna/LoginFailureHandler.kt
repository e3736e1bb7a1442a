/*
 * Function object that forwards a failed login's exception to the activity.
 */
package galriro.net.ais_tna

internal class LoginFailureHandler(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.onException(exception)
    }
}
