/*
 * Sends recorded events to the server, either one given event or every unsent event of the current
 * organization, and then updates local state. Both senders turn the rows into a JSON array, wrap
 * it with the action, organization and insert value in a SendEventData request, and post it on the
 * IO dispatcher. Results are delivered on the main thread. Success goes through
 * onSendEventsSuccess, which marks the rows sent and deletes their photo files. A server-reported
 * failure, an HTTP failure or any thrown exception is wrapped in TNANetworkConnectionException and
 * passed to the caller's error callback.
 */
package galriro.net.ais_tna

import android.app.Application
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.TNANetworkConnectionException
import galriro.net.TnaAPIServerInterface
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.EventsRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.utility.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class EventsService(val context: Application) {

    /**
     * Sent as the last SendEventData argument. Only this class can change it, and the code here
     * leaves it at 0.
     */
    var SERVER_INSERT = 0
        private set
    val ACTION = "proccess_event"
    val LOCAL_TAG = "events_service"

    // Marks the sent events as sent in the database and removes their stored photos
    val onSendEventsSuccess = { eventsForSendingAsJsonArray : JSONArray, displayToast : Boolean ->
        val numberOfEvents = eventsForSendingAsJsonArray.length()
        for (i in 0 until numberOfEvents) {
            // Each entry needs an integer "id" key, because getInt throws otherwise; events
            // earlier in the array would already be marked sent by then.
            val obj = eventsForSendingAsJsonArray.getJSONObject(i)
            val eventId = obj.getInt("id")
            EventsDao.getInstance(context.applicationContext as TnaApplication).setEventSent(eventId.toLong())
            // Uses the same event_<id>.jpg name that getEventsPhotos reads, so a photo is removed
            // only after the server confirms its event.
            val file = File(context.filesDir, "event_$eventId.jpg")
            if (file.exists()) {
                file.delete()
            }
        }
        Log.d("appdebug->", "Neposlati događaji poslati uspešno!")
        if(displayToast) {
            val msg = context.getString(R.string.msg_unsent_events_success)
            Utils.showToast(context,msg)
        }
    }

    /**
     * Wraps the single row in a list so it can share the bulk serialization. It does not look up
     * the stored photo. When no network is available the method returns without calling either
     * callback.
     */
    suspend fun sendEventToServer(event: EventsRow , onSendEventsError: (Exception) -> Unit) {
        val events = arrayListOf(event)
        if (Utils.isNetworkAvailable(TnaApplication.appContext)) {

            withContext(Dispatchers.IO) {
                try {
                    val eventsForSendingAsJsonArray = eventListToJSONArray(events)
                    val api = TnaAPIServerInterface.getApiService(context)
                    val sendEventData = SendEventData(
                        ACTION,
                        LoginSessionManager.getOrganization(),
                        eventsForSendingAsJsonArray.toString(),
                        SERVER_INSERT
                    )
                    val response = api.sendEventsToServer(sendEventData)
                    if (response.isSuccessful) {
                        // A missing body throws here, and the catch below reports it like a
                        // connection error.
                        val responseOn = response.body()!!
                        if (responseOn.success) {
                            withContext(Dispatchers.Main) {
                                // Passes false, so sending a single event never shows the success
                                // toast.
                                onSendEventsSuccess(eventsForSendingAsJsonArray, false)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                onSendEventsError(TNANetworkConnectionException(responseOn.msg))
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onSendEventsError(TNANetworkConnectionException(response.message()))
                        }
                    }

                } catch (exc: Exception) {
                    withContext(Dispatchers.Main) {
                        onSendEventsError(TNANetworkConnectionException(exc.message ?: "Problem with connection"))
                    }
                }
            }
        }
    }

    /**
     * The displayToast flag controls both the toast for success or for no pending events, and the
     * flag handed to each error exception.
     */
    suspend fun sendAllUnsentEventsToServer(
        onSendEventsError: (Exception) -> Unit,
        displayToast : Boolean = false) {

        // The database query and the photo reading run on the caller's dispatcher, before the
        // switch to IO, and the photos are read even when the list turns out to be empty.
        val events = EventsDao.getInstance(context.applicationContext as TnaApplication).getAllUnsentEventsFor(LoginSessionManager.getOrganization())
        getEventsPhotos(events)
        if (events.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                try {
                    val eventsForSendingAsJsonArray = eventListToJSONArray(events)
                    val api = TnaAPIServerInterface.getApiService(context)
                    val sendEventData = SendEventData(
                        ACTION,
                        LoginSessionManager.getOrganization(),
                        eventsForSendingAsJsonArray.toString(),
                        SERVER_INSERT
                    )
                    val response = api.sendEventsToServer(sendEventData)
                    if (response.isSuccessful) {
                        val responseOn = response.body()!!
                        if (responseOn.success) {
                                withContext(Dispatchers.Main) {
                                    // Serializes the rows again instead of reusing the array
                                    // above. Both arrays come from the same rows, so the ids
                                    // marked sent match the ids that were posted.
                                    onSendEventsSuccess(eventListToJSONArray(events), displayToast)
                                }
                        } else {
                                withContext(Dispatchers.Main) {
                                    onSendEventsError(TNANetworkConnectionException(responseOn.msg,displayToast))
                                }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onSendEventsError(TNANetworkConnectionException(response.message(),displayToast))
                        }
                    }

                } catch (exc: Exception) {
                    withContext(Dispatchers.Main) {
                        onSendEventsError(TNANetworkConnectionException(exc.message ?: "Problem with connection",displayToast))
                    }
                }
            }
        } else {
            if(displayToast) {
                val msg = context.getString(R.string.no_unsent_events)
                Utils.showToast(context,msg)
            }
        }
    }

    // Attaches each event's stored photo, Base64-encoded, when one can be read
    private fun getEventsPhotos(events: List<EventsRow>) {
        for(event in events){
            val file = File(context.filesDir,"event_${event.id}.jpg")
            val base64EncodedPhoto = Utils.getBase64EncodedPhoto(file) { ex ->
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
                Utils.logGenericException(ex)
            }
            base64EncodedPhoto?.let {
                event.eventPhoto = it
            }
        }
    }

    /**
     * A null row is added as a null entry, so the array keeps the same length and order as the
     * input list.
     */
    private fun eventListToJSONArray(events : List<EventsRow?>) : JSONArray {

        val jsonArray = JSONArray()

        events.forEach {
            jsonArray.put(it?.toJSON())
        }

        return jsonArray

    }



}
