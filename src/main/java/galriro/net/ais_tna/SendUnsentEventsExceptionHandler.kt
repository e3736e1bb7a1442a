/*
 * Exception callback that forwards whatever it is given, unchanged, to the activity's onException.
 */
package galriro.net.ais_tna

internal class SendUnsentEventsExceptionHandler(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.onException(exception)
    }
}
