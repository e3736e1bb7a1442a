package galriro.net.ais_tna

import android.hibory.LedApi
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.text.Html
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.common.apiutil.pos.CommonUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.DEFAULT_DEVICE_TYPE
import galriro.net.DeviceType
import galriro.net.DeviceWorkMode
import galriro.net.LazarusApiServerInterface
import galriro.net.LazarusData
import galriro.net.MailManager
import galriro.net.MainViewModel
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.PoiDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.utility.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    internal lateinit var mainViewModel: MainViewModel
    internal lateinit var context: MainActivity
    internal lateinit var ledAPI: LedApi

    private var user: UsersRow? = null
    private lateinit var event: EventsRow
    private lateinit var photoService: PhotoService
    private var mCommonUtilTelpo: CommonUtil? = null

    private var cameraPermissionInProgress = false

    private fun isUsingManualLogin() =
        TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT), false)

    /**
     * A missing or unrecognised stored work mode falls back to WORK_MODE_IN_OUT, so this never
     * returns null.
     */
    private fun getDeviceWorkMode() =
        DeviceWorkMode.fromString(
            TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_WORK_MODE), DeviceWorkMode.WORK_MODE_IN_OUT.stringValue)
                ?: DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
        ) ?: DeviceWorkMode.WORK_MODE_IN_OUT

    //sendMail
    internal fun sendMail(user: UsersRow?) {
        Log.i("appdebug->", "sendMail: CALLED")
        if (TnaApplication.encryptedSharedPreferences.getBoolean(context.getString(R.string.PREF_KEY_SETTINGS_MAIL_ACTIVE), false)) {
            Log.i("appdebug->", "sendMail: Mail sending is active")
            val mailReceiverAddress =
                TnaApplication.encryptedSharedPreferences.getString(context.getString(R.string.PREF_KEY_SETTINGS_MAIL_RECEIVER_VALUE), "")
                    ?: ""
            // An empty or missing receiver skips the mail without logging anything.
            if (mailReceiverAddress != "") {

                // Reads the lateinit event, so it must be set before this is called. With a null
                // user, the name fields print as "null" and the card UID comes from the event.
                val mailBody = "Name: ${user?.firstName} ${user?.lastName}\n" +
                        "Username: ${user?.username}\n" +
                        "Card serial: ${user?.cardSerial}\n" +
                        "Card UID: ${user?.uid ?: event.uid}\n" +
                        "Organisation: ${event.organisation}\n" +
                        "Department: ${user?.organization}\n" +
                        "Event type: ${event.eventType}\n" +
                        "Entry type: ${event.entryType}\n" +
                        "Date: ${event.dateTime}\n" +
                        "Location: ${event.address}\n" +
                        "GPS: ${event.GPSX}, ${event.GPSY}\n" +
                        "IMEI: ${event.IMEI}\n" +
                        "User entry status: ${event.userEntryStatus}\n"

                val mailSubject =
                    "Event ID:${event.id} organization:${event.organisation} user:${user?.firstName} ${user?.lastName}"

                MailManager.sendEmailInBackground(
                    emailReceivers = mailReceiverAddress,
                    subject = mailSubject,
                    body = mailBody
                )
            }
        } else {
            Log.w("appdebug->", "sendMail: Mail sending is NOT active")
        }
    }

    ///////////////////////// BEEPING /////////////////////////

    private fun flashGreenLightFor(seconds: Int) {
        // Device types other than HF_X05 and TELPO get no light at all.
        when (getDeviceType()) {
            DeviceType.HF_X05 -> {
                ledAPI.ledControl(77, 1)
                lifecycleScope.launch {
                    flashGreenLightCoroutine(seconds, context)
                }
            }

            DeviceType.TELPO -> {
                mCommonUtilTelpo?.setColorLed(100201, 3, 255)
                lifecycleScope.launch {
                    flashGreenLightCoroutine(seconds, context)
                }
            }

            else -> {}
        }
    }

    /**
     * A missing or unrecognised stored device model falls back to DEFAULT_DEVICE_TYPE, so callers
     * always get a usable type.
     */
    internal fun getDeviceType() =
        DeviceType.fromDeviceType(
            TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_MODEL), DEFAULT_DEVICE_TYPE.deviceType)
                ?: DEFAULT_DEVICE_TYPE.deviceType
        ) ?: DEFAULT_DEVICE_TYPE

    private fun flashRedLightFor(times: Int) {
        lifecycleScope.launch { flashRedLightCoroutine(times, context) }
    }

    internal fun playErrorTone() {
        // The ToneGenerator constructor can throw RuntimeException, so a tone failure is recorded
        // and never crashes the scan flow.
        try {
            val toneG = ToneGenerator(AudioManager.STREAM_MUSIC, 100) // 100 is volume
            toneG.startTone(ToneGenerator.TONE_SUP_ERROR, 100) // duration in ms
            // Stop the tone after some time (to let it play)
            lifecycleScope.launch {
                playErrorToneCoroutine(toneG)
            }
        } catch (e: RuntimeException) {
            FirebaseCrashlytics.getInstance()
                .recordException(e)

            e.printStackTrace()
        }
    }

    fun takePhoto(event: EventsRow, user: UsersRow?) {
        cameraPermissionInProgress = false
        photoService.takePhoto(event, user) { onException(it) }
    }

    fun showDeniedForCamera() {
        Log.d("appdebug->", "showDeniedForCamera: CALLED")
        afterCameraPermissionDenied()
    }

    fun showNeverAskAgainForCamera() {
        Log.d("appdebug->", "showNeverAskAgainForCamera: CALLED")
        afterCameraPermissionDenied()
    }

    fun afterCameraPermissionDenied() {
        // Both denial callbacks end here. The flag lets only the first one send the event, and
        // takePhoto clears it, so a late denial after a photo was taken sends nothing.
        if (cameraPermissionInProgress) {
            cameraPermissionInProgress = false
            showToast(this, getString(R.string.camera_permission_denied), lifecycleScope)
            // send data
            lifecycleScope.launch(Dispatchers.IO) {
                TnaApplication.eventsService.sendEventToServer(
                    event
                ) { onException(it) }
                sendMail(
                    user
                )
                // The server send and the mail above run even offline. Only the Lazarus upload is
                // skipped without a network.
                if (!Utils.isNetworkAvailable(context)) {
                    return@launch
                }
                try {
                    LazarusApiServerInterface.getApiService(context)?.let {
                        val response = it.sendDataToLazarus(
                            LazarusData(
                                event,
                                user
                            )
                        )
                    }
                } catch (e: Exception) {
                    Log.e("appdebug->", "saveEvent: error when sending data to lazarus ${e.message}", e)
                }
            }
        }
    }

    //CaptureListener
    override fun onCapturePhotoCompleted(uri: Uri, event: EventsRow, user: UsersRow?) {
        afterImageCaptured(true, event, user)
    }

    override fun onCapturePhotoError(errorMessage: String, event: EventsRow, user: UsersRow?) {
        // The capture error is reported, and the event is still saved without a photo.
        onException(Exception(errorMessage))
        afterImageCaptured(false, event, user)
    }

    // OTHER FUNCTIONS
    // this is called by the CaptureListener events
    private fun afterImageCaptured(imageCaptureSuccess: Boolean, event: EventsRow, user: UsersRow?) {
        // The photo is read from filesDir as event_<id>.jpg, so event 42 reads event_42.jpg. It is
        // attached only when encoding returns a value.
        if (imageCaptureSuccess) {
            // the image file should exist
            val imageFile = File(context.filesDir, "event_${event.id}.jpg")
            // get the encoded image
            Utils.getBase64EncodedPhoto(imageFile) { onException(it) }?.let { event.eventPhoto = it }
        }
        //save the event, with or without the image
        context.lifecycleScope.launch {
            afterImageCapturedCoroutine(event, context, user)
        }
    }

    private fun checkIfEventInsidePoi() {
        // event.poiId is set only for the first POI reported inside. With no POIs, neither poiId
        // nor mainViewModel.poi is touched.
        for (poi in PoiDao.getInstance(application as TnaApplication).getAllPois()) {
            val checkLocationResult = TnaApplication.locationService.checkLocation(poi)
            if (checkLocationResult == TnaApplication.locationService.CHECKED_INSIDE) {
                event.poiId = poi.id
                mainViewModel.poi = Html.fromHtml(String.format("<b>POI:</b> %s", poi.poiName)).toString()
                break
            }
            // Clears the label after each POI that does not match. The break above keeps the
            // matching POI's label.
            mainViewModel.poi = ""
        }
    }

    // returns true if startTime is unset or more than timeout has passed since it
    private fun hasTimePassed(startTime: Long, time: Long, timeout: Long) = startTime == 0L || (time - startTime) > timeout
}
