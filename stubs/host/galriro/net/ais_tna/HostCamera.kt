package galriro.net.ais_tna

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.impl.CameraCaptureResult
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.Observable
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.UseCase
import androidx.camera.core.concurrent.CameraCoordinator
import com.google.common.util.concurrent.Futures
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/**
 * The host's camera: no camera runs under Robolectric, so CameraX is configured with this front
 * camera of 640x480. Each still capture request gets a frame posted to the request's ImageReader
 * surface (Robolectric's ImageReader then hands out an image) and a capture result with that
 * frame's timestamp; FrameImage gives the image one plane, the JPEG that the host camera made.
 */
object HostCamera {
    private val size = Size(640, 480)
    val jpeg: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class FrameImage : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation
        fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
    }

    private object Unanswered

    /** An interface that answers its members through answer; the rest run their default, do nothing or throw. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> host(type: Class<T>, answer: (String, Array<out Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            val a = args ?: emptyArray()
            val answered = when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === a[0]
                "toString" -> type.simpleName
                else -> answer(method.name, a)
            }
            when {
                answered !== Unanswered -> answered
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *a)
                method.returnType == Void.TYPE -> null
                else -> throw UnsupportedOperationException(type.simpleName + "." + method.name)
            }
        } as T

    private fun capture(configs: List<CaptureConfig>) = configs.forEach { config ->
        val surface = config.surfaces.single().surface.get()
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        val frameCount = ReflectionHelpers.getField<AtomicLong>(ReflectionHelpers.getField<Any>(surface, "this$0"), "imageCount").get()
        // The result's timestamp is the ImageReader's running image count, not a sensor time in
        // nanoseconds as Camera2 capture results carry.
        val result = host(CameraCaptureResult::class.java) { name, _ ->
            when (name) {
                "getTimestamp" -> frameCount
                "getTagBundle" -> config.tagBundle
                else -> Unanswered
            }
        }
        config.cameraCaptureCallbacks.forEach { it.onCaptureStarted(config.id); it.onCaptureCompleted(config.id, result) }
    }

    /** CameraX's no-op camera control, but for still captures. */
    private val control = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraControlInternal::class.java)) { _, method, args ->
        if (method.name == "submitStillCaptureRequests") Futures.immediateFuture(capture(args[0] as List<CaptureConfig>).let { listOf<Void?>(null) })
        else method.invoke(CameraControlInternal.DEFAULT_EMPTY_INSTANCE, *(args ?: emptyArray()))
    } as CameraControlInternal

    /**
     * getCameraCharacteristics gives null here, where Camera2's camera info gives the camera's
     * CameraCharacteristics.
     */
    private val info = host(CameraInfoInternal::class.java) { name, _ ->
        when (name) {
            "getCameraId" -> "0"
            "getLensFacing" -> CameraSelector.LENS_FACING_FRONT
            "getSensorRotationDegrees" -> 0
            "getCameraQuirks" -> Quirks(emptyList())
            "getSupportedResolutions" -> listOf(size)
            "getSupportedOutputFormats" -> setOf(ImageFormat.JPEG)
            "getSensorRect" -> Rect(0, 0, size.width, size.height)
            "getCameraCharacteristics" -> null
            else -> Unanswered
        }
    }

    private val camera = host(CameraInternal::class.java) { name, a ->
        when (name) {
            "getCameraControlInternal" -> control
            "getCameraInfoInternal" -> info
            "attachUseCases" -> (a[0] as Collection<UseCase>).forEach { it.onSessionStart(); it.onCameraControlReady() }
            else -> Unanswered
        }
    }

    private val factory = host(CameraFactory::class.java) { name, _ ->
        when (name) {
            "getCamera" -> camera
            "getAvailableCameraIds" -> setOf("0")
            "getCameraManager" -> null
            "getCameraPresenceSource" -> host(Observable::class.java) { _, _ -> Unanswered }
            "getCameraCoordinator" -> host(CameraCoordinator::class.java) { n, _ -> if (n == "getCameraOperatingMode") 0 else Unanswered }
            else -> Unanswered
        }
    }

    /**
     * Every use case gets a 640x480 stream whatever it asked for; CameraX's own surface manager
     * picks a size for each use case from the camera's supported combinations.
     */
    private val surfaces = host(CameraDeviceSurfaceManager::class.java) { name, a ->
        if (name != "getSuggestedStreamSpecs") Unanswered
        else SurfaceStreamSpecQueryResult((a[3] as Map<UseCaseConfig<*>, *>).keys.associateWith { StreamSpec.builder(size).build() }, emptyMap(), 30)
    }

    fun config(): CameraXConfig = CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
        .setCameraFactoryProvider { _, _, _, _, _, _ -> factory }
        .setDeviceSurfaceManagerProvider { _, _, _ -> surfaces }
        .build()
}
