package galriro.net.utility

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.BatteryManager
import android.os.Build
import android.text.format.DateFormat
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.database

import galriro.net.DeviceType
import galriro.net.EntryType
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ais_tna.database.UserDao

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Utils {

    // Device type detected from Build.DEVICE
    val deviceType = when (Build.DEVICE) {
        DeviceType.TELPO.deviceType -> {
            DeviceType.TELPO
        }

        DeviceType.HF_X05.deviceType -> {
            DeviceType.HF_X05
        }

        else -> {
            DeviceType.GENERIC
        }
    }

    fun getBitmapFromString(userThumbnailsAsString: String?): Bitmap? {
        return if (userThumbnailsAsString == null) {
            null
        }  else {
            // Base64.decode throws on malformed input. decodeByteArray returns null when the bytes
            // are not an image.
            val decodedString = Base64.decode(userThumbnailsAsString, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        }
    }

    /**
     * Encodes an image from resources to a Base64 string.
     *
     * @param context The context used to access resources.
     * @param resourceId The resource ID of the image (e.g., R.drawable.my_image).
     * @return The Base64 encoded string of the image.
     * @throws Exception If the bitmap cannot be decoded or compressed.
     */
    @Throws(Exception::class)
    fun encodeImageToBase64(context: Context, resourceId: Int): String {
        // decodeResource returns null for non-bitmap resources, which is turned into an exception
        // here.
        val bitmap = BitmapFactory.decodeResource(context.resources, resourceId) ?: throw Exception("Bitmap is null")

        val baos = ByteArrayOutputStream()
        // JPEG at quality 100 drops any transparency in the source image.
        val isSuccessCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        if (isSuccessCompress) {
            // Base64.DEFAULT inserts line breaks, and decoders must accept them.
            // getBitmapFromString uses the same flag.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        } else throw Exception("Failed to compress bitmap")
    }

    fun getBase64EncodedPhoto(imageFile: File, onError: (Exception) -> Unit): String? {
        return try {
            // A missing file returns null without calling onError.
            if (!imageFile.exists()) return null

            // decodeFile returns null for an unreadable image, and the resulting exception reaches
            // onError.
            val bitmap = BitmapFactory.decodeFile(imageFile.path)
            ByteArrayOutputStream().use { baos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                // The bitmap is recycled after encoding, so it must not be used afterwards.
                bitmap.recycle()
                encodedImage
            }
        } catch (e: Exception) {
            onError(e)
            null
        }
    }

    // Rotates the bitmap by the given number of degrees
    private fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val mtx = Matrix()
        mtx.setRotate(degree.toFloat())
        // Returns a new bitmap built with filtering. A 90 or 270 degree rotation swaps width and
        // height.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    fun isAppInKioskMode(ctx: Context): Boolean {
        // Both LOCKED and PINNED states count as kiosk mode.
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return when(activityManager.lockTaskModeState) {
            ActivityManager.LOCK_TASK_MODE_LOCKED, ActivityManager.LOCK_TASK_MODE_PINNED -> true
            ActivityManager.LOCK_TASK_MODE_NONE -> false
            else -> false
        }
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            // Only Wi-Fi, cellular or Ethernet transport counts. Other transports report false.
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo?.isConnected ?: false
        }
    }

    // Logs to the Firebase Realtime Database, grouped by app version and device IP
    fun logSyncStatusStarted(string: String) {
        val database = Firebase.database
        // Realtime Database keys may not contain '.', so dots become underscores, for example
        // 10_0_0_5. The same applies to the version segment below.
        val deviceIP = getLocalIpAddress()?.replace(".", "_") ?: "No_IP"
        // push() creates a unique, time-ordered child key, so entries accumulate instead of
        // overwriting each other.
        val myRef = database.getReference("SyncLog/AppV${"3.50.alpha05".replace(".", "_")}").child("sync_$deviceIP").push()
        myRef.setValue("${getCurrentDateTime()} -> $string")
    }

    // Logs to the Firebase Realtime Database, grouped by app version and device IP
    fun logNumberOfReceivedUserRows(size: Int) {
        val database = Firebase.database
        val deviceIP = getLocalIpAddress()?.replace(".", "_") ?: "No_IP"
        val myRef = database.getReference("ReceivedUsers/AppV${"3.50.alpha05".replace(".", "_")}").child(deviceIP).push()
        myRef.setValue("${getCurrentDateTime()} $size rows received")
    }

    // Logs to the Firebase Realtime Database, grouped by app version and device IP
    fun logUserIsNull(uidHex: String) {
        val database = Firebase.database
        val deviceIP = getLocalIpAddress()?.replace(".", "_") ?: "No_IP"
        val myRef = database.getReference("userIsNull/AppV${"3.50.alpha05".replace(".", "_")}").child("null_$deviceIP").push()
        myRef.setValue("${getCurrentDateTime()} -> uidHex: $uidHex, usersNum: ${ UserDao.getInstance(
            TnaApplication.appContext).getUsersTableSize() }" )
    }

    // Logs to the Firebase Realtime Database, grouped by app version and device IP
    fun logGenericException(exception: Exception) {
        val database = Firebase.database
        val deviceIP = getLocalIpAddress()?.replace(".", "_") ?: "No_IP"
        val myRef = database.getReference("Exceptions/Exception_appV${"3.50.alpha05".replace(".", "_")}").child("exception_$deviceIP").push()

        val exceptionData = mapOf(
           "message" to exception.message,
           "stackTrace" to exception.stackTrace.joinToString("\n") { it.toString() },
           "cause" to exception.cause?.toString()
        )

        // The map is stored through its toString inside a single string value, not as structured
        // fields.
        myRef.setValue("${getCurrentDateTime()} -> Exception: ${exceptionData}" )
    }

    fun getLocalIpAddress(): String? {
        try {
            // Returns the first non-loopback address without ':', which means IPv4 only, in
            // interface enumeration order. Returns null when there is none or enumeration fails.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress && address != null) {
                        val ipAddress = address.hostAddress
                        if (ipAddress.indexOf(':') < 0) {
                            return ipAddress
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("appdebug->", "getLocalIpAddress: ERROR", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    fun getCurrentDateTime(): String {
        val currentTimeMillis = System.currentTimeMillis()
        // Minute precision in the device time zone, formatted as day.month.year hour:minute.
        return DateFormat.format("dd.MM.yyyy HH:mm", currentTimeMillis).toString()
    }

    fun enableImmersiveMode(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE          // Keeps layout stable
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // Layout ignores nav bar
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     // Layout ignores status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       // Hides navigation bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)           // Hides status bar

        // Reapplies the same flags whenever the status bar reappears, which is when the FULLSCREEN
        // bit is cleared.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
            }
        }
    }

    /**
     * An empty string returns true. Unicode letters and digits count, not just ASCII.
     */
    fun isAlphanumeric(input: String): Boolean {
        return input.all { it.isLetterOrDigit() }
    }

    fun isAppUpdated(context: Context): Boolean {
        // The stored value starts at -1, so the first run also counts as an update. Returns true
        // once per change of this number, then false until it changes again.
        val currentVersion = 50L
        val encryptedSharedPreferences = TnaApplication.encryptedSharedPreferences
        val lastVersion = encryptedSharedPreferences.getLong(context.getString(R.string.PREF_KEY_LAST_VERSION), -1)

        return if(lastVersion != currentVersion) {
            encryptedSharedPreferences.putLong(context.getString(R.string.PREF_KEY_LAST_VERSION), currentVersion)
            true
        } else false
    }

    fun ifNFCCardWriteSupported(tag: Tag): Boolean {
        // Check if NDEF is supported:
        val ndef = Ndef.get(tag)
        // The return inside this block leaves the whole function. Any tag that exposes Ndef is
        // never passed to the formatting branch below.
        ndef?.use {ndef->
            return try {
                // Connect to the tag
                ndef.connect()

                // Check if the tag is formatted and writable
                val isWritable = ndef.isWritable

                if (isWritable) {
                    Log.i("appdebug->NDEF", "NDEF write is supported on this tag.")
                    true
                } else {
                    Log.w("appdebug->NDEF", "NDEF is supported but the tag is read-only.")
                    false
                }
            } catch (e: IOException) {
                Log.e("appdebug->NDEF", "Error checking if NDEF is writable: ${e.message ?: ""}", e)
                false
            }
        }

        // Check if NDEF formatting is supported (if the card is not NDEF-formatted):
        val ndefFormatable = NdefFormatable.get(tag)
        ndefFormatable?.let {
            // Tag is not NDEF-formatted yet, but it can be formatted.
            // Here we can invoke a formatting method (which usually performs formatting and writing to the NFC tag).
            Log.i("appdebug->NDEF", "NDEF formatting is supported. The tag can be formatted to support writing.")

            // This formats the tag, writing an empty NDEF message to it, so the check has a side
            // effect. Errors are only logged, so writability is decided by fetching Ndef again
            // below.
            formatForNdefWriting(ndefFormatable)

            // After formatting, we can proceed with writing data directly.
            // However, if you want to check if the tag is writable after formatting, re-fetch the Ndef object.
            val ndef = Ndef.get(tag)
            return ndef?.use {
                ndef.isWritable
            } ?: false
        }

        Log.e("appdebug->NDEF", "Neither NDEF nor NDEF formatting is supported on this tag.")
        return false
    }

    fun formatForNdefWriting(ndefFormatable: NdefFormatable) {
        try {
            ndefFormatable.use {
                ndefFormatable.connect()
                // Create an empty NDEF message to format the tag
                val emptyRecord = NdefRecord(NdefRecord.TNF_EMPTY, byteArrayOf(), byteArrayOf(), byteArrayOf())
                val initialMessage = NdefMessage(arrayOf(emptyRecord))
                ndefFormatable.format(initialMessage)
                Log.i("appdebug->NDEF", "Tag formatted successfully!.")
            }
        } catch (e: IOException) {
            Log.w("appdebug->NDEF", "Error formatting tag: ${e.message ?: ""}", e)
        } catch (e: FormatException) {
            Log.w("appdebug->NDEF", "Format error while formatting tag: ${e.message ?: ""}", e)
        }
    }

    fun writeToNfcTag(tag: Tag, entryType: EntryType): Result<Unit> {
        val ndef = Ndef.get(tag) ?: run {
            Log.w("appdebug->NDEF", "NDEF is not supported by this NFC tag.")
            return Result.failure(Exception("NDEF is not supported by this NFC tag."))
        }
        try {
            ndef.use {ndef ->
                ndef.connect()
                // Create an NDEF message with your data
                val data = entryType.intValue.toByte()
                val dataBytes = byteArrayOf(data)
                // readFromNfcTag matches records by this exact type string, so both places must
                // change together.
                val mimeType = "application/vnd.galriro.net.ais_tna.entrytypedata"

                val ndefRecord = NdefRecord.createMime(mimeType, dataBytes)
                val ndefMessage = NdefMessage(arrayOf(ndefRecord))

                // Write the NDEF message to the tag
                if(ndef.maxSize >= ndefMessage.toByteArray().size) {
                    ndef.writeNdefMessage(ndefMessage)

                    Log.i("appdebug->NDEF", "Data written to NFC tag successfully.")
                    return Result.success(Unit)
                } else {
                    Log.w("appdebug->NDEF", "Data is too large for the NFC tag.")
                    return Result.failure(Exception("Data is too large for the NFC tag."))
                }
            }
        } catch (e: Exception) {
            Log.w("appdebug->NDEF", "Error writing to NFC tag: ${e.message ?: ""}", e)

            return Result.failure(e)
        }
    }

    fun readFromNfcTag(tag: Tag): Result<Int?> {
        val ndef = Ndef.get(tag) ?: run {
            Log.e("appdebug->NDEF", "NDEF is not supported by this NFC tag.")
            return Result.failure(Exception("NDEF is not supported by this NFC tag."))
        }
        // IOException and FormatException, from a malformed message, become a failure.
        return try {
            ndef.use { ndef ->
                // Connect to the NFC tag
                ndef.connect()

                // Get the NDEF message from the tag
                val ndefMessage = ndef.ndefMessage

                // Check if there is an NDEF message
                if (ndefMessage != null) {
                    // Loop through all records in the message
                    ndefMessage.records.forEach { ndefRecord ->
                        // Check if this record is MIME type
                        if (ndefRecord.tnf == NdefRecord.TNF_MIME_MEDIA &&
                            ndefRecord.type.contentEquals("application/vnd.galriro.net.ais_tna.entrytypedata".toByteArray())) {

                            // Read the byte value directly from the NFC tag's payload
                            val payload = ndefRecord.payload
                            if (payload.isNotEmpty()) {
                                val value = payload[0].toInt()
                                Log.i("appdebug->NDEF", "Read value from NFC tag: $value")
                                return Result.success(value)
                            }
                        }
                    }
                } else {
                    Log.i("appdebug->NDEF", "No NDEF message found on this NFC tag.")
                }
                // Return null if no records found or if no integer payload
                Result.success(null)
            }
        } catch (e: IOException) {
            Log.e("appdebug->NDEF", "Error reading from NFC tag: ${e.message ?: ""}")
            Result.failure(e)
        } catch (e: FormatException) {
            Log.e("appdebug->NDEF", "Malformed NDEF message on NFC tag: ${e.message ?: ""}")
            Result.failure(e)
        }
    }

    fun isDeviceOnBattery(context: Context): Boolean {
        // Check if the device is on battery (not charging)
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver returns the sticky battery intent without registering anything.
        val batteryStatus: Intent? = context.registerReceiver(null, intentFilter)

        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val chargePlug: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        // With no battery intent, both values stay -1. Since -1 != 0, the device counts as
        // charging and the function returns false.
        val isCharging: Boolean = chargePlug != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING

        // If the device is not charging (on battery), return true
        return !isCharging
    }

    /**
     * Display a generic Toast message.
     */
    fun showToast(context: Context, message: String) {
        // Posts to the main thread so callers on any thread can use it. Returns before the toast
        // is shown.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun isValidUrl(url: String): Boolean {
        val regexPattern = Regex(
            "^(http|https)://([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{1,5})?(/.*)?$|" +
                    "^(http|https)://[a-zA-Z0-9.-]+(?:\\.[a-zA-Z]{2,})(:[0-9]{1,5})?(/.*)?$"
        )
        // URL() then rejects strings the regex lets through but java.net.URL cannot parse.
        if (!regexPattern.matches(url)) return false
        return try {
            URL(url)
            true
        } catch (e: MalformedURLException) {
            false
        }
    }
}
