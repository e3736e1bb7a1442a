/*
 * Owns the app's single SQLite database: it creates the events, pois, users and access_rights
 * tables, steps an older schema forward one version at a time, and on first creation copies rows
 * from three older per-table database files into the new tables. getInstance hands every caller
 * the same helper. The framework calls onCreate or onUpgrade, inside its own transaction, the
 * first time a readable or writable database is requested. In onCreate the tables must exist
 * before migrateOldDatabases inserts into them, so that order has to be kept.
 */
package galriro.net.ais_tna.database

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * The constructor is private, so instances come only from getInstance. The Application context is
 * kept so that onCreate can find the older database files through getDatabasePath.
 */
class TnaSQLiteOpenHelper private constructor(val context: Application) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "d-logic_tna_db"
        /**
         * Raising this number makes the framework call onUpgrade with the stored version. Each
         * step there is guarded by oldVersion < N, so a database stored at version 2 runs the
         * steps for 3, 4 and 5, in that order.
         */
        private const val DATABASE_VERSION = 5 // Database version

        const val EVENTS_TABLE_NAME = "events"
        const val POIS_TABLE_NAME = "pois"
        const val USERS_TABLE_NAME = "users"
        const val USERS_TABLE_NAME_NEW = "users_new"
        const val ACCESS_RIGHTS_TABLE_NAME = "access_rights"

        /**
         * SQLite treats sizes such as VARCHAR(32) or DECIMAL(8) as part of the type name only, so
         * lengths are not enforced. A second row with the same uid, date_time, imei and event_type
         * breaks the UNIQUE constraint, and execSQL then throws. is_monitoring and
         * monitoring_flags carry the names that the version 4 rebuild produces, so new and
         * upgraded databases end up with the same columns.
         */
        private const val CREATE_EVENTS_TABLE = """
            CREATE TABLE $EVENTS_TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uid VARCHAR(32) NOT NULL,
                date_time VARCHAR(20) NOT NULL,
                date VARCHAR(10) NOT NULL,
                time VARCHAR(10) NOT NULL,
                event_type VARCHAR(8) NOT NULL,
                entry_type VARCHAR(16) NOT NULL,
                gpsx DECIMAL(8) NOT NULL,
                gpsy DECIMAL(8) NOT NULL,
                imei VARCHAR(32) NOT NULL,
                event_sent INTEGER NOT NULL DEFAULT 0,
                organisation VARCHAR(32) NOT NULL DEFAULT '',
                address VARCHAR(200) NOT NULL DEFAULT '',
                poi_id INTEGER,
                work_mode VARCHAR(10) NOT NULL DEFAULT '',
                user_entry_status INTEGER NOT NULL DEFAULT 0, /**MODIFIED**/
                is_monitoring INTEGER NOT NULL DEFAULT 0, /* Preimenovano */
                monitoring_flags TEXT NOT NULL DEFAULT '', /* Preimenovano */
                UNIQUE (uid, date_time, imei, event_type)
            );
        """

        /**
         * A row repeating an existing id_name, poi_name, gpsx and gpsy breaks the UNIQUE
         * constraint. range is a column name here, not a keyword.
         */
        private const val CREATE_POIS_TABLE = """
            CREATE TABLE $POIS_TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                id_name VARCHAR(15) NOT NULL,
                poi_name VARCHAR(40) NOT NULL,
                description VARCHAR(500) NOT NULL,
                station_type MEDIUMINT NOT NULL,
                gpsx DECIMAL(10,6) NOT NULL,
                gpsy DECIMAL(10,6) NOT NULL,
                range MEDIUMINT NOT NULL,
                UNIQUE(id_name, poi_name, gpsx, gpsy)
            );
        """

        /**
         * There is no UNIQUE constraint, so identical users can be stored twice. pid and uid are
         * the only columns that may be NULL.
         */
        private const val CREATE_USERS_TABLE = """
            CREATE TABLE $USERS_TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                first_name TEXT NOT NULL,
                last_name TEXT NOT NULL,
                pid INTEGER,
                uid TEXT,
                card_serial TEXT NOT NULL,
                organization TEXT NOT NULL,
                thumbnail BLOB NOT NULL
            );
        """

        const val CREATE_USERS_TABLE_NEW = """
            CREATE TABLE $USERS_TABLE_NAME_NEW (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                first_name TEXT NOT NULL,
                last_name TEXT NOT NULL,
                pid INTEGER,
                uid TEXT,
                card_serial TEXT NOT NULL,
                organization TEXT NOT NULL,
                thumbnail BLOB NOT NULL
            );
        """

        /**
         * Because the date-time texts are written with zero-padded fields in year-to-second order,
         * comparing them as strings gives the same order as comparing them as times.
         */
        private const val CREATE_ACCESS_RIGHTS_TABLE = """
    CREATE TABLE ${ACCESS_RIGHTS_TABLE_NAME} (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        card_serial TEXT NOT NULL,                  -- Serijski broj kartice
        start_datetime TEXT NOT NULL,               -- Kombinovani datum i vreme početka (format: 'YYYY-MM-DD HH:MM:SS')
        end_datetime TEXT NOT NULL,                 -- Kombinovani datum i vreme kraja (format: 'YYYY-MM-DD HH:MM:SS')
        daily_start_time TEXT NOT NULL,             -- Vreme početka važenja na dnevnom nivou (format: 'HH:MM:SS')
        daily_end_time TEXT NOT NULL,               -- Vreme kraja važenja na dnevnom nivou (format: 'HH:MM:SS')
        valid_days TEXT NOT NULL,                   -- Dani važenja prava (npr. 'Mon-2,Tue-3,Wed-4,Thu -5,Fri -6,Sat -7,Sun -1')
        is_blacklisted INTEGER NOT NULL DEFAULT 0,  -- 0 = nije na blacklisti, 1 = na blacklisti
        reader_type INTEGER NOT NULL DEFAULT 0      -- Tip čitača (DeviceWorkMode) (0 - ulaz/izlaz, 1 - ulaz, 2 - izlaz)
    );
    """

        /**
         * Volatile, so a helper assigned inside the synchronized block is seen by threads that
         * read it on the unlocked path of getInstance.
         */
        @Volatile
        private var instance: TnaSQLiteOpenHelper? = null

        /**
         * Uses double-checked locking: the first check avoids the lock once an instance exists,
         * and the second check, under the lock, keeps two racing callers from building two
         * helpers. Only the first call's appContext is used; later ones are ignored.
         */
        fun getInstance(appContext: Application): TnaSQLiteOpenHelper {
            return instance ?: synchronized(this) {
                instance ?: TnaSQLiteOpenHelper(appContext).also { instance = it }
            }
        }
    }

    /**
     * Runs only when no database file exists yet, and it builds the version 5 schema directly, so
     * onUpgrade never runs for a database created here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_EVENTS_TABLE)
        db.execSQL(CREATE_POIS_TABLE)
        db.execSQL(CREATE_USERS_TABLE)
        db.execSQL(CREATE_ACCESS_RIGHTS_TABLE) // Dodajemo kreiranje access_rights tabele

        migrateOldDatabases(context, db)
    }

    /**
     * Each guarded block moves the schema up one version. Example: a database at version 3 skips
     * the first two blocks, rebuilds events in block 4, then adds reader_type in block 5.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $EVENTS_TABLE_NAME ADD COLUMN 'user_entry_status' INTEGER DEFAULT 0")
        }

        // These camelCase names are temporary: block 4 reads them and copies their values into
        // is_monitoring and monitoring_flags.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $EVENTS_TABLE_NAME ADD COLUMN 'isMonitoring' INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $EVENTS_TABLE_NAME ADD COLUMN 'monitoringFlags' TEXT DEFAULT ''")
        }

        // The columns are renamed by rebuilding the table. The copy keeps each row's id, so with
        // AUTOINCREMENT new ids continue after the largest copied one. The copy's SELECT reads the
        // isMonitoring and monitoringFlags names that block 3 added.
        if (oldVersion < 4) {
            // Kreiraj privremenu tabelu sa preimenovanim kolonama
            db.execSQL(
                """
            CREATE TABLE events_new (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uid VARCHAR(32) NOT NULL,
                date_time VARCHAR(20) NOT NULL,
                date VARCHAR(10) NOT NULL,
                time VARCHAR(10) NOT NULL,
                event_type VARCHAR(8) NOT NULL,
                entry_type VARCHAR(16) NOT NULL,
                gpsx DECIMAL(8) NOT NULL,
                gpsy DECIMAL(8) NOT NULL,
                imei VARCHAR(32) NOT NULL,
                event_sent INTEGER NOT NULL DEFAULT 0,
                organisation VARCHAR(32) NOT NULL DEFAULT '',
                address VARCHAR(200) NOT NULL DEFAULT '',
                poi_id INTEGER,
                work_mode VARCHAR(10) NOT NULL DEFAULT '',
                user_entry_status INTEGER NOT NULL DEFAULT 0,
                is_monitoring INTEGER NOT NULL DEFAULT 0,
                monitoring_flags TEXT NOT NULL DEFAULT '',
                UNIQUE (uid, date_time, imei, event_type)
            )
        """.trimIndent()
            )

            // Kopiraj podatke iz stare tabele u novu
            db.execSQL(
                """
            INSERT INTO events_new (
                id, uid, date_time, date, time, event_type, entry_type, gpsx, gpsy, imei, 
                event_sent, organisation, address, poi_id, work_mode, user_entry_status, 
                is_monitoring, monitoring_flags
            )
            SELECT 
                id, uid, date_time, date, time, event_type, entry_type, gpsx, gpsy, imei, 
                event_sent, organisation, address, poi_id, work_mode, user_entry_status, 
                isMonitoring, monitoringFlags
            FROM events
        """.trimIndent()
            )

            // Ukloni staru tabelu
            db.execSQL("DROP TABLE $EVENTS_TABLE_NAME")

            // Preimenuj novu tabelu u originalni naziv
            db.execSQL("ALTER TABLE events_new RENAME TO $EVENTS_TABLE_NAME")
        }

        // Rows already in access_rights get reader_type 0.
        if (oldVersion < 5) {
            // Dodavanje nove kolone reader_type
            db.execSQL("ALTER TABLE $ACCESS_RIGHTS_TABLE_NAME ADD COLUMN reader_type INTEGER DEFAULT 0")
        }

    }

    /**
     * Reads each older file read-only and inserts its rows into the matching table of db, so the
     * inserts share onCreate's transaction. ids are not copied, so every imported row gets a new
     * id. A file that does not exist is skipped.
     */
    private fun migrateOldDatabases(context: Context, db: SQLiteDatabase) {
        val oldEventsDbPath = context.getDatabasePath("d-logic_events_db").path
        val oldEventsDbFile = File(oldEventsDbPath)

        if (oldEventsDbFile.exists()) {
            val oldEventsDb = SQLiteDatabase.openDatabase(oldEventsDbPath, null, SQLiteDatabase.OPEN_READONLY)
            // SELECT * is used so the getColumnIndex checks below can tell which optional columns
            // the older schema had.
            val cursor = oldEventsDb.rawQuery("SELECT * FROM $EVENTS_TABLE_NAME", null)

            // getColumnIndex returns -1 for a missing column. Each flag lets a file written before
            // that column existed still import, using '', null or 0 instead. Required columns go
            // through getColumnIndexOrThrow, which throws IllegalArgumentException if a column is
            // absent and so ends onCreate.
            val hasOrganisation = cursor.getColumnIndex("organisation") != -1
            val hasAddress = cursor.getColumnIndex("address") != -1
            val hasPoiId = cursor.getColumnIndex("poi_id") != -1
            val hasWorkMode = cursor.getColumnIndex("work_mode") != -1
            val hasUserEntryStatus = cursor.getColumnIndex("user_entry_status") != -1

            // moveToNext returns false at once on an empty table, so nothing is inserted for it.
            while (cursor.moveToNext()) {
                val uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"))
                val dateTime = cursor.getString(cursor.getColumnIndexOrThrow("date_time"))
                val date = cursor.getString(cursor.getColumnIndexOrThrow("date"))
                val time = cursor.getString(cursor.getColumnIndexOrThrow("time"))
                val eventType = cursor.getString(cursor.getColumnIndexOrThrow("event_type"))
                val entryType = cursor.getString(cursor.getColumnIndexOrThrow("entry_type"))
                val gpsx = cursor.getDouble(cursor.getColumnIndexOrThrow("gpsx"))
                val gpsy = cursor.getDouble(cursor.getColumnIndexOrThrow("gpsy"))
                val imei = cursor.getString(cursor.getColumnIndexOrThrow("imei"))
                val eventSent = cursor.getInt(cursor.getColumnIndexOrThrow("event_sent"))

                val organisation = if (hasOrganisation) cursor.getString(cursor.getColumnIndexOrThrow("organisation")) else ""
                val address = if (hasAddress) cursor.getString(cursor.getColumnIndexOrThrow("address")) else ""
                // isNull is checked first so that a NULL poi_id stays NULL instead of being read
                // as a number.
                val poiId = if (hasPoiId && !cursor.isNull(cursor.getColumnIndexOrThrow("poi_id"))) cursor.getInt(cursor.getColumnIndexOrThrow("poi_id")) else null
                val workMode = if (hasWorkMode) cursor.getString(cursor.getColumnIndexOrThrow("work_mode")) else ""
                // The value is either the old column's String or the Int 0, so its type is Any.
                // The INTEGER column's affinity turns numeric text into an integer on insert.
                val userEntryStatus = if (hasUserEntryStatus) cursor.getString(cursor.getColumnIndexOrThrow("user_entry_status")) else 0

                // Columns left out of the list, namely id, is_monitoring and monitoring_flags,
                // take their defaults of a new id, 0 and ''.
                db.execSQL(
                    """
                    INSERT INTO $EVENTS_TABLE_NAME (
                        uid, date_time, date, time, event_type, entry_type, gpsx, gpsy, imei,
                        event_sent, organisation, address, poi_id, work_mode, user_entry_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """, arrayOf(uid, dateTime, date, time, eventType, entryType, gpsx, gpsy, imei, eventSent, organisation, address, poiId, workMode, userEntryStatus)
                )
            }
            // The cursor and the read-only handle are closed before the file is deleted.
            cursor.close()
            oldEventsDb.close()
        }

        val oldPoisDbPath = context.getDatabasePath("d-logic_pois_db").path
        val oldPoisDbFile = File(oldPoisDbPath)
        // The older pois schema has no optional columns, so every column is read with
        // getColumnIndexOrThrow.
        if (oldPoisDbFile.exists()) {
            val oldPoisDb = SQLiteDatabase.openDatabase(oldPoisDbPath, null, SQLiteDatabase.OPEN_READONLY)

            val cursor = oldPoisDb.rawQuery("SELECT * FROM $POIS_TABLE_NAME", null)
            while (cursor.moveToNext()) {
                val idName = cursor.getString(cursor.getColumnIndexOrThrow("id_name"))
                val poiName = cursor.getString(cursor.getColumnIndexOrThrow("poi_name"))
                val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
                val stationType = cursor.getInt(cursor.getColumnIndexOrThrow("station_type"))
                val gpsx = cursor.getDouble(cursor.getColumnIndexOrThrow("gpsx"))
                val gpsy = cursor.getDouble(cursor.getColumnIndexOrThrow("gpsy"))
                val range = cursor.getInt(cursor.getColumnIndexOrThrow("range"))

                // A row repeating the pois UNIQUE key makes execSQL throw, which ends onCreate.
                db.execSQL(
                    """
                    INSERT INTO $POIS_TABLE_NAME (id_name, poi_name, description, station_type, gpsx, gpsy, range)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    """, arrayOf(idName, poiName, description, stationType, gpsx, gpsy, range)
                )
            }
            cursor.close()
            oldPoisDb.close()
        }

        val oldUsersDbPath = context.getDatabasePath("d-logic_users_db").path
        val oldUsersDbFile = File(oldUsersDbPath)
        if (oldUsersDbFile.exists()) {
            val oldUsersDb = SQLiteDatabase.openDatabase(oldUsersDbPath, null, SQLiteDatabase.OPEN_READONLY)

            val cursor = oldUsersDb.rawQuery("SELECT * FROM $USERS_TABLE_NAME", null)

            // Same check as for the events table: a users file without pid or uid still imports.
            val hasPid = cursor.getColumnIndex("pid") != -1
            val hasUid = cursor.getColumnIndex("uid") != -1

            while (cursor.moveToNext()) {
                val username = cursor.getString(cursor.getColumnIndexOrThrow("username"))
                val firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"))
                val lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"))
                val pid = if (hasPid && !cursor.isNull(cursor.getColumnIndexOrThrow("pid"))) cursor.getInt(cursor.getColumnIndexOrThrow("pid")) else null
                // A missing uid column gives an empty string, while a missing or NULL pid gives
                // NULL.
                val uid = if (hasUid) cursor.getString(cursor.getColumnIndexOrThrow("uid")) else ""
                val cardSerial = cursor.getString(cursor.getColumnIndexOrThrow("card_serial"))
                val organization = cursor.getString(cursor.getColumnIndexOrThrow("organization"))
                // thumbnail is NOT NULL in the new table, so a row whose old thumbnail is NULL
                // makes the insert throw.
                val thumbnail = cursor.getBlob(cursor.getColumnIndexOrThrow("thumbnail"))

                db.execSQL(
                    """
                    INSERT INTO $USERS_TABLE_NAME (username, first_name, last_name, pid, uid, card_serial, organization, thumbnail)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """, arrayOf(username, firstName, lastName, pid, uid, cardSerial, organization, thumbnail)
                )
            }
            cursor.close()
            oldUsersDb.close()
        }
        // The old files are deleted only once all of them were imported: a failure on the way
        // rolls the inserts back with onCreate's transaction, and the next open imports them again.
        oldEventsDbFile.delete()
        oldPoisDbFile.delete()
        oldUsersDbFile.delete()
    }

    /**
     * The body is empty, so calling this leaves an open database as it was.
     */
    fun closeDatabase() {
        // Nothing to close here
    }

}
