/*
 * Function object that hands each exception it receives to activity.onException.
 */
package galriro.net.ais_tna

internal class SaveEventSecondExceptionHandler(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.onException(exception)
    }
}
