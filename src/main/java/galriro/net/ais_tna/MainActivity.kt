package galriro.net.ais_tna

import android.app.PendingIntent
import android.content.SharedPreferences
import android.hibory.CommonApi
import android.hibory.DoorApi
import android.hibory.LedApi
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.common.apiutil.pos.CommonUtil
import com.google.firebase.analytics.FirebaseAnalytics
import galriro.net.ApiConfig
import galriro.net.DeviceWorkMode
import galriro.net.LazarusApiServerInterface
import galriro.net.MainViewModel
import galriro.net.PowerStatusReceiver
import galriro.net.TnaAPIServerInterface
import galriro.net.WebSocketManager
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.login_and_register.UserLoginRegistrationService
import galriro.net.sounds.SoundHandler
import galriro.net.utility.Utils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    /**
     * In milliseconds, so the same card read twice within one second can be told apart from a new
     * reading.
     */
    private val MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS = 1000L
    private var previousUID:ByteArray = byteArrayOf()
    private lateinit var photoService: PhotoService
    /**
     * SharedPreferences holds change listeners only weakly, so this field is what keeps the
     * listener alive while the activity exists. Every key is matched by getString at change time,
     * so a key with no branch is ignored.
     */
    private var preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            getString(R.string.PREF_KEY_ENABLE_UPDATES), getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL) -> {
                // Both keys restart location updates only while updates are enabled. Turning them
                // off takes no action here.
                if (sharedPreferences.getBoolean(getString(R.string.PREF_KEY_ENABLE_UPDATES), true)) {
                    checkLocationEnabledAndStartLocationUpdate()
                }
            }
            // Changing this preference needs no action here.
            getString(R.string.PREF_KEY_TAKE_EVENT_PHOTOS) -> {}
            getString(R.string.PREF_KEY_CAMERA_TYPE) -> {
                // A missing or non-numeric camera type falls back to 0.
                photoService.setCameraType(sharedPreferences.getString(key, "0")?.toIntOrNull() ?: 0)
            }
            getString(R.string.PREF_KEY_DISPLAY_USERNAME) -> {
                mainViewModel.setDisplayUserName(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_DISPLAY_ORGANIZATION_UNIT) -> {
                mainViewModel.setDisplayOrganizationUnit(sharedPreferences.getBoolean(key, true))
            }
            getString(R.string.PREF_KEY_DISPLAY_COORDS) -> {
                mainViewModel.setDisplayCoordinates(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT) -> {
                mainViewModel.setManualLogin(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_DEVICE_WORK_MODE) -> {
                // A missing value falls back to in/out mode. The sync work is set up again after
                // the mode changes.
                val workMode = sharedPreferences.getString(key, DeviceWorkMode.WORK_MODE_IN_OUT.stringValue)
                    ?: DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
                mainViewModel.setDeviceWorkMode(DeviceWorkMode.fromString(workMode))
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
            }
            getString(R.string.PREF_KEY_PIN_CHECK_IN_OUT) -> {
                mainViewModel.setCheckInWithPin(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_DATA_SYNC_TIME_INTERVAL) -> {
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
            }
            getString(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL) -> {
                mainViewModel.stopPeriodicDeviceReportJob()
                // Stop before start so only one report job runs. The lambda reads wasDisconnected
                // each time it is called, not once when the job starts.
                mainViewModel.startPeriodicDeviceReportJob { !wasDisconnected }
            }
            getString(R.string.PREF_KEY_USERNAME),
            getString(R.string.PREF_KEY_PASSWORD),
            getString(R.string.PREF_KEY_ORGANIZATION),
            getString(R.string.PREF_KEY_DEVICE_ID) -> {
                // Log out first: tryToLoginUserWithSavedCredentials returns at once while a
                // session is active, so the new credentials would otherwise never be used.
                LoginSessionManager.logoutUser()
                tryToLoginUserWithSavedCredentials()
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
                // Only a device id change restarts the web socket. Username, password and
                // organization changes keep the current connection.
                if (key == getString(R.string.PREF_KEY_DEVICE_ID)) {
                    val webSocketServerURL = TnaApplication.encryptedSharedPreferences
                        .getString(getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL), "") ?: ""
                    // fall back to the hardware device id when no id is configured
                    val deviceId = sharedPreferences.getString(key, "")?.takeIf { it.isNotEmpty() }
                        ?: IbfmFactory(applicationContext).getDeviceID()
                    websocketManager.restartWithNewData(webSocketServerURL, deviceId)
                }
            }
            getString(R.string.PREF_KEY_USER_MODE_IN_OUT) -> {
                mainViewModel.setUserModeInOut(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_SCREEN_SAVER_TIME) -> {
                // A non-numeric value becomes 0 and turns the screen saver off. For example, "15"
                // cancels the timer, while "30" restarts the idle timer.
                SCREEN_SAVER_TIME_IN_SECONDS = sharedPreferences.getString(key, "0")?.toLongOrNull() ?: 0L
                // values below 20 seconds turn the screen saver off
                if (SCREEN_SAVER_TIME_IN_SECONDS < 20L) {
                    screenSaverTimer?.cancel()
                    val message = getString(R.string.screen_saver_is_deactivated)
                    showToast(this, message, this.lifecycleScope)
                } else {
                    restartIdleTimer()
                }
            }
            getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE) -> {
                // "0" closes both readers, "1" uses only Wiegand and "2" uses only RS485. Any
                // other value leaves both ports as they were.
                when (sharedPreferences.getString(key, "0")) {
                    "0" -> {
                        wiegandClose()
                        close485()
                    }
                    "1" -> {
                        wiegandOpen()
                        close485()
                    }
                    "2" -> {
                        open485()
                        wiegandClose()
                    }
                }
            }
            getString(R.string.PREF_KEY_REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER) -> {
                mainViewModel.setReverseByteOrder(sharedPreferences.getBoolean(key, false))
            }
            // The revert in the failure callback below writes this same key again, which calls
            // this listener a second time. The flag makes that second call return without
            // validating the default URL.
            getString(R.string.PREF_KEY_SERVER_URL) -> {
                // the change was made by reverting an invalid URL
                if (isRevertingUrl) {
                    isRevertingUrl = false
                    return@OnSharedPreferenceChangeListener
                }
                val newServerURL = sharedPreferences.getString(
                    context.getString(R.string.PREF_KEY_SERVER_URL),
                    ApiConfig.TNA_API_DEFAULT_SERVER_URL
                ) ?: ApiConfig.TNA_API_DEFAULT_SERVER_URL
                Log.d("appdebug->", "Server URL changed to $newServerURL")
                TnaAPIServerInterface.validateAndSetApiUrl(newServerURL, this,
                    { Log.d("appdebug->", "Server URL set to $newServerURL") },
                    {
                        // The flag must be set before the write so the change it causes is
                        // skipped. It is shared with the Lazarus URL branch.
                        isRevertingUrl = true
                        sharedPreferences.edit()
                            .putString(getString(R.string.PREF_KEY_SERVER_URL), ApiConfig.TNA_API_DEFAULT_SERVER_URL)
                            .apply()
                    })
            }
            // Same revert guard as the server URL branch. A failed URL is replaced by an empty
            // string rather than a default.
            getString(R.string.PREF_KEY_SERVER_LAZARUS_URL) -> {
                // the change was made by reverting an invalid URL
                if (isRevertingUrl) {
                    isRevertingUrl = false
                    return@OnSharedPreferenceChangeListener
                }
                val newLazarusServerURL = sharedPreferences.getString(
                    context.getString(R.string.PREF_KEY_SERVER_LAZARUS_URL), ""
                ) ?: ""
                LazarusApiServerInterface.updateApiServiceWithNewUrl(newLazarusServerURL,
                    { Log.d("appdebug->", "Lazarus server URL set to $newLazarusServerURL") },
                    {
                        isRevertingUrl = true
                        sharedPreferences.edit().putString(key, "").apply()
                    })
            }
            getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL) -> {
                val newWebSocketServerURL = sharedPreferences.getString(
                    context.getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL), ""
                ) ?: ""
                // fall back to the hardware device id when no id is configured
                val deviceId = TnaApplication.encryptedSharedPreferences
                    .getString(getString(R.string.PREF_KEY_DEVICE_ID), "")?.takeIf { it.isNotEmpty() }
                    ?: IbfmFactory(applicationContext).getDeviceID()
                websocketManager.restartWithNewData(newWebSocketServerURL, deviceId)
            }
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val commonApi: CommonApi = CommonApi.getInstance()

    internal var ledAPI = LedApi()
    private var doorApi = DoorApi()
    private var soundEffect: SoundHandler? = null
    internal lateinit var context: MainActivity
    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    internal lateinit var mainViewModel: MainViewModel
    lateinit var websocketManager: WebSocketManager
    internal var snackbarHostState: SnackbarHostState? = null
    var mCommonUtilTelpo: CommonUtil? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null
    internal var isRevertingUrl = false
    var soundEffectExitEnter = 0
    private var nfcStatusRunnable: Runnable? = null
    private var imeiFactory: IbfmFactory? = null

    private var RS485ReadJob: Job? = null
    private var wiegandReadJob: Job? = null
    private var currentSnackbarJob: Job? = null
    private var jobClearEventData: Job? = null
    private var SCREEN_SAVER_TIME_IN_SECONDS = 0L
    private var _startMillis = 0L
    private var bInOut: Byte = 0
    private var cameraPermissionInProgress = false
    private var event: EventsRow? = null
    private var user: UsersRow? = null
    private var isRS485Open = false
    private var isWiegandOpen = false
    private var locationStateReceiver: LocationStateReceiver? = null
    private var pendingIntent: PendingIntent? = null
    private var powerStatusReceiver: PowerStatusReceiver? = null
    private var screenSaverTimer: CountDownTimer? = null
    /**
     * -1 means the RS485 port is not open.
     */
    private var mComFd = -1
    private val COM_RS485 = "/dev/ttyS1"
    private val MAX_RECV_BUF_SIZE = 512
    private val NO_OF_SECONDS_GREEN_LIGHT_ON = 1
    private val REQUEST_CHECK_LOCATION_SETTINGS = 1
    /**
     * Starts true, so the report condition above is false until a connection has been made.
     */
    private var wasDisconnected = true

    private val WIEGAND_26 = 26
    private val WIEGAND_34 = 34
    private val WIEGAND_56 = 56
    private val WIEGAND_58 = 58
    private val WIEGAND_64 = 64
    private val WIEGAND_66 = 66
    private val WIEGAND_72 = 72
    /**
     * Fixed at 34 bits. The other format sizes are not selected here.
     */
    private val mCurrentFormat = WIEGAND_34

    /**
     * The toast only informs the user. The sync request is queued whether or not a network is
     * available.
     */
    internal fun setupImmediateSyncDataWork() {
        if (!Utils.isNetworkAvailable(this)) {
            val message = getString(R.string.data_will_sync_when_network_available)
            showToast(this, message, this.lifecycleScope)
        }
        (application as TnaApplication).setupImmediateSyncDataRequest()
    }

    /**
     * Returns without a login attempt when a session is already active or when either saved
     * credential is missing or empty. An exception while reading the stored credentials or
     * starting the login is shown as a failure toast.
     */
    internal fun tryToLoginUserWithSavedCredentials() {
        val userLoginRegistrationService = UserLoginRegistrationService(this)
        lifecycleScope.launch {
            if (LoginSessionManager.isLoggedIn()) {
                return@launch
            }
            // get saved username
            try {
                val userName = TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_USERNAME), "")
                val password = TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_PASSWORD), "")
                if (userName.isNullOrEmpty() || password.isNullOrEmpty()) return@launch
                userLoginRegistrationService.login(userName, password, object :
                    UserLoginRegistrationService.LoginUserCallback {

                    override fun onLoginSuccess(t: OrganizationUnitEmployeePairResponseDataClass?) {
                        val message = this@MainActivity.getString(R.string.message_login_success) + t?.username
                        showToast(
                            this@MainActivity,
                            message,
                            this@MainActivity.lifecycleScope
                        )
                        // The session is marked as logged in only on success, and an immediate
                        // sync follows so that queued data is sent with the new session.
                        LoginSessionManager.loginUser()
                        this@MainActivity.setupImmediateSyncDataWork()
                    }

                    override fun onLoginFailure(errorMessage: String) {
                        val message = this@MainActivity.getString(R.string.login_failed_try_again) + errorMessage
                        showToast(
                            this@MainActivity,
                            message,
                            this@MainActivity.lifecycleScope
                        )
                    }

                })
            } catch (e: Exception) {
                val message = getString(R.string.login_failed_try_again) + e.toString()
                showToast(
                    this@MainActivity,
                    message,
                    this@MainActivity.lifecycleScope
                )
            }
        }
    }
}
