/*
 * Holds one event record as mutable fields and turns it into a JSON object. The companion
 * constants give the key strings that toJSON writes under. setDateTimeObject should run before
 * toJSON when the three date and time strings need to come from one instant, because toJSON copies
 * them as they stand. toJSON writes every field except eventSent and organisation.
 */
package galriro.net.ais_tna.database

import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.UserEntryStatus
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field has a default, so a row can be built empty and filled in later; sender starts as
 * "android" and monitoringFlags holds a comma-separated list kept as one string.
 */
class EventsRow(
    var id: Long = 0L,
    var uid: String? = null,
    var dateTime: String? = null,
    var date: String? = null,
    var time: String? = null,
    var eventType: String? = null,
    var entryType: String? = null,
    var gPSX: Float = 0F,
    var gPSY: Float = 0F,
    var iMEI: String? = null,
    var sender: String? = "android",
    var eventSent: Int = 0,
    var organisation: String? = null,
    var address: String? = "",
    var poiId: Long = 0L,
    var workMode: String? = "",
    var eventPhoto: String? = "",
    var userEntryStatus: UserEntryStatus = UserEntryStatus.USER_FOUND,
    var isMonitoring: Int = 0,
    var monitoringFlags: String = "",
) {

    /**
     * Key names that toJSON uses when it builds the JSON object.
     */
    companion object {
        const val ID = "id"
        const val UID = "uid"
        const val DATE_TIME = "date_time"
        const val DATE = "date"
        const val TIME = "time"
        const val EVENT_TYPE = "event_type"
        const val ENTRY_TYPE = "entry_type"
        const val GPSX = "gpsx"
        const val GPSY = "gpsy"
        const val IMEI = "imei"
        const val SENDER = "sender"
        const val ORGANISATION = "organisation"
        const val ADDRESS = "address"
        const val POI_ID = "poi_id"
        const val WORK_MODE = "work_mode"
        const val EVENT_PHOTO = "event_photo"
        const val USER_ENTRY_STATUS = "user_entry_status"
        const val EVENT_SENT = "event_sent"
        const val IS_MONITORING = "is_monitoring"
        const val MONITORING_FLAGS = "monitoring_flags"

        /**
         * This is a value for workMode, not a key name.
         */
        const val WORK_MODE_READER = "reader"
    }


    override fun toString(): String {
        return "EventsRow(id=$id, uid=$uid, dateTime=$dateTime, date=$date, time=$time, eventType=$eventType, entryType=$entryType, gPSX=$gPSX, gPSY=$gPSY, iMEI=$iMEI, sender=$sender, eventSent=$eventSent, organisation=$organisation, address=$address, poiId=$poiId, workMode=$workMode, eventPhoto=$eventPhoto, userEntryStatus=$userEntryStatus, isMonitoring=$isMonitoring, monitoringFlags='$monitoringFlags')"
    }

    /**
     * Each of the three formatters reads the same Date, so dateTime always equals date and time
     * joined by a space, e.g. "14:07:09" appears both alone and at the end of dateTime. The
     * formatters use the JVM's default time zone.
     */
    fun setDateTimeObject(dateObj: Date) {
        this.dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateObj)
        this.date = SimpleDateFormat("yyyy-MM-dd").format(dateObj)
        this.time = SimpleDateFormat("HH:mm:ss").format(dateObj)
    }


    /**
     * Each put adds one key. If a put throws, the try block stops, the error is logged and
     * reported, and the object is returned with only the keys added before the failure.
     */
    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(EventsRow.ID, this.id)
            jsonObject.put(EventsRow.UID, this.uid)
            jsonObject.put(EventsRow.DATE_TIME, this.dateTime)
            jsonObject.put(EventsRow.DATE, this.date)
            jsonObject.put(EventsRow.TIME, this.time)
            jsonObject.put(EventsRow.EVENT_TYPE, this.eventType)
            jsonObject.put(EventsRow.ENTRY_TYPE, this.entryType)
            jsonObject.put(EventsRow.GPSX, this.gPSX)
            jsonObject.put(EventsRow.GPSY, this.gPSY)
            jsonObject.put(EventsRow.IMEI, this.iMEI)
            jsonObject.put(EventsRow.SENDER, this.sender)
            jsonObject.put(EventsRow.ADDRESS, this.address)
            jsonObject.put(EventsRow.POI_ID, this.poiId)
            jsonObject.put(EventsRow.WORK_MODE, this.workMode)
            jsonObject.put(EventsRow.EVENT_PHOTO, this.eventPhoto)
            // Writes the status's value property rather than the enum constant itself.
            jsonObject.put(EventsRow.USER_ENTRY_STATUS, this.userEntryStatus.value)
            jsonObject.put(EventsRow.IS_MONITORING, this.isMonitoring)
            // The flag string becomes a JSON array. For example, "a, b" gives ["a","b"] after
            // trim, and the default empty string gives an array with one empty string.
            val jsonArray = JSONArray()
            for(flag in this.monitoringFlags.split(",")) {
                jsonArray.put(flag.trim())
            }
            jsonObject.put(EventsRow.MONITORING_FLAGS, jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return jsonObject
    }

}
