/*
 * Hands an event to the events service with an error handler, mails it, then, if the network is
 * available, also posts it with the user to the Lazarus API.
 */
package galriro.net.ais_tna

import android.util.Log

import galriro.net.LazarusApiServerInterface
import galriro.net.LazarusData
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow
import galriro.net.utility.Utils

suspend fun MainActivity.saveEvent(event: EventsRow, user: UsersRow?) {
    val afterImageCapturedExceptionHandler = AfterImageCapturedExceptionHandler(context)

    val eventsService =  TnaApplication.eventsService
    eventsService.sendEventToServer(event, afterImageCapturedExceptionHandler)

    sendMail(event, user)

    // Also send to lazarus server if network is available
    if (!Utils.isNetworkAvailable(context)) {
        return
    }
    // Only this Lazarus step is guarded; errors here are logged and swallowed, while errors from
    // sendEventToServer or sendMail reach the caller.
    try {
        val retrofit = LazarusApiServerInterface.getApiService(context)
        // if null just quit the coroutine
        if (retrofit == null) return
        val data = LazarusData(event, user)
        val response = retrofit.sendDataToLazarus(data)
    } catch (e: Exception) {
        Log.e("appdebug->", "saveEvent: error when sending data to lazarus " + e.message, e)
    }
}
