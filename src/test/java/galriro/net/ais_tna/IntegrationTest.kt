/*
 * Checks where card events go besides the TnaStandInServer: to a Lazarus endpoint once its URL is
 * set, by SMTP mail to GreenMail, and to Firebase and Crashlytics reports. It also checks a
 * WebSocket registration that retries until a server listens and stops retrying once stopped.
 * Every test runs with the server, session and stored users made in start, and stop closes the
 * server. startMailServer runs before the activity, so the mail settings exist when events are
 * made.
 */
package galriro.net.ais_tna

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.database
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import galriro.net.LazarusApiServerInterface
import galriro.net.MailManager
import galriro.net.WebSocketManager
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.LazarusStandInServer
import galriro.net.standin.TnaStandInServer
import galriro.net.standin.WebSocketStandInServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class IntegrationTest : AppTest() {
    private lateinit var server: TnaStandInServer

    @Before
    fun start() {
        server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        storeFirmaUsers()
    }

    @After
    fun stop() = server.close()

    private fun startMain(): ActivityController<MainActivity> =
        launch(MainActivity::class.java).also { awaitImmediateSync() }

    @Test
    fun eventsGoToLazarusOnlyWhenItsUrlIsSet() {
        val main = startMain()
        main.tapAndWait(ANA_CARD)
        waitFor { cardEvents().single().sent == 1 }
        // Before the Lazarus URL is set getApiService gives null, so the first event reaches only
        // the TnaStandInServer and is marked sent.
        assertEquals(null, LazarusApiServerInterface.getApiService(TnaApplication.appContext))
        LazarusStandInServer().use { lazarus ->
            setting(R.string.PREF_KEY_SERVER_LAZARUS_URL, lazarus.url)
            main.tapAndWait(MARKO_CARD)
            waitFor { lazarus.received.isNotEmpty() }
            val data = lazarus.received.single()
            assertEquals("1234567890", data.getAsJsonObject("event").get("uid").asString)
            assertEquals("Marko", data.getAsJsonObject("userData").get("firstName").asString)
        }
    }

    @Test
    fun webSocketRegistersTheDeviceAndConnectsAgainWhenTheServerComesUp() {
        // Takes a free port by opening and closing a socket on it, so the configured URL points
        // where nothing listens yet.
        val port = java.net.ServerSocket(0).use { it.localPort }
        setting(R.string.PREF_KEY_WEBSOCKET_SERVER_URL, "ws://127.0.0.1:$port/")
        setting(R.string.PREF_KEY_DEVICE_ID, "kiosk7")
        val main = startMain()
        Thread.sleep(500) // the first connect fails: nothing listens yet
        WebSocketStandInServer(port).use { ws ->
            waitFor(8000) { ws.messages.isNotEmpty() }
            // The registration message must carry the configured device id.
            assertTrue(ws.messages.single().contains("\"deviceId\": \"kiosk7\""))
            main.pause().stop().destroy()
        }
    }

    @Test
    fun aStoppedWebSocketDoesNotConnectAgainWhenItsOldSocketFails() {
        // A plain socket server accepts the manager's first connection, and stop runs while it is
        // open.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { server ->
            val manager = WebSocketManager("ws://127.0.0.1:${server.localPort}/", "kiosk7")
            manager.start()
            server.accept().use { manager.stop() } // the old socket's connection then drops
            server.soTimeout = 7000 // a reconnect would come after 5 s
            // No new connection may come within the 7 s timeout, so a stopped manager never
            // reconnects after its old socket fails.
            assertThrows(SocketTimeoutException::class.java) { server.accept() }
        }
    }

    /** GreenMail on 127.0.0.1, with mail on and the app's SMTP settings pointed at it. */
    private fun startMailServer() = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).apply {
        start()
        // Registers the app's mail account on GreenMail, so the app's SMTP login succeeds.
        setUser(MailManager.APP_MAIL_ADDRESS, MailManager.APP_MAIL_PASSWORD)
        setting(R.string.PREF_KEY_SETTINGS_MAIL_ACTIVE, true)
        setting(R.string.PREF_KEY_SETTINGS_MAIL_RECEIVER_VALUE, "kadrovska@firma.rs")
        setting(R.string.PREF_KEY_SETTINGS_MAIL_SMTP_HOST, "127.0.0.1")
        // Port 0 was requested, so smtp.port is whatever port GreenMail bound.
        setting(R.string.PREF_KEY_SETTINGS_MAIL_SMTP_PORT, smtp.port)
    }

    @Test
    fun eventsAreMailedToTheSetReceiver() {
        val smtp = startMailServer()
        try {
            startMain().tapAndWait(ANA_CARD)
            waitFor { smtp.receivedMessages.isNotEmpty() }
            val mail = smtp.receivedMessages.single()
            assertEquals("kadrovska@firma.rs", mail.allRecipients.single().toString())
            // The mail body names the user of the card.
            assertTrue(mail.content.toString().contains("Name: Ana Anić"))
        } finally {
            smtp.stop()
        }
    }

    @Test
    fun cardsPresentedBackToBackEachKeepTheirOwnEvent() {
        val smtp = startMailServer()
        try {
            LazarusStandInServer().use { lazarus ->
                setting(R.string.PREF_KEY_SERVER_LAZARUS_URL, lazarus.url)
                val main = startMain()
                // Both cards are tapped without waiting between them. Each event must keep its own
                // UID in the mail, the Lazarus post and the server event.
                main.tap(ANA_CARD)
                main.tap(MARKO_CARD)
                waitFor { smtp.receivedMessages.size == 2 && lazarus.received.size == 2 }
                val names = mapOf("0987654321" to "Ana Anić", "1234567890" to "Marko Marković")
                assertEquals(names.keys.toList(), cardEvents().map { it.uid }.sorted())
                waitFor { server.events.map { it.get("uid").asString }.containsAll(names.keys) }
                val uidOfEvent = lazarus.received.associate { post ->
                    val event = post.getAsJsonObject("event")
                    // In every Lazarus post the user's cardSerial must equal the event's UID, so
                    // user data is never paired with the other card's event.
                    assertEquals(event.get("uid"), post.getAsJsonObject("userData").get("cardSerial"))
                    event.get("id").asLong to event.get("uid").asString
                }
                assertEquals(2, uidOfEvent.size)
                for (mail in smtp.receivedMessages) {
                    // The subject holds "Event ID:<id> " and ends with "user:<name>". The id finds
                    // the UID through the Lazarus posts, and the UID finds the expected name, so a
                    // mail with mixed-up parts fails.
                    val id = Regex("Event ID:(\\d+) ").find(mail.subject)!!.groupValues[1].toLong()
                    assertTrue(mail.subject, mail.subject.endsWith("user:" + names[uidOfEvent[id]]))
                }
            }
        } finally {
            smtp.stop()
        }
    }

    @Test
    fun firebaseStandInsReceiveWhatTheAppReports() {
        val main = startMain()
        // The bytes 05 05 05 05 match no stored user.
        main.tap(byteArrayOf(5, 5, 5, 5))
        val database = Firebase.database
        assertTrue(database.children("nfcStatus/AppV3_50_alpha05").isNotEmpty())
        assertTrue(database.children("SyncLog/AppV3_50_alpha05").isNotEmpty())
        // userIsNull entries sit one level below their child keys, so flatMap gathers the
        // grandchildren before their values are searched for the hex UID.
        val unknown = database.children("userIsNull/AppV3_50_alpha05").flatMap { database.children(it) }
        assertTrue(unknown.any { (database.getValue(it) as String).contains("uidHex: 05050505") })
        // The unknown card is also recorded in Crashlytics with its hex UID.
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.any { it.message == "User not found for card UID: 05050505" })
    }
}
