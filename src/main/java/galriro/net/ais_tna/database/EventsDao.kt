/*
 * Persists events in the events table and answers queries over them. insert adds a row and returns
 * its id. getAllUnsentEventsFor lists one organisation's rows whose event_sent is 0. setEventSent
 * sets a row's flag to 1 by id, so that row leaves the unsent list. getLastEventForCard reads a
 * card's newest event to tell whether its last entry was a check-in. Every method goes through the
 * shared TnaSQLiteOpenHelper instance.
 */
package galriro.net.ais_tna.database

import android.app.Application
import android.content.ContentValues
import galriro.net.EntryType
import galriro.net.UserEntryStatus

class EventsDao private constructor(val appContext: Application) {

    companion object {
        // Singleton prevents multiple instances of the DAO at the
        // same time.
        @Volatile
        private var instance: EventsDao? = null

        /**
         * Same double-checked locking as AccessRightsDao. The first Application passed in is the
         * one kept.
         */
        fun getInstance(appContext: Application): EventsDao {
            return instance
                ?: synchronized(this) {
                    instance ?: EventsDao(appContext).also {
                        instance = it
                    }
                }
        }
    }

    /**
     * A null event still inserts a row, with every column put as null. Returns the new row id, or
     * -1 if SQLite rejected the insert.
     */
    fun insert (event: EventsRow?): Long {

        val cValues = ContentValues()
        cValues.put("uid", event?.uid)
        cValues.put("date_time", event?.dateTime)
        cValues.put("date", event?.date)
        cValues.put("time", event?.time)
        cValues.put("event_type", event?.eventType)
        cValues.put("entry_type", event?.entryType)
        cValues.put("gpsx", event?.gPSX)
        cValues.put("gpsy", event?.gPSY)
        cValues.put("imei", event?.iMEI)
        cValues.put("event_sent", event?.eventSent)
        cValues.put("organisation", event?.organisation)
        cValues.put("address", event?.address)
        cValues.put("poi_id", event?.poiId)
        cValues.put("work_mode", event?.workMode)
        // Stores the status's value, which getAllUnsentEventsFor maps back with
        // UserEntryStatus.fromInt.
        cValues.put("user_entry_status", event?.userEntryStatus?.value)
        cValues.put("is_monitoring", event?.isMonitoring)
        cValues.put("monitoring_flags", event?.monitoringFlags)

        val db = TnaSQLiteOpenHelper
                .getInstance(appContext)
                .writableDatabase

        val id = db.insert("events", null, cValues)

        return id
    }

    fun getAllUnsentEventsFor(organisation: String): List<EventsRow> {
        val events = mutableListOf<EventsRow>()
        val db = TnaSQLiteOpenHelper
                .getInstance(appContext)
                .writableDatabase

        val query = "SELECT * FROM events WHERE event_sent = ? AND organisation = ?"
        val selectionArgs = arrayOf("0", organisation)

        db.rawQuery(query, selectionArgs).use { c ->
            if (c.moveToFirst()) {
                do {
                    // Columns 0 to 12 are read by position. This relies on the table order being
                    // id, uid, date_time, date, time, event_type, entry_type, gpsx, gpsy, imei,
                    // event_sent, organisation, address. The later columns are looked up by name.
                    val id = c.getLong(0)
                    val uid = c.getString(1)
                    val dateTime = c.getString(2)
                    val date = c.getString(3)
                    val time = c.getString(4)
                    val eventType = c.getString(5)
                    val entryType = c.getString(6)
                    val gpsx = c.getFloat(7)
                    val gpsy = c.getFloat(8)
                    val imei = c.getString(9)
                    val eventSent = c.getInt(10)
                    val org = c.getString(11)
                    val address = c.getString(12)
                    val poiId = c.getLong(c.getColumnIndexOrThrow("poi_id"))
                    val workMode = c.getString(c.getColumnIndexOrThrow("work_mode"))
                    val userEntryStatus = UserEntryStatus.fromInt(c.getInt(c.getColumnIndexOrThrow("user_entry_status")))
                    val isMonitoring = c.getInt(c.getColumnIndexOrThrow("is_monitoring"))
                    val monitoringFlags = c.getString(c.getColumnIndexOrThrow("monitoring_flags"))

                    events.add(EventsRow().apply {
                        this.id = id

                        this.uid = uid
                        this.dateTime = dateTime
                        this.date = date
                        this.time = time
                        this.eventType = eventType
                        this.entryType = entryType
                        this.gPSX = gpsx
                        this.gPSY = gpsy
                        this.iMEI = imei
                        this.eventSent = eventSent
                        this.organisation = org
                        this.address = address
                        this.poiId = poiId
                        this.workMode = workMode
                        this.userEntryStatus = userEntryStatus
                        this.isMonitoring = isMonitoring
                        this.monitoringFlags = monitoringFlags
                    })
                } while (c.moveToNext())
            }
        }

        return events
    }

    /**
     * Returns (true, time) only when the card's newest event has entry_type equal to CHECK_IN's
     * string value. Any other latest type gives (false, time), and a card with no events gives
     * (false, null).
     */
    fun getLastEventForCard(uid: String?): Pair<Boolean, String?> {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).readableDatabase
        // Ordering compares date_time as text, so the newest-first result depends on every value
        // sharing one sortable layout. LIMIT 1 keeps only the top row.
        val query = "SELECT entry_type, date_time FROM events WHERE uid = ? ORDER BY date_time DESC LIMIT 1"
        val selectionArgs = arrayOf(uid.toString())

        db.rawQuery(query, selectionArgs).use { c ->
            return if (c.moveToFirst()) {
                val entryType = c.getString(0)
                val lastEventTime = c.getString(1)
                // Check if the last event was CHECK_IN
                val isCheckedIn = entryType == EntryType.CHECK_IN.stringValue
                Pair(isCheckedIn, lastEventTime)
            } else {
                Pair(false, null) // No events yet, card is not CheckIn
            }
        }
    }

    /**
     * Takes the id field as read by getAllUnsentEventsFor. An id that matches no row changes
     * nothing.
     */
    fun setEventSent (id: Long) {
        val db = TnaSQLiteOpenHelper
                .getInstance(appContext)
                .writableDatabase

        val contentValues = ContentValues().apply {
            put("event_sent", 1)
        }

        db.update("events", contentValues, "id = ?", arrayOf(id.toString()))
    }

}
