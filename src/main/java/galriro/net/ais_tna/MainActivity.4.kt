package galriro.net.ais_tna

import android.Manifest.permission
import android.app.AlertDialog
import android.content.IntentSender
import android.nfc.Tag
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import galriro.net.EntryType
import galriro.net.EventSource
import galriro.net.MainViewModel
import galriro.net.TNAExceptionReadWriteNDEF
import galriro.net.TNAExceptionUserEntry
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.ui.views.EventType
import galriro.net.utility.Util
import galriro.net.utility.Utils
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    private var user: UsersRow? = null
    private lateinit var mainViewModel: MainViewModel
    private lateinit var context: MainActivity

    private val NO_OF_SECONDS_GREEN_LIGHT_ON: Int
    private val REQUEST_CHECK_LOCATION_SETTINGS: Int
    private val MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS: Long // millis

    private var _startMillis: Long = 0
    private var previousUID: ByteArray? = null

    private fun processTagFromCard(tag: Tag?) {
        // tag must not be null; the !! throws otherwise.
        val UID: ByteArray? = tag!!.id
        Log.i("appdebug->", "processTagFromCard: TAG $tag")
        Log.i("appdebug->", "resolveIntent: UID: ${Arrays.toString(UID)}")
        val uidAsString: String = Util.byteArr2Str(UID)
        Log.i("appdebug->", "resolveIntent: UID as string: $uidAsString")
        if (this.isSaveEntryTypeToCardModeEnabled()) {
            if (Utils.ifNFCCardWriteSupported(tag)) {
                val readCardOperation: Result<Int?> = Utils.readFromNfcTag(tag)
                if (readCardOperation.exceptionOrNull() == null) {
                    val valueFromCard: Int? = readCardOperation.getOrNull()
                    val entryTypeToBeWrittenOnCard: EntryType
                    // The card value alternates: nothing stored or any non-CHECK_IN value gives
                    // CHECK_IN, and CHECK_IN gives CHECK_OUT.
                    entryTypeToBeWrittenOnCard = if (valueFromCard == null) EntryType.CHECK_IN
                    else if (EntryType.fromInt(valueFromCard) == EntryType.CHECK_IN) EntryType.CHECK_OUT
                    else EntryType.CHECK_IN
                    val writeCardOperation: Result<Unit> =
                        Utils.writeToNfcTag(tag, entryTypeToBeWrittenOnCard)
                    val error = writeCardOperation.exceptionOrNull()
                    if (error == null) {
                        // Only a successful write reaches handleCardDetection, and it passes the
                        // value just written so both agree.
                        this.handleCardDetection(
                            UID!!,
                            EventSource.LOCAL,
                            newEntryType = entryTypeToBeWrittenOnCard
                        )
                    } else {
                        onException(TNAExceptionReadWriteNDEF(error.message ?: "Failed to write to NFC tag"))
                    }
                } else {
                    // A failed read reports the same write-problem message as an unsupported card,
                    // and nothing is written.
                    onException(TNAExceptionReadWriteNDEF(getString(R.string.nfc_write_problem)))
                }
            } else {
                // card does not support storing data
                onException(TNAExceptionReadWriteNDEF(getString(R.string.nfc_write_problem)))
            }
        } else {
            this.handleCardDetection(UID!!, EventSource.LOCAL)
        }
    }

    internal fun sendUnsentEventsManually() {
        // Runs on the IO dispatcher inside lifecycleScope, so the send is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            TnaApplication.eventsService.sendAllUnsentEventsToServer(
                this@MainActivity::onException,
                showErrorMsgToUser = true
            )
        }
    }

    private fun checkLocationEnabledAndStartLocationUpdate() {
        val locationSettingsBuilder = LocationSettingsRequest.Builder()
            .addLocationRequest(TnaApplication.locationService.locationRequest)
        val locationSettingsClient = LocationServices.getSettingsClient(this)
        val locationSettingsTaks =
            locationSettingsClient.checkLocationSettings(locationSettingsBuilder.build())

        locationSettingsTaks.addOnSuccessListener { locationSettingsResponse ->
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isLocationPresent: ${ locationSettingsResponse.locationSettingsStates?.isLocationPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isLocationUsable: ${ locationSettingsResponse.locationSettingsStates?.isLocationUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isGpsPresent: ${ locationSettingsResponse.locationSettingsStates?.isGpsPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isGpsUsable: ${ locationSettingsResponse.locationSettingsStates?.isGpsUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isBlePresent: ${ locationSettingsResponse.locationSettingsStates?.isBlePresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isBleUsable: ${ locationSettingsResponse.locationSettingsStates?.isBleUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isNetworkLocationPresent: ${ locationSettingsResponse.locationSettingsStates?.isNetworkLocationPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isNetworkLocationUsable: ${ locationSettingsResponse.locationSettingsStates?.isNetworkLocationUsable}")

            // All location settings are satisfied. The client can
            // initialize location requests here.
            this.startLocationUpdateWithPermissionCheck()
        }

        // Only resolvable failures show the settings dialog; any other failure leaves location
        // updates unstarted with no message.
        locationSettingsTaks.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    exception.startResolutionForResult(
                        this@MainActivity,
                        REQUEST_CHECK_LOCATION_SETTINGS
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    @NeedsPermission(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun startLocationUpdate(){
        TnaApplication.locationService.startLocationUpdates()
    }
    /*
        With @RuntimePermissions, the additional code generated contains a small number of compatible
        methods to request, check and handle runtime permissions in the case of location, we will add the
        Manifest.permission.ACCESS_FINE_LOCATION and Manifest.permission.ACCESS_COARSE_LOCATION permissions
         to our method
     */

    // functions to handle all cases
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        this.onRequestPermissionsResult(requestCode, grantResults)
    }

    // This method should contain only the essential code necessary to explain the permission to the user.
    @OnShowRationale(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        // The dialog only forwards the user's choice; proceed() asks for the permissions again and
        // cancel() leads to showDeniedForLocation.
        AlertDialog.Builder(this)
            .setMessage(R.string.permission_rationale)
            .setPositiveButton(R.string.button_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.button_deny) { _, _ -> request.cancel() }
            .show()
    }

    @OnPermissionDenied(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showDeniedForLocation() {
        showToast(this, getString(R.string.permission_denied), this.lifecycleScope)
        //app has requested the permission and the user has denied the request
    }

    @OnNeverAskAgain(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showNeverAskForLocation() {
        showToast(this, getString(R.string.permission_neverask), this.lifecycleScope)
        //the permission was not granted before and the user has selected "do not ask again" in the request dialog
    }

    internal fun handleCardDetection(withUID: ByteArray, eventSource: EventSource, newEntryType: EntryType? = null) {

        val useManualLogin = TnaApplication.getEncryptedSharedPreferences().getBoolean(
            getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT),
            false
        )

        // In manual check-in/out mode card reads are dropped entirely, and onUserInteraction below
        // is skipped as well.
        if(useManualLogin){
            return
        }

        // previousUID is null until the first card is accepted, and Arrays.equals with null is
        // false, so the first read always takes the new-card branch.
        if (Arrays.equals(withUID, previousUID)) {
            // the same card is accepted again only after the minimum time has passed
            val time = System.currentTimeMillis()
            // A repeat of the same card is rejected with the waiting message and leaves
            // _startMillis unchanged, so repeated taps do not extend the waiting period.
            if (hasTimePassed(_startMillis, time, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {
                _startMillis = time
                this.proceedWith(withUID, eventSource, newEntryType)
            } else {
                onException(TNAExceptionUserEntry(getString(R.string.msg_check_waiting)))
            }
        } else {
            // remember new read id
            _startMillis = System.currentTimeMillis()
            this.proceedWith(withUID, eventSource, newEntryType)
            previousUID = withUID
        }
        onUserInteraction()
    }

    internal fun onPinOkClicked(pin: String) {
        if (pin.isEmpty()) {
            // input field is empty
            this.onException(TNAExceptionUserEntry(getString(R.string.msg_enter_pin)))
            return
        }
        // get user from database using PIN
        user = UserDao.getInstance(context.application).getUserForPid(pin.toInt())
        if (user == null) {
            this.onException(TNAExceptionUserEntry(getString(R.string.user_not_found_msg_pin_incorrect)))
            // Each rejection path resets the event type to REGULARNI_PROLAZ before returning.
            mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
            return
        } else {
            // A user without a card serial cannot be recorded, because events are saved under that
            // serial.
            if(user!!.cardSerial.isNullOrBlank()) {
                this.onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id)))
                mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
                return
            } else if(this.isCheckAccessRightsEnabled()){
                // The entry type is derived from the user's card serial with no UID, as if the
                // card had been presented.
                val entryType = this.determineEntryType(null, user?.cardSerial ?: "", EventSource.LOCAL)
                val (haveAccessRights, message) = hasAccessRights(user!!, entryType)
                if(!haveAccessRights) {
                    this.onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_access_rights) + " " + message))
                    mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
                    return
                }
            }
        }

        // save in database
        this.saveEvent(user?.cardSerial ?: "", user = user, source = EventSource.LOCAL, entryType = null)

        // now start turning light green
        this.flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)

        // let's start turning on the door magnet
        this.openDoor()
    }
}
