/*
 * Checks how the main screen drives door hardware and card readers under Robolectric: granted and
 * refused cards, the exit button, Wiegand and RS-485 readers, writing the entry type to an NDEF
 * card, and the LED, USB and barcode wrappers. Each test starts with a TnaStandInServer, a
 * logged-in session and stored users from startServer. It applies its settings before MainActivity
 * launches. It then presents a card or queues reader bytes through the CommonApi instance and
 * reads back GPIO, relay, LED, door and event state. NdefCard is the tag service behind a Tag, so
 * the app's NDEF reads and writes land in its message field.
 */
package galriro.net.ais_tna

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.hibory.BarcodeReader
import android.hibory.CommonApi
import android.hibory.DoorApi
import android.hibory.HFUsb
import android.hibory.LedApi
import android.media.ToneGenerator
import android.nfc.FormatException
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.os.Bundle
import com.common.apiutil.pos.CommonUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.AppMonitoringState
import galriro.net.DeviceType
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The host's part of an NFC card that holds an NDEF message: the tag service a real device's NFC stack gives. */
class NdefCard(val uid: ByteArray) : INfcTag.Stub() {
    /**
     * ndefRead returns this message and ndefWrite replaces it. It also fills the "ndefmsg" extra
     * each time tag() builds a Tag, so a Tag made after a write carries the written message.
     */
    var message: NdefMessage? = null
    /** What reading the message throws, as for a malformed one. */
    var readError: Exception? = null

    /**
     * Builds a Tag with NFC-A and NDEF technologies: an empty extras bundle for NFC-A and the NDEF
     * extras for NDEF, with this object as its tag service. Call it again after a write to get a
     * Tag whose cached message is current.
     */
    fun tag(): Tag = Tag(uid, intArrayOf(1 /* NFC_A */, 6 /* NDEF */), arrayOf(Bundle(), Bundle().apply {
        putParcelable("ndefmsg", message)
        putInt("ndefmaxlength", 128)
        putInt("ndefcardstate", Ndef.NDEF_MODE_READ_WRITE)
        putInt("ndeftype", Ndef.TYPE_2)
    }), 1, 0L, this).apply {
        // Robolectric's connect() only marks the technology object connected; a device's NFC stack
        // also marks the tag, which NDEF reads and writes check.
        setConnectedTechnology(6)
    }

    /**
     * Connection, presence and technology queries all answer as a present, connected NDEF tag.
     * Only the NDEF read and write paths carry state.
     */
    override fun connect(handle: Int, technology: Int) = 0
    override fun reconnect(handle: Int) = 0
    override fun getTechList(handle: Int) = intArrayOf(1, 6)
    override fun isNdef(handle: Int) = true
    override fun isPresent(handle: Int) = true
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult? = null
    /**
     * Throws readError when it is set, so a card can fail on read. Otherwise it returns the
     * current message, which is null on a fresh card.
     */
    override fun ndefRead(handle: Int) = readError?.let { throw it } ?: message
    /**
     * Keeps the written message so the test can read back what the app wrote, and returns 0.
     */
    override fun ndefWrite(handle: Int, msg: NdefMessage): Int { message = msg; return 0 }
    override fun ndefMakeReadOnly(handle: Int) = -1
    override fun ndefIsWritable(handle: Int) = true
    override fun formatNdef(handle: Int, key: ByteArray) = -1
    /**
     * Returns a fresh Tag built from the current message.
     */
    override fun rediscover(handle: Int): Tag = tag()
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
}

@RunWith(RobolectricTestRunner::class)
class DeviceTest : AppTest() {
    /**
     * Made in startServer and closed in stop, so each test gets its own server.
     */
    private lateinit var server: TnaStandInServer
    /**
     * The shared CommonApi instance. Tests queue reader input through it and read GPIO, USB and
     * serial-port state back from it.
     */
    private val api = CommonApi.getInstance()

    @Before
    fun startServer() {
        server = startStandInServer()
        // Every test here starts logged in to the same organisation. The session exists before
        // users are stored and before any activity launches.
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        storeFirmaUsers()
    }

    @After
    fun stop() {
        server.close()
        // Releases the exit button in case a test left it pressed, since DoorApi state outlives a
        // single test.
        DoorApi.setExitButton(0)
    }

    /**
     * Stores each key/value setting before launching, so MainActivity reads them at start. It then
     * waits for the first sync before handing back the controller.
     */
    private fun start(vararg settings: Pair<Int, Any>): ActivityController<MainActivity> {
        settings.forEach { (key, value) -> setting(key, value) }
        return launch(MainActivity::class.java).also { awaitImmediateSync() }
    }

    @Test
    fun grantedEventOpensTheDoorAndFlashesGreenOnHfX05() {
        // With a gate-open signal time of "2500", a granted card must open the door once for 2500
        // ms and light the green LED. After one second of main-looper time the LED is off again,
        // while the door signal is longer.
        val main = start(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME to "2500")
        val opened = DoorApi.getOpenCount()
        main.tapAndWait(ANA_CARD)
        assertEquals(opened + 1, DoorApi.getOpenCount())
        assertEquals(2500, DoorApi.getLastOpenMs())
        assertEquals(1, api.getGpioOut(LedApi.GPIO_LED_GREEN))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0, api.getGpioOut(LedApi.GPIO_LED_GREEN))
    }

    @Test
    fun grantedEventSwitchesTheRelayAndGreenLedOnTelpo() {
        // On the Telpo model the same grant switches the relay and a colour LED instead of the
        // GPIO LED. Both read 0 after three seconds of looper time, which is past the 2500 ms
        // signal.
        val main = start(R.string.PREF_KEY_DEVICE_MODEL to DeviceType.TELPO.deviceType, R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME to "2500")
        main.tapAndWait(ANA_CARD)
        assertEquals(1, CommonUtil.getRelayPower(20000015))
        assertEquals(255, CommonUtil.getColorLed(100201, 3))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(0, CommonUtil.getRelayPower(20000015))
        assertEquals(0, CommonUtil.getColorLed(100201, 3))
    }

    @Test
    fun refusedCardFlashesRedAndPlaysTheErrorTone() {
        val main = start()
        // Clears tones from earlier tests, so the count below covers only this refusal.
        ShadowToneGenerator.reset()
        // A tag with only NFC-A and a UID that matches no stored user, delivered as a
        // tech-discovered intent.
        val unknownCard = Tag.createMockTag(byteArrayOf(9, 9, 9, 9), intArrayOf(1), arrayOf(Bundle()), 0L)
        main.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, unknownCard))
        assertEquals(1, api.getGpioOut(LedApi.GPIO_LED_RED))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(0, api.getGpioOut(LedApi.GPIO_LED_RED))
        // A refusal plays the error tone three times.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_SUP_ERROR })
    }

    @Test
    fun exitButtonOpensTheDoor() {
        start()
        val opened = DoorApi.getOpenCount()
        Thread.sleep(1100) // the events table keeps one monitoring event a second
        // Pressing the button must open the door and put the EXIT_BUTTON_PRESSED flag in the
        // monitoring events. It is released at once so the later assertion and tests see it up.
        DoorApi.setExitButton(1)
        waitFor { DoorApi.getOpenCount() > opened }
        DoorApi.setExitButton(0)
        assertTrue(monitoringFlags().contains(AppMonitoringState.EXIT_BUTTON_PRESSED.flag))
    }

    /** How often a reader loop has reported a read without data. */
    private fun noDataReports() = FirebaseCrashlytics.getInstance().recordedExceptions.count {
        // Compares each Crashlytics recorded exception's message with the reader_no_data_received
        // string. The count is cumulative, so callers compare it with a count taken earlier.
        it.message == string(R.string.reader_no_data_received)
    }

    @Test
    fun wiegandReaderBytesAreACardReadInTheSetByteOrderAndAnIdleReaderStaysQuiet() {
        // Reader type "1" is the one that opens the Wiegand reader, as the reader-switching test
        // shows. Work mode "3" is set with it for external reads.
        val main = start(R.string.PREF_KEY_DEVICE_WORK_MODE to "3", R.string.PREF_KEY_EXTERNAL_READER_TYPE to "1")
        val reportsBefore = noDataReports() // the JVM's earlier tests closed their readers
        Thread.sleep(2000)
        // Two idle seconds must add no no-data report: a reader with nothing queued stays quiet.
        assertEquals(reportsBefore, noDataReports())
        api.queueWiegand(ANA_CARD)
        waitFor { cardEvents().isNotEmpty() }
        // The byte-order setting changes while the loop runs, and the next read must use it.
        // Reversing the bytes before queueing them and having the app reverse them again yields
        // the card's usual UID, 1234567890.
        setting(R.string.PREF_KEY_REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER, true)
        api.queueWiegand(MARKO_CARD.reversedArray())
        waitFor { cardEvents().size == 2 }
        // Both reads are stored with entry type "U", in read order.
        assertEquals(listOf("0987654321" to "U", "1234567890" to "U"), cardEvents().map { it.uid to it.entryType })
        Thread.sleep(300) // the loop waits in its next read
        // Reader type "0" must end the Wiegand loop. The test reaches the private wiegandReadJob
        // field by reflection and waits for that Job to complete.
        setting(R.string.PREF_KEY_EXTERNAL_READER_TYPE, "0")
        val readLoop = MainActivity::class.java.getDeclaredField("wiegandReadJob").apply { isAccessible = true }
        waitFor { (readLoop.get(main.get()) as Job).isCompleted }
    }

    @Test
    fun rs485ReaderBytesAreACardReadInTheSetByteOrder() {
        start(R.string.PREF_KEY_DEVICE_WORK_MODE to "3", R.string.PREF_KEY_EXTERNAL_READER_TYPE to "2")
        // Reader type "2" reads /dev/ttyS1, and bytes queued there become a card read just as
        // Wiegand bytes do.
        api.queueCom("/dev/ttyS1", ANA_CARD)
        waitFor { cardEvents().isNotEmpty() }
        setting(R.string.PREF_KEY_REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER, true)
        api.queueCom("/dev/ttyS1", MARKO_CARD.reversedArray())
        waitFor { cardEvents().size == 2 }
        assertEquals(listOf("0987654321" to "U", "1234567890" to "U"), cardEvents().map { it.uid to it.entryType })
    }

    @Test
    fun switchingTheReaderTypeClosesOneReaderAndOpensTheOther() {
        val main = start(R.string.PREF_KEY_EXTERNAL_READER_TYPE to "1")
        assertTrue(api.isWiegandOpen())
        // Changing the type while the activity runs must close the Wiegand reader and open the
        // serial port. Type "0" then closes the port too.
        setting(R.string.PREF_KEY_EXTERNAL_READER_TYPE, "2")
        assertTrue(api.isComOpen("/dev/ttyS1"))
        assertFalse(api.isWiegandOpen())
        setting(R.string.PREF_KEY_EXTERNAL_READER_TYPE, "0")
        assertFalse(api.isComOpen("/dev/ttyS1"))
        main.pause().stop().destroy()
    }

    @Test
    fun cardWriteModeTogglesTheEntryTypeStoredOnTheCard() {
        // In save-entry-type-to-card mode each tap writes a one-record NDEF message with one
        // payload byte. On the blank card the first tap writes 0 and stores event type "U". The
        // next tap writes 1 and stores "I".
        val main = start(R.string.PREF_KEY_SAVE_ENTRY_TYPE_TO_CARD_MODE to true)
        val card = NdefCard(ANA_CARD)
        main.tapTag(card.tag())
        waitFor { cardEvents().isNotEmpty() }
        assertEquals(0, card.message!!.records.single().payload.single().toInt())
        Thread.sleep(1000)
        // A new Tag from tag() carries the message the first tap wrote, so the app sees the
        // toggled state.
        main.tapTag(card.tag())
        waitFor { cardEvents().size == 2 }
        assertEquals(1, card.message!!.records.single().payload.single().toInt())
        assertEquals(listOf("U", "I"), cardEvents().map { it.entryType })
        // A card whose NDEF read throws FormatException must show the nfc_write_problem toast and
        // add no third event.
        val malformed = NdefCard(MARKO_CARD).apply { readError = FormatException("malformed") }
        main.tapTag(malformed.tag())
        assertEquals(string(R.string.nfc_write_problem), ShadowToast.getTextOfLatestToast())
        assertEquals(2, cardEvents().size)
    }

    @Test
    fun ledUsbAndBarcodeWrappersDriveTheDevice() {
        // The wrappers are called directly, with no activity, and each effect is read back from
        // CommonApi.
        LedApi().ledControl(LedApi.GPIO_LED_RED, LedApi.LED_ON)
        assertEquals(1, api.getGpioOut(LedApi.GPIO_LED_RED))
        // Opening and closing the USB host shows up as USB state 1 and then 0.
        val usb = HFUsb(TnaApplication.appContext as Context)
        usb.openUsbHost()
        assertEquals(1, api.getUsbState())
        usb.closeUsbHost()
        assertEquals(0, api.getUsbState())
        val scanned = mutableListOf<String>()
        val reader = BarcodeReader.getInstance()
        reader.setScannerListener { scanned.add(String(it)) }
        assertTrue(reader.BarcodeOpen())
        // Bytes queued on /dev/ttyMT0 reach the listener as one scan once BarcodeRead runs.
        api.queueCom("/dev/ttyMT0", "4006381333931".toByteArray())
        reader.BarcodeRead()
        waitFor { scanned.isNotEmpty() }
        assertEquals("4006381333931", scanned.single())
        // Reading also writes a command to the scanner port, and only its leading bytes are
        // checked.
        assertTrue(api.written("/dev/ttyMT0").startsWith("7E0008010002"))
        reader.BarcodeClose()
        // BarcodeClose must close the scanner port.
        assertFalse(api.isComOpen("/dev/ttyMT0"))
    }
}
