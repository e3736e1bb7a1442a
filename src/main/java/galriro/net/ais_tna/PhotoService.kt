/*
 * Captures one JPEG per event, running its callbacks on the main executor. takePhoto waits for the
 * process camera provider, binds it to the lifecycle owner with a new capture use case and shoots
 * into a file named after the event id. It then unbinds that use case and passes the saved Uri or
 * the error message to the CaptureListener, together with the event and user. setCameraType
 * changes only which camera the next bind selects.
 */
package galriro.net.ais_tna

import android.app.Activity
import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow
import java.io.File

/**
 * Takes the event photo with CameraX: camera type 0 is the back camera, 1 the front one. The JPEG
 * is saved as filesDir/event_<id>.jpg, then the CaptureListener hears completed or error; an
 * exception thrown while it handles the result goes to onError.
 */
class PhotoService(
    private val activity: Activity,
    private var cameraType: Int,
    private val lifecycleOwner: LifecycleOwner,
    private val captureListener: CaptureListener
) {
    fun setCameraType(cameraType: Int) {
        this.cameraType = cameraType
    }

    fun takePhoto(event: EventsRow, user: UsersRow?, onError: (Exception) -> Unit) {
        val mainExecutor = ContextCompat.getMainExecutor(activity)
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            val imageCapture = ImageCapture.Builder().build()
            val provider = try {
                providerFuture.get().also {
                    // Removes every use case bound to this provider before binding, so only this
                    // capture is bound.
                    it.unbindAll()
                    // cameraType is read when the provider becomes ready, so a setCameraType call
                    // made before then still applies. Any value other than 1, including 0, selects
                    // the back camera.
                    val selector = if (cameraType == 1) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    it.bindToLifecycle(lifecycleOwner, selector, imageCapture)
                }
            } catch (e: Exception) {
                report(onError) { captureListener.onCapturePhotoError(e.message ?: e.toString(), event, user) }
                // Without a bound camera there is nothing to shoot, so the listener returns after
                // reporting the error.
                return@addListener
            }
            // Another photo for the same event id is written to the same file name.
            val file = File(activity.filesDir, "event_${event.id}.jpg")
            imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        // Unbinding in both outcomes releases the camera after every shot.
                        provider.unbind(imageCapture)
                        // When savedUri is null, the Uri of the target file is used instead.
                        report(onError) { captureListener.onCapturePhotoCompleted(output.savedUri ?: Uri.fromFile(file), event, user) }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        provider.unbind(imageCapture)
                        report(onError) { captureListener.onCapturePhotoError(exception.message ?: exception.toString(), event, user) }
                    }
                })
        }, mainExecutor)
    }

    /**
     * An exception thrown by a listener call is handed to onError instead of escaping on the main
     * executor.
     */
    private fun report(onError: (Exception) -> Unit, call: () -> Unit) {
        try {
            call()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
