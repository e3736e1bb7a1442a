package galriro.net.ais_tna

import android.app.Activity
import galriro.net.EncryptedPreferenceDataStore
import galriro.net.LazarusApiServerInterface
import galriro.net.TnaAPIServerInterface
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.PoiDao
import galriro.net.ais_tna.database.UserDao
import galriro.net.networking.model.UserData
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import galriro.net.standin.TnaStandInServer
import androidx.work.WorkManager
import androidx.work.WorkQuery
import java.io.File
import org.robolectric.shadows.ShadowLooper
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Points the app at a server URL on this machine, as the settings would. */
fun useServer(url: String) {
    val app = TnaApplication.appContext
    // The setting is written first, then reachServer moves the API service to the same url, so the
    // stored setting and the live service agree.
    TnaApplication.encryptedSharedPreferences.putString(app.getString(R.string.PREF_KEY_SERVER_URL), url)
    reachServer(url)
}

/**
 * The stand-in TNA server with its data file, the app pointed at it: by its server URL setting, or
 * (asSetting false, while MainActivity runs and would log in again on a new URL) only its service.
 */
fun startStandInServer(asSetting: Boolean = true): TnaStandInServer =
    TnaStandInServer(File("stubs/server/tna-data.json")).also { if (asSetting) useServer(it.url) else reachServer(it.url) }

/** Sends the app's requests to url without a settings change, as when a server goes down or up. */
fun reachServer(url: String) = TnaAPIServerInterface.updateApiServiceWithNewUrl(url, TnaApplication.appContext)

/** The monitoring flags of the events table's rows, oldest first. */
fun monitoringFlags(): List<String> =
    TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).readableDatabase
        .rawQuery("SELECT monitoring_flags FROM events WHERE is_monitoring = 1 ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

fun string(id: Int): String = TnaApplication.appContext.getString(id)

/**
 * Robolectric makes a new Application and data folder for each test, but the app's singletons
 * (settings store, database helper, DAOs) live on in the JVM: they are dropped after each test, so
 * the next one starts on its own data.
 */
abstract class AppTest {
    // Every controller that launch built, including ones a test has already destroyed itself;
    // dropSingletons skips those.
    private val started = mutableListOf<ActivityController<out Activity>>()

    companion object {
        /** Before Robolectric makes the Application, whose settings store needs the keystore. */
        @BeforeClass @JvmStatic
        fun installHostKeyStore() = HostKeyStore.install()
    }

    /** Starts the activity; it is destroyed after the test, which stops its loops and readers. */
    fun <T : Activity> launch(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type).setup().also { started.add(it) }

    @After
    fun dropSingletons() {
        // Only activities that are still alive go through pause, stop and destroy. This runs
        // before the database and stores are closed and dropped, so nothing they started still
        // uses them.
        started.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        LazarusApiServerInterface.Companion.let {
            // The companion keeps its Retrofit service in a private field; clearing it stops the
            // next test from reusing a service built for this test's Application.
            it.javaClass.getDeclaredField("lazarusRetrofitApiService").apply { isAccessible = true }.set(it, null)
        }
        // The helper is closed before its instance field is cleared, so this test's open database
        // is released rather than left behind with no reference.
        TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).close()
        for (holder in listOf(TnaSQLiteOpenHelper::class.java, EventsDao::class.java, UserDao::class.java,
                PoiDao::class.java, AccessRightsDao::class.java)) {
            // Each of these classes keeps its singleton in a static field named instance. Setting
            // it to null keeps this test's helper and DAOs, bound to this test's context, from
            // reaching the next test.
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // The settings store is dropped last, the same way, through its INSTANCE field.
        EncryptedPreferenceDataStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}

/** One row of the events table: the columns the tests look at. */
data class EventRow(val uid: String, val entryType: String, val eventType: String, val sent: Int, val status: Int)

/** The events table without monitoring events, oldest first. */
fun cardEvents(): List<EventRow> =
    TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).readableDatabase.rawQuery(
        "SELECT uid, entry_type, event_type, event_sent, user_entry_status FROM events WHERE is_monitoring = 0 ORDER BY id", null
    ).use { c ->
        generateSequence { if (c.moveToNext()) EventRow(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4)) else null }.toList()
    }

/** The users of the stand-in server's organisation Firma, as the user sync stores them. */
fun storeFirmaUsers() {
    // UserDao is dropped after every test and each test gets a new data folder, so a test that
    // needs these users must store them itself.
    UserDao.getInstance(TnaApplication.appContext).updateUsers(listOf(
        UserData("ana@firma.rs", "Ana", "Anić", "1111", "9677CB2C", "0987654321", "Uprava", null),
        UserData("marko@firma.rs", "Marko", "Marković", "2222", "04A1B2C3", "1234567890", "Računovodstvo", null)
    ))
}

fun setting(id: Int, value: Any) {
    val key = string(id)
    // Booleans are stored as booleans; any other value goes in as its toString text, so
    // setting(id, 30) stores "30".
    when (value) {
        is Boolean -> TnaApplication.encryptedSharedPreferences.putBoolean(key, value)
        else -> TnaApplication.encryptedSharedPreferences.putString(key, value.toString())
    }
}

/** Waits until the immediate data sync that a logged-in start queues has ended. */
fun awaitImmediateSync() {
    // The three unique one-time works that the sync queues. A name with nothing queued adds no
    // WorkInfo, and when none is queued at all, any gives false and the wait ends at once.
    val query = WorkQuery.fromUniqueWorkNames("UsersSyncOneTimeWork", "PoisSyncOneTimeWork", "AccessRightsSyncOneTimeWork")
    val end = System.currentTimeMillis() + 10000
    // isFinished covers succeeded, failed and cancelled, so a failed sync also ends the wait.
    while (WorkManager.getInstance(TnaApplication.appContext).getWorkInfos(query).get().any { !it.state.isFinished }) {
        // Throws IllegalStateException once 10 s have passed with work still unfinished; the
        // deadline is checked only while some work runs.
        check(System.currentTimeMillis() < end) { "the sync did not end in 10 s" }
        // Idling the main looper runs what has been posted to the main thread. The 20 ms sleep
        // then gives the worker threads time, so the loop checks at most about 500 times in the 10
        // s.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
