/*
 * Exception callback that passes every exception unchanged to the activity's onException.
 */
package galriro.net.ais_tna

internal class SaveEventFirstExceptionHandler(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.onException(exception)
    }
}
