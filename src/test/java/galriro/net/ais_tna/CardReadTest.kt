/*
 * Robolectric tests of card reads in MainActivity against a TnaStandInServer. The helpers at the
 * top deliver an NFC tag as a new intent and poll the event table while idling the main looper,
 * since events are stored and sent from other threads. Each test logs in, stores the users,
 * launches the activity and waits for the first sync.
 */
package galriro.net.ais_tna

import android.content.Intent
import android.hibory.CommonApi
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import galriro.net.MainViewInOutState
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import java.util.Date
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

val ANA_CARD = byteArrayOf(0x96.toByte(), 0x77, 0xCB.toByte(), 0x2C)
val MARKO_CARD = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())

/** Presents an NFC card with this UID to the activity, as the system's foreground dispatch does. */
fun ActivityController<MainActivity>.tap(uid: ByteArray) =
    tapTag(Tag.createMockTag(uid, intArrayOf(1 /* TagTechnology.NFC_A */), arrayOf(Bundle()), 0L))

/**
 * newIntent delivers the intent as it would to a running activity, and idling runs what the
 * activity posts to the main thread. Work on other threads may still be pending afterwards.
 */
fun ActivityController<MainActivity>.tapTag(tag: Tag) {
    newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    ShadowLooper.idleMainLooper()
}

/** Presents the card and waits until its event is stored (the activity keeps one event at a time). */
fun ActivityController<MainActivity>.tapAndWait(uid: ByteArray) {
    // Counting first lets the wait tell a new event apart from the ones already stored.
    val before = cardEvents().size
    tap(uid)
    waitFor { cardEvents().size > before }
}

/** Waits (main looper and IO threads) until the condition holds. */
fun waitFor(millis: Long = 10000, condition: () -> Boolean) {
    // The deadline uses wall time, so with the default a condition that never holds fails after 10
    // s with the message below.
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $millis ms" }
        // Each pass runs the main-thread tasks that other threads posted, then sleeps 20 ms to let
        // those threads progress.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class CardReadTest : AppTest() {
    private lateinit var server: TnaStandInServer
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun start() {
        server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        storeFirmaUsers()
        main = launch(MainActivity::class.java)
        awaitImmediateSync()
    }

    /**
     * The server is closed after every test, before the next one starts its own.
     */
    @After
    fun stop() = server.close()

    @Test
    fun knownCardRecordsAnEventShowsTheUserAndSendsIt() {
        main.tap(ANA_CARD)
        val model = main.get().mainViewModel
        assertEquals(MainViewInOutState.In, model.mainViewInOutState.value)
        assertEquals("Ana Anić", model.name.value)
        assertEquals("Uprava", model.department.value)
        assertEquals(1, CommonApi.getInstance().getGpioOut(77))
        // The sent flag is set off the main thread, so it is polled.
        waitFor { cardEvents().firstOrNull()?.sent == 1 }
        assertEquals(EventRow("0987654321", "U", "1", 1, 0), cardEvents().single())
        assertTrue(server.events.any { it.get("uid").asString == "0987654321" })
        // Advancing the main looper clock by 4 s runs the delayed reset that clears the shown
        // name.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("", model.name.value)
    }

    @Test
    fun theSameCardAgainAtOnceIsIgnored() {
        main.tapAndWait(ANA_CARD)
        main.tap(ANA_CARD)
        assertTrue(ShadowToast.showedToast(string(R.string.msg_check_waiting)))
        waitFor { cardEvents().isNotEmpty() }
        assertEquals(1, cardEvents().size)
    }

    @Test
    fun unknownCardRecordsUserNotFound() {
        main.tap(byteArrayOf(1, 2, 3, 4))
        assertTrue(ShadowToast.showedToast(string(R.string.msg_user_not_exists)))
        waitFor { cardEvents().isNotEmpty() }
        // copy(sent = 0) keeps the sent flag out of the comparison, whether or not the upload has
        // finished. "01020304" is the card's four bytes as two-digit hex.
        assertEquals(EventRow("01020304", "U", "1", 0, 1), cardEvents().single().copy(sent = 0))
    }

    @Test
    fun entryTypeFollowsTheWorkMode() {
        setting(R.string.PREF_KEY_DEVICE_WORK_MODE, "1")
        main.tapAndWait(ANA_CARD)
        setting(R.string.PREF_KEY_DEVICE_WORK_MODE, "2")
        main.tapAndWait(MARKO_CARD)
        setting(R.string.PREF_KEY_DEVICE_WORK_MODE, "3")
        Thread.sleep(1000) // one event a card and second
        main.tapAndWait(ANA_CARD)
        // Mode "1" gives "U" and mode "2" gives "I"; under mode "3", Ana, whose last event is "U",
        // gets "I".
        assertEquals(listOf("U", "I", "I"), cardEvents().map { it.entryType })
    }

    @Test
    fun inOutModeTogglesAndTheFirstEventOfTheDayRestarts() {
        main.tapAndWait(ANA_CARD)
        main.tapAndWait(MARKO_CARD)
        Thread.sleep(1000) // one event a card and second
        main.tapAndWait(ANA_CARD)
        // With default settings each card alternates: Ana gets "U", Marko "U", then Ana "I".
        assertEquals(listOf("U", "U", "I"), cardEvents().map { it.entryType })
        // Marko checked in yesterday: without the restart he would check out now.
        val yesterday = EventsRow(uid = "1234567890", eventType = "1", entryType = "U", iMEI = "dev1", organisation = "Firma")
        // The event is dated 24 hours before now.
        yesterday.setDateTimeObject(Date(System.currentTimeMillis() - 24 * 3600 * 1000L))
        // Deleting the uid's earlier rows leaves yesterday's check-in as Marko's only event.
        TnaSQLiteOpenHelper.getInstance(TnaApplication.appContext).writableDatabase.execSQL("DELETE FROM events WHERE uid = '1234567890'")
        EventsDao.getInstance(TnaApplication.appContext).insert(yesterday)
        setting(R.string.PREF_KEY_RESTART_EVENT_TYPE, true)
        setting(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY, "U")
        // With the restart on, Marko's first event of the day is "U", although his last one was
        // "U".
        main.tapAndWait(MARKO_CARD)
        assertEquals("U", cardEvents().last().entryType)
    }

    @Test
    fun noEventWithoutASessionOrInManualMode() {
        LoginSessionManager.logoutUser()
        main.tap(ANA_CARD)
        assertTrue(ShadowToast.showedToast(string(R.string.user_not_logged_in)))
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        // Manual check-in mode is switched on after logging back in, so the second tap is refused
        // for that reason alone.
        setting(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT, true)
        main.tap(MARKO_CARD)
        // The pause gives any background write time to finish before the list is checked empty for
        // both taps.
        Thread.sleep(300)
        assertEquals(emptyList<EventRow>(), cardEvents())
    }
}
