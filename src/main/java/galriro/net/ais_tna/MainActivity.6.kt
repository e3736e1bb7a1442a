package galriro.net.ais_tna

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import galriro.net.DeviceWorkMode
import galriro.net.EntryType
import galriro.net.EventSource
import galriro.net.LazarusApiServerInterface
import galriro.net.LazarusData
import galriro.net.MainViewInOutState
import galriro.net.MainViewModel
import galriro.net.UserEntryStatus
import galriro.net.UserType
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.sounds.SoundHandler
import galriro.net.ui.views.EventType
import galriro.net.utility.Utils
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates takePhotoWithPermissionCheck from this annotation.
 */
@RuntimePermissions
class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    private lateinit var event: EventsRow
    private var bInOut: Byte = 0
    private lateinit var soundEffect: SoundHandler
    private var soundEffectExitEnter = 0
    private var cameraPermissionInProgress = false
    lateinit var context: MainActivity
    private var currentSnackbarJob: Job? = null
    private var jobClearEventData: Job? = null
    lateinit var mainViewModel: MainViewModel
    lateinit var snackbarHostState: SnackbarHostState

    // Builds an event from a card read or a manual login, stores it locally and sends it to the server.
    private fun saveEvent(
        cardSerialForSendingWithEvent: String?,
        user: UsersRow?,
        uidDecFromCardForDisplay: String?,
        eventSource: EventSource,
        userEntryStatus: UserEntryStatus?,
        newEntryType: EntryType? = null
    ) {
        // Without a login nothing is built or stored; only locally sourced events tell the user
        // why.
        if (!LoginSessionManager.isLoggedIn()) {
            if (eventSource == EventSource.LOCAL) {
                showToast(
                    this,
                    getString(R.string.user_not_logged_in),
                    lifecycleScope
                )
            }
            return
        }

        event = EventsRow()
        var workMode = "reader"

        // A standard user on manual login may only record events for the card stored in the
        // session.
        if (isUsingManualLogin() &&
            LoginSessionManager.userType == UserType.STANDARD.value &&
            cardSerialForSendingWithEvent != LoginSessionManager.cardId
        ) {
            if (eventSource == EventSource.LOCAL) {
                showToast(this, getString(R.string.msg_user_check), lifecycleScope)
            }
            return
        }

        // The display prefers the decimal UID, while the event always carries the serial that is
        // sent.
        if (uidDecFromCardForDisplay != null) {
            mainViewModel.cardSerial = uidDecFromCardForDisplay
        } else {
            mainViewModel.cardSerial = cardSerialForSendingWithEvent
        }

        val dateTime = Date()
        event.workMode = workMode
        event.uid = cardSerialForSendingWithEvent

        var imei: String? = TnaApplication.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_DEVICE_ID),
            ""
        )
        // An empty stored device ID counts as unset, so the device ID from IbfmFactory is used.
        if (imei.isNullOrEmpty()) imei = null
        if (imei == null) {
            imei = IbfmFactory(applicationContext).deviceID
        }
        event.IMEI = imei
        event.dateTimeObject = dateTime

        // Events from other sources are always regular passes.
        val eventType =
            if (eventSource == EventSource.LOCAL) {
                mainViewModel.eventType.value as EventType
            } else {
                EventType.REGULARNI_PROLAZ
            }
        event.eventType = eventType.stringValue

        if (eventSource == EventSource.LOCAL) {
            mainViewModel.time = SimpleDateFormat("HH:mm:ss").format(dateTime)
            mainViewModel.date = SimpleDateFormat("dd.MMM yyyy").format(dateTime)
        }

        // The last event is read before this one is inserted (the insert runs later in the
        // coroutine), so it reflects the state before this event.
        val (isCheckedInBasedOnDatabase, eventTimeStampWhenUserCheckedIn) = EventsDao.getInstance(
            application
        )
            .getLastEventForCard(cardSerialForSendingWithEvent)
        val workModeSetByRadioButton: DeviceWorkMode = getDeviceWorkMode()

        if (isUsingManualLogin()) {
            // On manual login, a bInOut of 1 means check-in and any other value means check-out.
            if (bInOut.toInt() == 1) {
                event.entryType = EntryType.CHECK_IN.stringValue
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.mainViewInOutState = MainViewInOutState.In
                }

            } else {
                event.entryType = EntryType.CHECK_OUT.stringValue
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.mainViewInOutState = MainViewInOutState.Out
                }
            }
            if (eventSource == EventSource.LOCAL) {
                soundEffect.play(soundEffectExitEnter, 0)
            }
        } else {
            // An entry type passed in from the card takes precedence over the radio-button work
            // mode, but only when that mode is enabled.
            if (isSaveEntryTypeToCardModeEnabled() && newEntryType != null) {
                event.entryType = newEntryType.stringValue

                // A check-in always records a regular pass, whatever event type was selected.
                if (newEntryType == EntryType.CHECK_IN) {
                    event.eventType = EventType.REGULARNI_PROLAZ.stringValue
                }
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.mainViewInOutState = if (newEntryType == EntryType.CHECK_IN) MainViewInOutState.In else MainViewInOutState.Out
                    soundEffect.play(soundEffectExitEnter, 0)
                }
            } else {
                when (workModeSetByRadioButton) {
                    DeviceWorkMode.WORK_MODE_OUT -> {
                        event.entryType = EntryType.CHECK_OUT.stringValue
                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.mainViewInOutState = MainViewInOutState.Out
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    DeviceWorkMode.WORK_MODE_IN -> {
                        event.entryType = EntryType.CHECK_IN.stringValue
                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.mainViewInOutState = MainViewInOutState.In
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    DeviceWorkMode.WORK_MODE_IN_OUT -> {
                        if (!isRestartEventTypeOn()) {
                            event.entryType =
                                if (isCheckedInBasedOnDatabase) EntryType.CHECK_OUT.stringValue else EntryType.CHECK_IN.stringValue
                        } else {
                            // Once the last check-in is before the start of the day, the
                            // configured first event of the day applies. It defaults to "U", and
                            // an unrecognised value falls back to check-in.
                            if (isBeforeStartOfDay(eventTimeStampWhenUserCheckedIn)) {
                                event.entryType =
                                    EntryType.fromStringValue(
                                        TnaApplication.encryptedSharedPreferences.getString(
                                            getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY),
                                            "U"
                                        ) ?: "U"
                                    )?.stringValue ?: EntryType.CHECK_IN.stringValue
                            } else {
                                event.entryType =
                                    (if (isCheckedInBasedOnDatabase) EntryType.CHECK_OUT else EntryType.CHECK_IN).stringValue
                            }
                        }

                        if (event.entryType == EntryType.CHECK_IN.stringValue) {
                            event.eventType = EventType.REGULARNI_PROLAZ.stringValue
                        }

                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.mainViewInOutState =
                                if (event.entryType == EntryType.CHECK_IN.stringValue) MainViewInOutState.In else MainViewInOutState.Out
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    // With an external reader, locally read cards are check-outs and events from
                    // any other source are check-ins.
                    DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER -> {
                        if (eventSource == EventSource.LOCAL) {
                            event.entryType = EntryType.CHECK_OUT.stringValue
                            mainViewModel.mainViewInOutState = MainViewInOutState.Out
                            soundEffect.play(soundEffectExitEnter, 0)
                        } else {
                            event.entryType = EntryType.CHECK_IN.stringValue
                        }
                    }
                }
            }
        }

        if (eventSource == EventSource.LOCAL) {
            if (user == null) {
                mainViewModel.name = ""
                mainViewModel.department = ""
                mainViewModel.username = ""
                mainViewModel.cardAssigned = false
            } else {
                mainViewModel.name = "${user.firstName} ${user.lastName}"
                mainViewModel.department = user.organization ?: "N/A"
                mainViewModel.username = user.username ?: ""
                mainViewModel.cardAssigned = true
            }

            if (user != null && !(user.thumbnail.isNullOrEmpty())) {
                mainViewModel.userPhoto = Utils.getBitmapFromString(user.thumbnail)
            } else {
                mainViewModel.userPhoto = null
            }
        }


        // Converting the coordinates to Float keeps about 7 significant digits, so 45.123456789 is
        // stored as roughly 45.12346.
        event.GPSX = TnaApplication.locationService.latitude.toFloat()
        event.GPSY = TnaApplication.locationService.longitude.toFloat()
        event.address = TnaApplication.locationService.locationAddress
        checkIfEventInsidePoi()
        event.organisation = LoginSessionManager.organization

        event.userEntryStatus = userEntryStatus

        lifecycleScope.launch(Dispatchers.IO) {
            // Older unsent events are pushed first. This event is not inserted yet, so it goes out
            // separately below.
            TnaApplication.eventsService.sendAllUnsentEventsToServer(this@MainActivity::onException, false)

            try {
                val dbId = EventsDao.getInstance(application).insert(event)


                // An id of -1 means the row was not inserted. The event is still sent, just
                // without a local id.
                if (dbId != -1L) {
                    event.id = dbId
                } else {
                    onException(Exception("Event not saved into db: $event"))
                }


            } catch (e: Exception) {
                onException(e)
            }

            val eventPhotosListener =
                TnaApplication.encryptedSharedPreferences.getBoolean(
                    getString(R.string.PREF_KEY_TAKE_EVENT_PHOTOS),
                    false
                )

            // A placeholder image is attached before the photo flow takes over. Returning here
            // skips the server send, mail and Lazarus upload below.
            if (eventPhotosListener && eventSource == EventSource.LOCAL) {
                try {
                    event.eventPhoto = Utils.encodeImageToBase64(
                        context,
                        R.drawable.no_camera_permission
                    )
                } catch (e: Exception) {
                    onException(e)
                }
                cameraPermissionInProgress = true
                takePhotoWithPermissionCheck(event, user)
                return@launch
            }
            TnaApplication.eventsService.sendEventToServer(event, this@MainActivity::onException)
            sendMail(user)

            // Lazarus upload failures are only logged and never reach onException.
            if (Utils.isNetworkAvailable(context)) {
                try {
                        val apiService = LazarusApiServerInterface.getApiService(context)
                        apiService?.sendDataToLazarus(
                            LazarusData(
                                event,
                                user
                            )
                        )


                } catch (e: Exception) {
                    Log.e("appdebug->", "saveEvent: error when sending data to lazarus ${e.message}", e)
                }
            }

            snackbarHostState.currentSnackbarData?.dismiss()
            currentSnackbarJob?.cancel()
        }

        // This runs right away, not after the coroutine. The selected type was already copied into
        // the event, so resetting it is safe for this event.
        if (eventSource == EventSource.LOCAL) {
            mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
        }

        // Cancelling the previous timer keeps the latest event on screen for the full delay.
        jobClearEventData?.cancel()
        jobClearEventData = lifecycleScope.launch {
            // The preference is stored as a string. The default "3" gives a 3000 ms delay, and a
            // non-numeric value also falls back to 3 seconds.
            val seconds: Long =
                TnaApplication.encryptedSharedPreferences.getString(
                    getString(R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA),
                    "3"
                )?.toLongOrNull() ?: 3
            delay(1000 * seconds)
            mainViewModel.clearEventData()
        }
    }
}
