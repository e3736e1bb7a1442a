/*
 * Function object that delegates every exception unchanged to activity.onException.
 */
package galriro.net.ais_tna

internal class TakePhotoExceptionHandler(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.onException(exception)
    }
}
