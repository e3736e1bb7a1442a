/*
 * Checks that a granted card event with event photos on and camera type "1" saves a JPEG named
 * event_<id>.jpg in the files directory. The same photo must go to the server base64-encoded in
 * the event's event_photo field, not the no-camera-permission placeholder. ProcessCameraProvider
 * is configured with HostCamera before anything else runs, and the camera type is set after the
 * activity has started.
 */
package galriro.net.ais_tna

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.utility.Utils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostCamera.FrameImage::class])
class EventPhotoTest : AppTest() {
    @Test
    fun eventPhotoFromTheSetCameraIsSavedAndSentWithTheEvent() {
        ProcessCameraProvider.configureInstance(HostCamera.config())
        val app = TnaApplication.appContext
        val server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        storeFirmaUsers()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        setting(R.string.PREF_KEY_TAKE_EVENT_PHOTOS, true)
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        setting(R.string.PREF_KEY_CAMERA_TYPE, "1")
        main.tapAndWait(ANA_CARD)
        waitFor { server.events.any { it.get("uid").asString == "0987654321" } }
        server.close()
        // The one row with is_monitoring = 0 is the card event, and its id names the photo file.
        val id = TnaSQLiteOpenHelper.getInstance(app).readableDatabase.rawQuery("SELECT id FROM events WHERE is_monitoring = 0", null)
            .use { it.moveToFirst(); it.getLong(0) }
        val photo = File(app.filesDir, "event_$id.jpg")
        // A JPEG file always begins with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), photo.readBytes().take(2))
        val sent = server.events.first { it.get("uid").asString == "0987654321" }.get("event_photo").asString
        // The sent photo must equal the file's own encoding. The lambda rethrows any encoding
        // error so the test fails on it.
        assertEquals(Utils.getBase64EncodedPhoto(photo) { throw it }, sent)
        assertNotEquals(Utils.encodeImageToBase64(app, R.drawable.no_camera_permission), sent)
    }
}
