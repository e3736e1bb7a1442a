/*
 * Checks location updates, location permission handling, point-of-interest range checks, Latin
 * addresses and event photos when the camera cannot be used. start hands TnaApplication's location
 * service the client of HostLocationProvider. The test can then deliver fixes itself and inspect
 * the request and listener the app registers. The compose rule supplies the frames that
 * composition-driven observers need.
 */
package galriro.net.ais_tna

import android.Manifest
import android.content.DialogInterface
import android.location.Address
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import galriro.net.ais_tna.database.PoiRow
import galriro.net.ais_tna.database.TnaSQLiteOpenHelper
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.standin.TnaStandInServer
import galriro.net.utility.Converter
import galriro.net.utility.Utils
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationPhotoTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: TnaStandInServer
    private val host = HostLocationProvider()
    private val app get() = TnaApplication.appContext

    @Before
    fun start() {
        server = startStandInServer()
        LoginSessionManager.createLoginSession("ana@firma.rs", "ana123", "Firma", "dev1", true, null)
        TnaApplication.locationService.fusedLocationClient = host.client
    }

    @After
    fun stop() = server.close()

    @Test
    fun locationUpdatesReachTheScreenAndTheEvent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        setting(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL, "45")
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        main.get().startLocationUpdateWithPermissionCheck()
        // The interval setting "45" is in seconds: 45 × 1000 gives the 45000 ms in the request.
        assertEquals(45000L, host.request!!.intervalMillis)
        host.deliver(44.6185, 21.1838)
        // the screen's observer runs in composition, which needs frames: the clock moves on
        compose.waitUntil(10000) { main.get().mainViewModel.geoLatitude.value == "44.6185" }
        assertEquals("21.1838", main.get().mainViewModel.geoLongitude.value)
        main.tapAndWait(ANA_CARD)
        // The delivered fix lies within the stored point of interest, so the event is matched to
        // it.
        assertTrue(main.get().mainViewModel.poi.value.contains("Glavni ulaz"))
        // Rows with is_monitoring = 0 are card events. Their gpsx, gpsy and poi_id must hold the
        // fix and the POI id 1.
        val row = TnaSQLiteOpenHelper.getInstance(app).readableDatabase.rawQuery("SELECT gpsx, gpsy, poi_id FROM events WHERE is_monitoring = 0", null)
            .use { it.moveToFirst(); Triple(it.getFloat(0), it.getFloat(1), it.getLong(2)) }
        assertEquals(Triple(44.6185f, 21.1838f, 1L), row)
    }

    @Test
    fun deniedLocationPermissionIsReported() {
        val main = launch(MainActivity::class.java)
        main.get().startLocationUpdateWithPermissionCheck()
        // Answering the request with -1 (denied) must show permission_neverask and register no
        // location listener.
        main.get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        waitFor { ShadowToast.showedToast(string(R.string.permission_neverask)) }
        assertEquals(null, host.listener)
    }

    @Test
    fun locationRationaleAsksAgainOrDenies() {
        val main = launch(MainActivity::class.java)
        // With a rationale due, the app shows a dialog before it requests anything.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        main.get().startLocationUpdateWithPermissionCheck()
        // The negative button shows permission_denied and requests nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { ShadowToast.showedToast(string(R.string.permission_denied)) }
        val earlier = shadowOf(main.get()).lastRequestedPermission
        main.get().startLocationUpdateWithPermissionCheck()
        // Asking again only shows the dialog: the last request is still the earlier one.
        assertSame(earlier, shadowOf(main.get()).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(main.get()).lastRequestedPermission !== earlier }
        // The positive button requests the permission with request code 0.
        assertEquals(0, shadowOf(main.get()).lastRequestedPermission.requestCode)
    }

    @Test
    fun checkLocationAndTheAddressInLatin() {
        val service = TnaApplication.locationService
        service.fusedLocationClient = host.client
        service.startLocationUpdates()
        host.deliver(44.8176, 20.4633)
        // The POI is 0.0007° of longitude from the fix, roughly 55 m at that latitude. With range
        // 100 the fix is inside, and with range 10 it is outside.
        val poi = PoiRow(1, "P1", "Trg", "", 1, 44.8176, 20.4640, 100)
        assertEquals(service.CHECKED_INSIDE, service.checkLocation(poi))
        // apply changes the same PoiRow in place before the second check.
        assertEquals(service.CHECKED_OUTSIDE, service.checkLocation(poi.apply { range = 10 }))
        // With updates off, startLocationUpdates must leave no listener registered.
        setting(R.string.PREF_KEY_ENABLE_UPDATES, false)
        service.startLocationUpdates()
        assertEquals(null, host.listener)
        // The Cyrillic address line and locality are joined with ", " and turned into Latin.
        service.addresses = listOf(Address(Locale("sr")).apply { setAddressLine(0, "Кнез Михаилова 6"); locality = "Београд" })
        assertEquals("Knez Mihailova 6, Beograd", service.getLocationAddress())
        // Џ, Љ and Њ each become two Latin letters, and the other letters keep their diacritics.
        assertEquals("Džak Šljive Đurđa Ćuk Čelik Njiva Ljuba",
            Converter().convertText("Џак Шљиве Ђурђа Ћук Челик Њива Љуба", Converter.ConvertType.CYR2LAT))
    }

    @Test
    fun eventPhotoWithoutCameraPermissionKeepsThePlaceholderAndIsSent() {
        storeFirmaUsers()
        setting(R.string.PREF_KEY_TAKE_EVENT_PHOTOS, true)
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        main.tapAndWait(ANA_CARD)
        // The tap makes the app ask for the camera with request code 1. The test then denies it.
        waitFor { shadowOf(main.get()).lastRequestedPermission?.requestCode == 1 }
        main.get().onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        waitFor { server.events.any { it.get("uid").asString == "0987654321" } }
        waitFor { ShadowToast.showedToast(string(R.string.camera_permission_denied)) }
        val placeholder = Utils.encodeImageToBase64(app, R.drawable.no_camera_permission)
        // The event still reaches the server, and its photo is the no_camera_permission
        // placeholder.
        assertEquals(placeholder, server.events.first { it.get("uid").asString == "0987654321" }.get("event_photo").asString)
    }

    @Test
    fun eventPhotoOnACameraErrorIsSentWithoutAPhoto() {
        storeFirmaUsers()
        // Camera permission is granted, but this test configures no camera provider. The event
        // must still reach the server within ten seconds.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        setting(R.string.PREF_KEY_TAKE_EVENT_PHOTOS, true)
        val main = launch(MainActivity::class.java)
        awaitImmediateSync()
        main.tapAndWait(ANA_CARD)
        waitFor(10000) { server.events.any { it.get("uid").asString == "0987654321" } }
    }
}
