/*
 * Asks the events service to send all unsent events, routing errors to this activity's
 * onException.
 */
package galriro.net.ais_tna

suspend fun MainActivity.sendAllUnsentEvents() {
    val initNetworkObserverExceptionHandler = InitNetworkObserverExceptionHandler(this)

    val eventsService =  TnaApplication.eventsService
    eventsService.sendAllUnsentEventsToServer(initNetworkObserverExceptionHandler, false)
}
