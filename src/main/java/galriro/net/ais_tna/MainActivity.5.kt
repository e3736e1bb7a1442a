package galriro.net.ais_tna

import android.hibory.DoorApi
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.common.apiutil.pos.CommonUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.DeviceType
import galriro.net.EntryType
import galriro.net.EventSource
import galriro.net.MainViewModel
import galriro.net.TNAExceptionUserEntry
import galriro.net.UserEntryStatus
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.utility.NumberBaseConverter
import galriro.net.utility.Utils
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    lateinit var context: MainActivity

    private val NO_OF_SECONDS_GREEN_LIGHT_ON = 0

    private fun proceedWith(cardUID: ByteArray, eventSource: EventSource, newEntryType: EntryType) {
        if (eventSource == EventSource.REMOTE_NFC_READER) {
            if (mainViewModel.reverseByteOrderForExternalReader.value!!) {
                // reverse() flips the caller's array in place, so the hex and decimal UIDs below
                // use the reversed order. Only remote reader events are flipped, and only when the
                // setting is on.
                cardUID.reverse()
            }
        }
        val uidHex = NumberBaseConverter.bin2hex(cardUID)
        val uidDec = NumberBaseConverter.hex2Dec(uidHex)
        // Overwrites the shared user field on every scan. A failed lookup leaves it null.
        user = UserDao.getInstance(context.application).getUserForUid(uidHex)
        if (user == null) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(Exception("User not found for card UID: $uidHex"))

            Utils.logUserIsNull(uidHex)
            // Unknown cards are still logged, with a null user, so failed attempts appear in the
            // event history.
            saveEvent(uidHex, null, uidDec, eventSource, UserEntryStatus.USER_NOT_FOUND, newEntryType)
            onException(TNAExceptionUserEntry(getString(R.string.msg_user_not_exists)))
            return
        }

        // A null serial becomes "", which determineEntryType receives as is.
        val cardSerial = user?.cardSerial ?: ""
        val entryType = determineEntryType(newEntryType, cardSerial, eventSource)

        val (haveAccessRights, message) = hasAccessRights(user!!, entryType)

        // Rights are always looked up, but a denial only blocks entry when checking is enabled.
        // When the preference is unset, this defaults to off.
        if (isCheckAccessRightsEnabled() && !haveAccessRights) {
            saveEvent(uidHex, null, uidDec, eventSource, UserEntryStatus.USER_DOES_NOT_HAVE_ACCESS_RIGHTS, newEntryType)
            onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_access_rights) + " " + message))
            return
        }

        // Only local events flash the light and drive the door. Other sources are just recorded.
        if (eventSource == EventSource.LOCAL) {
            flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)
            openDoor()
        }

        // Prefer the stored card serial; fall back to the user's UID when it is missing or blank
        user?.cardSerial?.takeIf { it.isNotBlank() }?.let { cardSerial ->
            saveEvent(cardSerial, user, uidDec, eventSource, UserEntryStatus.USER_FOUND, newEntryType)
        } ?: run {
            saveEvent(user?.uid ?: "", user, uidDec, eventSource, UserEntryStatus.USER_FOUND, newEntryType)
        }
    }

    //read saved settings and check if rights must be checked
    private fun isCheckAccessRightsEnabled(): Boolean {
        return TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_CHECK_ACCESS_RIGHTS), false)
    }

    //read saved settings and check if saving the entry type to card mode is enabled
    private fun isSaveEntryTypeToCardModeEnabled(): Boolean {
        return TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_SAVE_ENTRY_TYPE_TO_CARD_MODE), false)
    }

    private fun hasAccessRights(user: UsersRow, entryType: EntryType): Pair<Boolean, String> {
        // reader type: 1 for check-in, 2 for check-out
        val readerType = when (entryType) {
            // Maps the entry type to the numeric reader type used by the access-rights lookup.
            EntryType.CHECK_IN -> 1
            EntryType.CHECK_OUT -> 2
        }

        return AccessRightsDao.getInstance(context.application).isAccessRightsGranted(user, readerType)
    }

    private var user: UsersRow? = null

    fun openDoor() {
        val gateOpenSignalTimeStr: String? = TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME), "3000")
        // Falls back to 3000 ms when the stored value is missing or not an integer, for example
        // "3s".
        val gateOpenTimeMS: Int = gateOpenSignalTimeStr?.toIntOrNull() ?: 3000
        when (getDeviceType()) {
            DeviceType.HF_X05 -> {
                Log.d("appdebug->", "openDoor: HF_X05")
                doorApi.doorOpen(gateOpenTimeMS)
            }
            DeviceType.TELPO -> {
                mCommonUtilTelpo?.setRelayPower(20000015, 1)
                lifecycleScope.launch {
                    openDoorWithDelay(gateOpenTimeMS, context)
                }
            }
            else -> { }
        }
    }

    private lateinit var doorApi : DoorApi

    lateinit var mainViewModel: MainViewModel

    private var mCommonUtilTelpo: CommonUtil? = null   //for Telpo reader
}
