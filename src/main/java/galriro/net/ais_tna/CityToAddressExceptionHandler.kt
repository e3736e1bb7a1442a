/*
 * Function-typed handler that hands every exception to the activity's onException.
 */
package galriro.net.ais_tna

class CityToAddressExceptionHandler (private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        activity.onException(e)
    }
}
