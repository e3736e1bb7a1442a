package galriro.net.ais_tna

import galriro.net.EncryptedPreferenceDataStore
import galriro.net.TnaAPIServerInterface
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.PoiDao
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import galriro.net.standin.TnaStandInServer
import java.io.File
import org.junit.After

/** Points the app at a server URL on this machine, as the settings would. */
fun useServer(url: String) {
    val app = TnaApplication.appContext
    TnaApplication.encryptedSharedPreferences.putString(app.getString(R.string.PREF_KEY_SERVER_URL), url)
    TnaAPIServerInterface.updateApiServiceWithNewUrl(url, app)
}

/** The stand-in TNA server with its data file, the app pointed at it. */
fun startStandInServer(): TnaStandInServer =
    TnaStandInServer(File("stubs/server/tna-data.json")).also { useServer(it.url) }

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
    @After
    fun dropSingletons() {
        TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).close()
        for (holder in listOf(TnaSQLiteOpenHelper::class.java, EventsDao::class.java, UserDao::class.java,
                PoiDao::class.java, AccessRightsDao::class.java)) {
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        EncryptedPreferenceDataStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
