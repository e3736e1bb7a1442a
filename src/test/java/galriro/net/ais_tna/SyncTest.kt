package galriro.net.ais_tna

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.hibory.DoorApi
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import galriro.net.AppMonitoringState
import galriro.net.TNANetworkConnectionException
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.ais_tna.database.PoiDao
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.networking.model.AccessRight
import galriro.net.standin.TnaStandInServer
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Produces the HH:mm:ss text that the daily window fields of an access right take in these tests.
 */
private val HH_MM_SS = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Counts rows through the helper's readable database. The name is pasted into the SQL text, so
 * only table names are passed in, and use closes the cursor after its single row is read.
 */
fun tableSize(table: String): Int =
    TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).readableDatabase
        .rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    /**
     * It is a getter, so every use reads the current application context.
     */
    private val app get() = TnaApplication.appContext

    @Test
    fun syncFillsUsersPoisAndAccessRights() {
        startStandInServer().use {
            LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
            // The one-off sync is requested and awaited before any count is read.
            app.setupImmediateSyncDataRequest()
            awaitImmediateSync()
            assertEquals(2, UserDao.getInstance(app).getUsersTableSize())
            assertEquals("Glavni ulaz", PoiDao.getInstance(app).getAllPois().single().poiName)
            assertEquals(2, tableSize("access_rights"))
            assertTrue(monitoringFlags().contains(AppMonitoringState.SYNC_SUCCESS.flag))
            // A user stored on its own keeps its photo as the sync stores it: the Base64 text's bytes.
            val photo = "/9j/4AAQSkZJRgABAQ=="
            UserDao.getInstance(app).updateUsers(UsersRow(username = "jovan", firstName = "Jovan", lastName = "Jović",
                cardSerial = "C9", organization = "Uprava", thumbnail = photo))
            val stored = UserDao.getInstance(app).getUserForUid("C9")!!.thumbnail
            // Both sides are decoded before the comparison, so the check is on the bytes and not
            // on how the Base64 text is laid out.
            assertArrayEquals(Base64.decode(photo, Base64.DEFAULT), Base64.decode(stored, Base64.DEFAULT))
        }
    }

    @Test
    fun failedSyncLeavesTheTablesAsTheyWere() {
        // Two users are stored before any sync, so the counts below can show that they survive the
        // later runs.
        storeFirmaUsers()
        startStandInServer().use {
            // The session uses an organization other than the one the other tests use.
            LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Nepoznata", "dev1", true, null)
            app.setupImmediateSyncDataRequest()
            awaitImmediateSync()
        }
        // Against the unreachable address the sync fails, yet the user count stays 2 and
        // SYNC_FAILED is flagged.
        useServer("http://127.0.0.1:9/")
        app.setupImmediateSyncDataRequest()
        awaitImmediateSync()
        assertEquals(2, UserDao.getInstance(app).getUsersTableSize())
        assertTrue(monitoringFlags().contains(AppMonitoringState.SYNC_FAILED.flag))
        // An access right without its days cannot be stored: that sync fails, as a failed fetch does.
        val data = File.createTempFile("tna-data", ".json").apply { deleteOnExit() }
        // The stock data file is read relative to the working directory and copied with only that
        // text cut out.
        data.writeText(File("stubs/server/tna-data.json").readText().replace("\"valid_days\": [], ", ""))
        TnaStandInServer(data).use {
            useServer(it.url)
            LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
            app.setupImmediateSyncDataRequest()
            awaitImmediateSync()
        }
        // last() takes the newest run under the access-rights unique work name, and that run must
        // have failed.
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("AccessRightsSyncOneTimeWork").get().last().state)
        // The failed store leaves no access rights behind.
        assertEquals(0, tableSize("access_rights"))
    }

    @Test
    fun periodicSyncRunsAtTheSetInterval() {
        // "60" with the MINUTES unit gives 60 × 60 000 = 3 600 000 ms for each periodic work
        // below.
        setting(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL, "60")
        app.setupPeriodicSyncDataWork(TimeUnit.MINUTES)
        for (name in listOf(TnaApplication.PERIODIC_SYNC_USERS_WORK_NAME, TnaApplication.PERIODIC_SYNC_POIS_WORK_NAME,
                TnaApplication.PERIODIC_SYNC_ACCESS_RIGHTS_WORK_NAME)) {
            // single() also checks that each unique name holds exactly one work.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
            assertEquals(TimeUnit.MINUTES.toMillis(60), work.periodicityInfo!!.repeatIntervalMillis)
        }
    }

    @Test
    fun accessRightsRules() {
        // Calendar numbers the days 1 to 7 from Sunday, and a right listing today's number is
        // granted below.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // Stores the right, asks whether card C1 may pass at the given reader type, and returns
        // "granted" or the refusal message. The reader type defaults to 1.
        fun check(right: AccessRight, readerType: Int = 1): String {
            AccessRightsDao.getInstance(app).insert(listOf(right), true)
            val (granted, message) = AccessRightsDao.getInstance(app).isAccessRightsGranted(UsersRow(cardSerial = "C1"), readerType)
            return if (granted) "granted" else message
        }
        // This right is for card C1, with empty period and daily fields, today as its only day and
        // zeros in the two numeric fields. Each check below changes one thing.
        val open = AccessRight("C1", "", "", "", "", listOf(today), 0, 0)
        assertEquals("granted", check(open))
        // The check always asks about C1, so this refusal shows that each insert here replaces the
        // rights stored before it.
        assertEquals("Kartica ne postoji u bazi", check(open.copy(card_serial = "C2")))
        assertEquals("Kartica je blacklistovana", check(open.copy(is_blacklisted = 1)))
        // With reader type 2 on the right, reader 1 is refused and reader 2 passes, while the open
        // right with 0 passed reader 1.
        assertEquals("Neodgovarajući čitač", check(open.copy(reader_type = 2)))
        assertEquals("granted", check(open.copy(reader_type = 2), readerType = 2))
        // A period that lies wholly in the past fails the general period check.
        assertEquals("Trenutni datum i vreme nije unutar opšteg perioda važenja",
            check(open.copy(start_datetime = "2020-01-01 00:00:00", end_datetime = "2020-12-31 23:59:59")))
        // today % 7 + 1 is the next day, wrapping 7 (Saturday) to 1 (Sunday), so only tomorrow is
        // valid.
        assertEquals("Trenutni dan nije unutar validnih dana", check(open.copy(valid_days = listOf(today % 7 + 1))))
        assertEquals("Trenutni deo dana nije unutar dnevnog perioda važenja",
            check(open.copy(daily_start_time = "25:00:00", daily_end_time = "25:30:00")))
        val now = LocalTime.now()
        // A window across midnight that holds the time now: from a minute ago, round to two minutes ago.
        assertEquals("granted", check(open.copy(daily_start_time = now.minusMinutes(1).format(HH_MM_SS),
            daily_end_time = now.minusMinutes(2).format(HH_MM_SS))))
    }

    @Test
    fun cardWithoutARightIsRefusedWithoutOpeningTheDoor() {
        startStandInServer().use {
            LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
            // The setting is written before the launch, so the taps below go through the
            // access-right check.
            setting(R.string.PREF_KEY_CHECK_ACCESS_RIGHTS, true)
            val main = launch(MainActivity::class.java)
            awaitImmediateSync()
            // The door counter is read first, and the checks below compare against it rather than
            // against a fixed number.
            val opened = DoorApi.getOpenCount()
            main.tapAndWait(ANA_CARD)
            assertTrue(ShadowToast.showedToast(string(R.string.msg_user_do_not_have_access_rights) + " Kartica je blacklistovana"))
            assertEquals(opened, DoorApi.getOpenCount())
            // A refused tap is still recorded, with status 2. The granted MARKO_CARD tap opens the
            // door once and is recorded with status 0.
            assertEquals(2, cardEvents().single().status)
            main.tapAndWait(MARKO_CARD)
            assertEquals(opened + 1, DoorApi.getOpenCount())
            assertEquals(0, cardEvents().last().status)
        }
    }

    @Test
    fun unsentEventsGoOutFromTheMenuBeforeTheNextEventAndWhenTheNetworkReturns() {
        // The first events are made while the server cannot be reached, so the row for ANA_CARD
        // stays unsent.
        useServer("http://127.0.0.1:9/")
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        storeFirmaUsers()
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        main.tapAndWait(ANA_CARD)
        Thread.sleep(300)
        assertEquals(0, cardEvents().single().sent)
        startStandInServer(asSetting = false).use { server ->
            main.get().sendUnsentEventsManually()
            waitFor { cardEvents().all { it.sent == 1 } }
            assertTrue(server.events.any { it.get("uid").asString == "0987654321" })
        }
        // With the unreachable address back in place, the next MARKO_CARD event stays unsent.
        reachServer("http://127.0.0.1:9/")
        main.tapAndWait(MARKO_CARD)
        startStandInServer(asSetting = false).use {
            Thread.sleep(1100) // the same card is taken again after a second
            // Recording this new event also sends the one left over, so all rows end up sent.
            main.tapAndWait(MARKO_CARD)
            waitFor { cardEvents().all { it.sent == 1 } }
        }
        reachServer("http://127.0.0.1:9/")
        Thread.sleep(1100)
        main.tapAndWait(MARKO_CARD)
        startStandInServer(asSetting = false).use {
            // The shadow lets the test switch the default network off and on, and the broadcast
            // reports each change to the app.
            val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            connectivity.setDefaultNetworkActive(false)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            ShadowLooper.idleMainLooper()
            // While offline the unsent row stays. Once the network is back, the app sends it
            // without another tap.
            assertEquals(1, cardEvents().count { it.sent == 0 })
            connectivity.setDefaultNetworkActive(true)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            waitFor { cardEvents().all { it.sent == 1 } }
        }
    }

    @Test
    fun monitoringEventsAreRecorded() {
        val server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        // Waits until ALL_OK has been recorded before the power and network records are made.
        waitFor { monitoringFlags().contains(AppMonitoringState.ALL_OK.flag) }
        // The events table keeps one monitoring event a second (its unique key), so they are spaced.
        for (record in listOf({ app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED)) },
                { app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)) },
                { main.get().onException(TNANetworkConnectionException("offline")) })) {
            Thread.sleep(1100)
            record()
            ShadowLooper.idleMainLooper()
        }
        // ALL_OK and SYNC_SUCCESS can be recorded at any point, so they are filtered out, and the
        // remaining flags must come in the order of the three records.
        assertEquals(
            listOf(AppMonitoringState.BATTERY_POWERED, AppMonitoringState.EXTERNAL_POWERED, AppMonitoringState.NETWORK_ERROR).map { it.flag },
            monitoringFlags().filter { it != AppMonitoringState.ALL_OK.flag && it != AppMonitoringState.SYNC_SUCCESS.flag }
        )
        Thread.sleep(1100)
        // The pauses keep the version-update record a second apart from the others, and two
        // seconds of looper time let it be written.
        launch(StartActivity::class.java)
        Thread.sleep(1100)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(monitoringFlags().contains(AppMonitoringState.APP_VERSION_UPDATED.flag))
        server.close()
    }

    @Test
    fun databaseIsCreatedAndAnOlderOneUpgraded() {
        // A freshly created database holds these four tables, sorted by name.
        assertEquals(listOf("access_rights", "events", "pois", "users"), tables(TnaSQLiteOpenHelper.getInstance(app).readableDatabase))
        TnaSQLiteOpenHelper.getInstance(app).close()
        // Clearing the private singleton makes the next getInstance build a new helper, which
        // opens the file from scratch.
        TnaSQLiteOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val file = app.getDatabasePath("d-logic_tna_db")
        file.delete()
        // Lays down the version 1 layout: events without the newer columns and access_rights
        // without reader_type, plus one event row.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, uid VARCHAR(32) NOT NULL, date_time VARCHAR(20) NOT NULL, " +
                "date VARCHAR(10) NOT NULL, time VARCHAR(10) NOT NULL, event_type VARCHAR(8) NOT NULL, entry_type VARCHAR(16) NOT NULL, " +
                "gpsx DECIMAL(8) NOT NULL, gpsy DECIMAL(8) NOT NULL, imei VARCHAR(32) NOT NULL, event_sent INTEGER NOT NULL DEFAULT 0, " +
                "organisation VARCHAR(32) NOT NULL DEFAULT '', address VARCHAR(200) NOT NULL DEFAULT '', poi_id INTEGER, work_mode VARCHAR(10) NOT NULL DEFAULT '')")
            db.execSQL("CREATE TABLE access_rights (id INTEGER PRIMARY KEY AUTOINCREMENT, card_serial TEXT NOT NULL, start_datetime TEXT NOT NULL, " +
                "end_datetime TEXT NOT NULL, daily_start_time TEXT NOT NULL, daily_end_time TEXT NOT NULL, valid_days TEXT NOT NULL, is_blacklisted INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("INSERT INTO events (uid, date_time, date, time, event_type, entry_type, gpsx, gpsy, imei) " +
                "VALUES ('C1', '2024-01-02 08:00:00', '2024-01-02', '08:00:00', '1', 'U', 0, 0, 'dev1')")
            db.version = 1
        }
        val db = TnaSQLiteOpenHelper.getInstance(app).readableDatabase
        // Opening the file upgrades it to version 5. The query below would fail if any of the new
        // event columns were missing.
        assertEquals(5, db.version)
        db.rawQuery("SELECT uid, user_entry_status, is_monitoring, monitoring_flags FROM events", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("C1", it.getString(0))
            // The old row is kept, and its new user_entry_status column is 0.
            assertEquals(0, it.getInt(1))
        }
        // The reader_type column now exists, and the table is still empty.
        db.rawQuery("SELECT reader_type FROM access_rights", null).use { assertFalse(it.moveToFirst()) }
    }

    @Test
    fun oldDatabaseFilesAreImportedOnceAllOfThemAre() {
        TnaSQLiteOpenHelper.getInstance(app).close()
        TnaSQLiteOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Only the older separate event and user files remain when the helper next opens.
        app.getDatabasePath("d-logic_tna_db").delete()
        val events = app.getDatabasePath("d-logic_events_db")
        SQLiteDatabase.openOrCreateDatabase(events, null).use { db ->
            db.execSQL("CREATE TABLE events (uid TEXT, date_time TEXT, date TEXT, time TEXT, event_type TEXT, entry_type TEXT, " +
                "gpsx REAL, gpsy REAL, imei TEXT, event_sent INTEGER, poi_id INTEGER)")
            db.execSQL("INSERT INTO events VALUES ('C1', '2024-01-02 08:00:00', '2024-01-02', '08:00:00', '1', 'U', 0, 0, 'dev1', 1, NULL)")
        }
        val users = app.getDatabasePath("d-logic_users_db")
        // Rebuilds the old users file each time, adding the extra columns and values at the end of
        // each list.
        fun oldUsers(columns: String, values: String) {
            users.delete()
            SQLiteDatabase.openOrCreateDatabase(users, null).use { db ->
                db.execSQL("CREATE TABLE users (username TEXT, first_name TEXT, last_name TEXT, pid INTEGER, card_serial TEXT$columns, thumbnail BLOB)")
                db.execSQL("INSERT INTO users VALUES ('ana', 'Ana', 'Anić', NULL, 'C1'$values, x'')")
            }
        }
        oldUsers("", "") // without the organization column the import fails
        // The failed import throws IllegalArgumentException and leaves the old events file in
        // place.
        assertThrows(IllegalArgumentException::class.java) { TnaSQLiteOpenHelper.getInstance(app).readableDatabase }
        assertTrue(events.exists())
        oldUsers(", organization TEXT", ", 'Uprava'")
        // With the organization column present the import succeeds, and the NULL poi_id and pid
        // are carried over as NULL.
        val db = TnaSQLiteOpenHelper.getInstance(app).readableDatabase
        db.rawQuery("SELECT uid, poi_id FROM events", null).use { assertTrue(it.moveToFirst()); assertTrue(it.isNull(1)) }
        db.rawQuery("SELECT pid FROM users", null).use { assertTrue(it.moveToFirst()); assertTrue(it.isNull(0)) }
        // After a successful import, both old files are deleted.
        assertFalse(events.exists() || users.exists())
    }

    /**
     * Lists the user tables sorted by name, leaving out SQLite's own tables and android_metadata.
     * The sequence ends when the cursor runs out of rows.
     */
    private fun tables(db: SQLiteDatabase): List<String> =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
