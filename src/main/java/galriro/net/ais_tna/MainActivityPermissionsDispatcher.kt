@file:JvmName("MainActivityPermissionsDispatcher")

package galriro.net.ais_tna

import android.Manifest

import androidx.core.app.ActivityCompat

import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow

import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils

/**
 * Request codes identify which permission result is being handled, so each request must use a
 * distinct value.
 */
private const val REQUEST_STARTLOCATIONUPDATE = 0

private val PERMISSION_STARTLOCATIONUPDATE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Checks the permission without platform version check and starts the location update
 * if the permission is already granted.
 */
fun MainActivity.startLocationUpdateWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_STARTLOCATIONUPDATE)) {
        startLocationUpdate()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTLOCATIONUPDATE)) {
        // The pending request object lets the rationale UI resume or cancel the location
        // permission request.
        showRationaleForLocation(MainActivityStartLocationUpdatePermissionRequest(this))
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_STARTLOCATIONUPDATE, REQUEST_STARTLOCATIONUPDATE)
    }
}

/**
 * Handles the result for requesting the permissions ACCESS_FINE_LOCATION and CAMERA.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTLOCATIONUPDATE -> {
            // Received permission result for location permission.
            // Check if the only required permission has been granted
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // Location permission has been granted, start location update
                startLocationUpdate()
            } else {
                // Permission request was denied.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTLOCATIONUPDATE)) {
                    // Show denied with never ask again message
                    showNeverAskForLocation()
                } else {
                    // Show denied message
                    showDeniedForLocation()
                }
            }
        }
        // PENDING_TAKEPHOTO is cleared after any camera result, so a granted request runs at most
        // once.
        REQUEST_TAKEPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_TAKEPHOTO?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_TAKEPHOTO)) {
                    showNeverAskAgainForCamera()
                } else {
                    showDeniedForCamera()
                }
            }
            PENDING_TAKEPHOTO = null
        }
    }
}

private const val REQUEST_TAKEPHOTO = 1

private val PERMISSION_TAKEPHOTO = arrayOf(Manifest.permission.CAMERA)

/**
 * Holds the event and user across the permission dialog so takePhoto can run with them once
 * granted.
 */
private var PENDING_TAKEPHOTO: GrantableRequest? = null
/**
 * Checks the permission without platform version check and takes the photo
 * if the permission is already granted.
 */
fun MainActivity.takePhotoWithPermissionCheck(event: EventsRow, user: UsersRow?) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_TAKEPHOTO)) {
        takePhoto(event, user)
    } else {
        // A newer request replaces any earlier pending one.
        PENDING_TAKEPHOTO = MainActivityTakePhotoPermissionRequest(this, event, user)
        ActivityCompat.requestPermissions(this, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO)
    }
}

/** The location request that the rationale dialog resumes (proceed) or gives up (cancel). */
private class MainActivityStartLocationUpdatePermissionRequest(target: MainActivity) : PermissionRequest {
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONUPDATE, REQUEST_STARTLOCATIONUPDATE)
    }

    override fun cancel() {
        weakTarget.get()?.showDeniedForLocation()
    }
}

/** The pending camera request: grant takes the photo of the event it was made for. */
private class MainActivityTakePhotoPermissionRequest(
    target: MainActivity,
    private val event: EventsRow,
    private val user: UsersRow?
) : GrantableRequest {
    private val weakTarget = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO)
    }

    override fun cancel() {
        weakTarget.get()?.showDeniedForCamera()
    }

    override fun grant() {
        weakTarget.get()?.takePhoto(event, user)
    }
}
