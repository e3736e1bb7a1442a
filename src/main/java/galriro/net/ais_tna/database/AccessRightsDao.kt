/*
 * Stores card access rights in the access_rights table and decides whether a card may enter right
 * now. insert writes a batch of rights inside one transaction. isAccessRightsGranted reads the
 * card's row and checks, in order, blacklist, reader, overall period, weekday and daily window. It
 * stops at the first failed check and returns that check's reason message. The private helpers
 * supply the current clock as strings that are compared directly with the stored text.
 */
package galriro.net.ais_tna.database

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import galriro.net.networking.model.AccessRight
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AccessRightsDao private constructor(val appContext: Application) {

    val TAG: String

    init {
        TAG = "appdebug->AccessRightsDao"
    }

    companion object {
        // Singleton prevents multiple instances of the DAO at the
        // same time.
        @Volatile private var instance: AccessRightsDao? = null

        /**
         * Double-checked locking. Once an instance exists, the volatile read skips the lock. The
         * second check inside synchronized stops two threads that both saw null from building two
         * instances. The first Application passed in is kept, and later arguments are ignored.
         */
        fun getInstance(appContext: Application): AccessRightsDao {
            return instance
                ?: synchronized(this) {
                    instance ?: AccessRightsDao(appContext).also {
                        instance = it
                    }
                }
        }
    }

    /**
     * Writes one row per AccessRight. With withDelete true the whole table is emptied first, so
     * the list becomes the complete set of rights. Otherwise rows are added on top and a card can
     * end up with several rows.
     */
    fun insert (listOfAccessRights: List<AccessRight>, withDelete: Boolean) {
        // Gets the data repository in write mode
        val db = TnaSQLiteOpenHelper
            .getInstance(appContext)
            .writableDatabase
        // The delete and the inserts share one transaction. If any step throws,
        // setTransactionSuccessful is never reached and endTransaction rolls everything back, so
        // the earlier rows survive a failed refresh.
        db.beginTransaction()
        try {
            if (withDelete)
                db.delete("access_rights", null, null)

            listOfAccessRights.forEach { accessRights ->
                // Create a new map of values, where column names are the keys
                val values = ContentValues().apply {
                    put("card_serial", accessRights.card_serial)
                    put("start_datetime", accessRights.start_datetime)
                    put("end_datetime", accessRights.end_datetime)
                    put("daily_start_time", accessRights.daily_start_time)
                    put("daily_end_time", accessRights.daily_end_time)
                    // Days are stored as comma-joined text, so [2, 4] becomes "2,4". An empty list
                    // becomes an empty string, which isAccessRightsGranted treats as no weekday
                    // limit.
                    put("valid_days", accessRights.valid_days.joinToString(","))
                    put("is_blacklisted", accessRights.is_blacklisted)
                    put("reader_type", accessRights.reader_type)
                }

                // Insert the new row
                db.insert("access_rights", null, values)
            }
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }

    }

    /**
     * Returns (granted, reason). Only the first row the query returns for the serial is examined.
     * A card with no row is denied.
     */
    fun isAccessRightsGranted(forUser: UsersRow, readerType: Int): Pair<Boolean, String> {

        val db = TnaSQLiteOpenHelper.getInstance(appContext).readableDatabase

        val cursor: Cursor = db.query(
            "access_rights",
            null, // "SELECT *"
            "card_serial = ?",
            arrayOf(forUser.cardSerial),
            null,
            null,
            null
        )

        cursor.use {
            if (!it.moveToFirst()) {
                Log.d(TAG, "isAccessRightsGranted: FALSE - Kartica ne postoji u bazi")
                return Pair(false, "Kartica ne postoji u bazi")
            }

            // 1. Blacklisted or not?
            val isBlacklisted = it.getInt(it.getColumnIndexOrThrow("is_blacklisted"))
            if (isBlacklisted == 1) {
                Log.d(TAG, "isAccessRightsGranted: FALSE - Kartica je blacklistovana")
                return Pair(false, "Kartica je blacklistovana")
            }

            // 2. ReaderType not OK?
            val readerTypeFromDb = it.getInt(it.getColumnIndexOrThrow("reader_type"))
            // A stored reader_type of 0 admits any reader. Otherwise it must equal the caller's
            // value, so stored 2 with readerType 1 is denied.
            if (readerTypeFromDb != 0 && readerTypeFromDb != readerType) {
                Log.d(TAG, "isAccessRightsGranted: FALSE - Neodgovarajući readerType")
                return Pair(false, "Neodgovarajući čitač")
            }

            // 3. Trenutni datum i vreme unutar perioda važenja?
            val currentDateTime = getCurrentDateTime()
            val startDatetime = it.getString(it.getColumnIndexOrThrow("start_datetime"))
            val endDatetime = it.getString(it.getColumnIndexOrThrow("end_datetime"))
            // Both bounds must be non-empty, or the period is skipped. The check compares text,
            // which follows time order only when stored values use the same fixed-width yyyy-MM-dd
            // HH:mm:ss layout as getCurrentDateTime. Both ends are inclusive.
            if (startDatetime.isNotEmpty() && endDatetime.isNotEmpty()) {
                if (currentDateTime < startDatetime || currentDateTime > endDatetime) {
                    Log.d(TAG, "isAccessRightsGranted: FALSE - Trenutni datum i vreme nije unutar opšteg perioda važenja")
                    return Pair(false, "Trenutni datum i vreme nije unutar opšteg perioda važenja")
                }
            }

            // 4. Da li danas postoji u listi dozvoljenih dana?
            val validDaysStr = it.getString(it.getColumnIndexOrThrow("valid_days"))
            // "2,3,4,5,6" becomes [2, 3, 4, 5, 6], which admits Monday to Friday in Calendar
            // numbering. An empty string leaves the list empty, so the weekday check is skipped.
            val validDays = if (validDaysStr.isNotEmpty()) {
                validDaysStr.split(",").map { it.toInt() }
            } else {
                emptyList()
            }
            if (validDays.isNotEmpty()) {
                val currentDayOfWeek = getCurrentDayOfWeek() // Dan nedelje (1 = Sunday, ..., 7 = Saturday)
                if (currentDayOfWeek !in validDays) {
                    Log.d(TAG, "isAccessRightsGranted: FALSE - Trenutni dan nije unutar validnih dana")
                    return Pair(false, "Trenutni dan nije unutar validnih dana")
                }
            }

            // 5. Trenutno možemo koristiti objekat?
            val dailyStartTime = it.getString(it.getColumnIndexOrThrow("daily_start_time"))
            val dailyEndTime = it.getString(it.getColumnIndexOrThrow("daily_end_time"))
            // Same inclusive string comparison as above, on "HH:mm:ss". For example,
            // 08:00:00–16:00:00 admits 16:00:00 but not 16:00:01. A start later than the end is a
            // window across midnight: 22:00:00–06:00:00 admits 23:00:00 and 05:00:00.
            if (dailyStartTime.isNotEmpty() && dailyEndTime.isNotEmpty()) {
                val currentTime = getCurrentTime() // Čas u formatu xx:xx:xx
                val outsideWindow = if (dailyStartTime <= dailyEndTime) currentTime < dailyStartTime || currentTime > dailyEndTime
                    else currentTime < dailyStartTime && currentTime > dailyEndTime
                if (outsideWindow) {
                    Log.d(TAG, "isAccessRightsGranted: FALSE - Trenutni deo dana nije unutar dnevnog perioda važenja")
                    return Pair(false, "Trenutni deo dana nije unutar dnevnog perioda važenja")
                }

            }

            return Pair(true, "Korisnik ima pravo pristupa")
        }


    }

    /**
     * Uses the device's default time zone and locale.
     */
    private fun getCurrentDateTime(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return dateFormat.format(Date())
    }

    private fun getCurrentDayOfWeek(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Gives only the time of day, which is compared as text with daily_start_time and
     * daily_end_time.
     */
    private fun getCurrentTime(): String {
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return timeFormat.format(Date())
    }

}
