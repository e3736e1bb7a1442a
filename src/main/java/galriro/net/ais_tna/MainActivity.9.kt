package galriro.net.ais_tna

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import galriro.net.DeviceWorkMode
import galriro.net.EntryType
import galriro.net.EventSource
import galriro.net.ais_tna.database.EventsDao
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    private var bInOut: Byte = 0

    /**
     * Manual login decides by bInOut alone; otherwise a type saved on the card wins when that mode
     * is on, else the device work mode decides.
     */
    private fun determineEntryType(
        newEntryType: EntryType?,
        cardSerial: String,
        eventSource: EventSource
    ): EntryType {
        return if(!isUsingManualLogin()) {
            if (isSaveEntryTypeToCardModeEnabled() && newEntryType != null) {
                newEntryType
            } else {
                val lastEventInfo =
                    EventsDao.getInstance(application).getLastEventForCard(cardSerial)
                val eventFoundInDatabase = lastEventInfo.first
                val lastEventTime = lastEventInfo.second

                val deviceWorkMode = getDeviceWorkMode()
                when (deviceWorkMode) {
                    DeviceWorkMode.WORK_MODE_IN_OUT -> {
                        // On the first event of a new day, start from the configured entry type
                        if (isRestartEventTypeOn() && isBeforeStartOfDay(lastEventTime)) {
                            val firstCheckInEntry =
                                TnaApplication.getEncryptedSharedPreferences().getString(
                                    getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY), "U"
                                ) ?: "U"
                            // A stored string that maps to no EntryType falls back to CHECK_IN.
                            EntryType.fromStringValue(firstCheckInEntry)
                                ?: EntryType.CHECK_IN
                        } else {
                            // Only whether an earlier event exists matters here, not its type.
                            if (eventFoundInDatabase) {
                                EntryType.CHECK_OUT
                            } else {
                                EntryType.CHECK_IN
                            }
                        }
                    }
                    DeviceWorkMode.WORK_MODE_IN -> {
                        EntryType.CHECK_IN
                    }
                    DeviceWorkMode.WORK_MODE_OUT -> {
                        EntryType.CHECK_OUT
                    }
                    DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER -> {
                        // With an external reader, taps on this device are check-outs and taps
                        // from elsewhere are check-ins.
                        if (eventSource == EventSource.LOCAL) {
                            EntryType.CHECK_OUT
                        } else {
                            EntryType.CHECK_IN
                        }
                    }
                }
            }
        } else {
            // Only 1 means check-in; any other value, including the initial 0, checks out.
            if (bInOut == 1.toByte()) {
                EntryType.CHECK_IN
            } else {
                EntryType.CHECK_OUT
            }
        }
    }

    fun isBeforeStartOfDay(eventTime: String?): Boolean {
        // A missing time counts as a new day.
        if (eventTime.isNullOrEmpty()) return true

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val lastEventDate = formatter.parse(eventTime) ?: return true

        // Local midnight today: yesterday 23:59 is before it, today 00:00 is not.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = calendar.time

        return lastEventDate.before(startOfDay)
    }

    fun isRestartEventTypeOn(): Boolean {
        return TnaApplication.getEncryptedSharedPreferences().getBoolean(
            getString(R.string.PREF_KEY_RESTART_EVENT_TYPE), false
        )
    }
}
