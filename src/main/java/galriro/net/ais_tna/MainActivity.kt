/*
 * Runs an attendance and door terminal: it takes a card from the device's NFC reader, a Wiegand or
 * RS-485 external reader, a PIN, or the manual In/Out buttons, finds the user, chooses check-in or
 * check-out, stores an EventsRow locally and sends it on to the server, mail and the Lazarus API.
 * A card read on NFC goes onNewIntent → processTagFromCard → handleCardDetection → proceedWith →
 * saveEvent, and external readers feed handleCardDetection from background read loops. The PIN and
 * button paths call saveEvent directly. The fields _startMillis and previousUID throttle repeated
 * reads, and bInOut carries the button choice into saveEvent and determineEntryType. The event and
 * user fields hold the latest lookup for the camera-permission callbacks. Preference edits reach
 * the view model, readers, sync work and websocket through preferencesListener, and mainViewModel
 * and snackbarHostState exist only once setContent has composed.
 */
package galriro.net.ais_tna

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.hibory.CommonApi
import android.hibory.DoorApi
import android.hibory.LedApi
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import com.common.apiutil.pos.CommonUtil
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.database
import galriro.net.ApiConfig
import galriro.net.AppMonitoringState
import galriro.net.AppViewState
import galriro.net.DEFAULT_DEVICE_TYPE
import galriro.net.DeviceType
import galriro.net.DeviceWorkMode
import galriro.net.EntryType
import galriro.net.EventSource
import galriro.net.LazarusApiServerInterface
import galriro.net.LazarusData
import galriro.net.MailManager
import galriro.net.MainViewInOutState
import galriro.net.MainViewModel
import galriro.net.PowerStatusReceiver
import galriro.net.TNAException
import galriro.net.TNAExceptionExternalReader
import galriro.net.TNAExceptionReadWriteNDEF
import galriro.net.TNAExceptionUserEntry
import galriro.net.TNANetworkConnectionException
import galriro.net.TnaAPIServerInterface
import galriro.net.UserEntryStatus
import galriro.net.UserModeInOutState
import galriro.net.UserType
import galriro.net.WebSocketManager
import galriro.net.ais_tna.TnaApplication.Companion.encryptedSharedPreferences
import galriro.net.ais_tna.TnaApplication.Companion.locationService
import galriro.net.ais_tna.database.AccessRightsDao
import galriro.net.ais_tna.database.EventsDao
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.PoiDao
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.login_and_register.UserLoginRegistrationService
import galriro.net.sounds.SoundHandler
import galriro.net.ui.theme.AppTheme
import galriro.net.ui.views.EventType
import galriro.net.utility.NumberBaseConverter
import galriro.net.utility.Util
import galriro.net.utility.Utils
import galriro.net.ais_tna.flashRedLightFor as flashRedLightCoroutine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {


    /**
     * Minimum gap, in milliseconds, before the same card or a button is accepted again.
     * hasTimePassed needs strictly more than this: a read 1000 ms after the last accepted one is
     * refused, and one at 1001 ms passes.
     */
    private val MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS = 1000L
    /**
     * UID of the last card taken by handleCardDetection's new-card branch, compared by content
     * with Arrays.equals; null until the first card is read.
     */
    private var previousUID: ByteArray? = null
    private lateinit var photoService: PhotoService
    /**
     * Registered on encryptedSharedPreferences in onCreate and unregistered in onDestroy. Each
     * branch matches a key by resource string and pushes the new value to the view model, hardware
     * or background work. It reads photoService, mainViewModel and websocketManager, which exist
     * only once onCreate has run.
     */
    private var preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            // Either key restarts location updates only while updates are enabled (default true);
            // turning them off triggers nothing here.
            getString(R.string.PREF_KEY_ENABLE_UPDATES), getString(R.string.PREF_KEY_LOCATION_UPDATES_INTERVAL) -> {
                if (sharedPreferences.getBoolean(getString(R.string.PREF_KEY_ENABLE_UPDATES), true)) {
                    checkLocationEnabledAndStartLocationUpdate()
                }
            }
            // Changing this preference needs no action here.
            getString(R.string.PREF_KEY_TAKE_EVENT_PHOTOS) -> {}
            getString(R.string.PREF_KEY_CAMERA_TYPE) -> {
                // The camera type is stored as text, so a missing or non-numeric value falls back
                // to camera 0.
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
                // A null stored mode falls back to IN_OUT before parsing, and periodic sync is
                // rescheduled so it picks up the new mode.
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
                // Stop before start so only one report job runs. Each run records the network
                // state, as the view model's first report job does.
                mainViewModel.startPeriodicDeviceReportJob(NetworkStateCheck(this))
            }
            // Credentials or device ID changed: the session is dropped first because
            // tryToLoginUserWithSavedCredentials returns at once while a user is still logged in,
            // so without the logout no login with the new values would happen.
            getString(R.string.PREF_KEY_USERNAME),
            getString(R.string.PREF_KEY_PASSWORD),
            getString(R.string.PREF_KEY_ORGANIZATION),
            getString(R.string.PREF_KEY_DEVICE_ID) -> {
                LoginSessionManager.logoutUser()
                tryToLoginUserWithSavedCredentials()
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
                // Only a device ID change restarts the websocket, because its connection is keyed
                // by that ID.
                if (key == getString(R.string.PREF_KEY_DEVICE_ID)) {
                    val webSocketServerURL = TnaApplication.encryptedSharedPreferences
                        .getString(getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL), "") ?: ""
                    // fall back to the hardware device id when no id is configured
                    val deviceId = sharedPreferences.getString(key, "")?.takeIf { it.isNotEmpty() }
                        ?: ImeiFactory(applicationContext).getDeviceID()
                    websocketManager.restartWithNewData(webSocketServerURL, deviceId)
                }
            }
            getString(R.string.PREF_KEY_USER_MODE_IN_OUT) -> {
                mainViewModel.setUserModeInOut(sharedPreferences.getBoolean(key, false))
            }
            getString(R.string.PREF_KEY_SCREEN_SAVER_TIME) -> {
                // Stored in the field that startIdleTimer reads on each restart; an empty or
                // non-numeric value becomes 0, which turns the screen saver off.
                SCREEN_SAVER_TIME_IN_SECONDS = sharedPreferences.getString(key, "0")?.toLongOrNull() ?: 0L
                // values below 20 seconds turn the screen saver off
                if (SCREEN_SAVER_TIME_IN_SECONDS < 20L) {
                    screenSaverTimer?.cancel()
                    val message = getString(R.string.screen_saver_is_deactivated)
                    this.showToast(message, this.lifecycleScope)
                } else {
                    restartIdleTimer()
                }
            }
            getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE) -> {
                // Reader type "0" closes both readers, "1" opens Wiegand and "2" opens RS-485,
                // each closing the other so at most one read loop runs. Any other value leaves
                // both readers as they are.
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
            getString(R.string.PREF_KEY_SERVER_URL) -> {
                // the change was made by reverting an invalid URL
                if (isRevertingUrl) {
                    // Clearing the flag here lets the next user edit of either URL be validated
                    // normally; the flag is shared with the Lazarus URL branch below.
                    isRevertingUrl = false
                    return@OnSharedPreferenceChangeListener
                }
                val newServerURL = sharedPreferences.getString(
                    context.getString(R.string.PREF_KEY_SERVER_URL),
                    ApiConfig.TNA_API_DEFAULT_SERVER_URL
                ) ?: ApiConfig.TNA_API_DEFAULT_SERVER_URL
                Log.d("appdebug->", "Server URL changed to $newServerURL")
                // A valid URL logs in again against it; an invalid one is reverted to the default
                // (RevertUrlToDefault sets the flag before its write, so that change is skipped).
                TnaAPIServerInterface.validateAndSetApiUrl(newServerURL, this,
                    ServerUrlUpdated(this, newServerURL),
                    RevertUrlToDefault(this, sharedPreferences))
            }
            // Same revert guard as the server URL branch. A failed URL is removed rather than
            // replaced by a default.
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
                    LazarusUrlUpdated(newLazarusServerURL, this),
                    ClearSavedUrl(this, sharedPreferences, getString(R.string.PREF_KEY_SERVER_LAZARUS_URL)))
            }
            // Unlike the two URL branches above, this one has no revert guard; every change
            // restarts the websocket with the new URL and the current device ID.
            getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL) -> {
                val newWebSocketServerURL = sharedPreferences.getString(
                    context.getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL), ""
                ) ?: ""
                // fall back to the hardware device id when no id is configured
                val deviceId = TnaApplication.encryptedSharedPreferences
                    .getString(getString(R.string.PREF_KEY_DEVICE_ID), "")?.takeIf { it.isNotEmpty() }
                    ?: ImeiFactory(applicationContext).getDeviceID()
                websocketManager.restartWithNewData(newWebSocketServerURL, deviceId)
            }
        }
    }
    /**
     * Main-thread handler that runs nfcStatusRunnable; its callbacks are removed in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val commonApi: CommonApi = CommonApi.getInstance()

    internal var ledAPI = LedApi()
    private var doorApi = DoorApi()
    private lateinit var soundEffect: SoundHandler
    /**
     * Same object as this, assigned at the start of onCreate; helpers and callbacks use it as both
     * the Context and the activity.
     */
    internal lateinit var context: MainActivity
    private lateinit var networkChangeReceiver: NetworkChangeReceiver

    internal lateinit var mainViewModel: MainViewModel
    lateinit var websocketManager: WebSocketManager
    internal lateinit var snackbarHostState: SnackbarHostState
    var mCommonUtilTelpo: CommonUtil? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Shared revert guard for the server and Lazarus URL branches of preferencesListener; it is
     * set true before a revert write and cleared when the listener sees that write.
     */
    internal var isRevertingUrl = false
    /**
     * Sound ID returned by soundEffect.load in onCreate and passed to every play call that
     * confirms an event.
     */
    var soundEffectExitEnter = 0
    private lateinit var nfcStatusRunnable: Runnable
    private var imeiFactory: ImeiFactory? = null

    private var RS485ReadJob: Job? = null
    private var wiegandReadJob: Job? = null
    private var currentSnackbarJob: Job? = null
    private var jobClearEventData: Job? = null
    /**
     * Idle seconds before the screen saver; any value under 20 means no screen saver timer is
     * started.
     */
    private var SCREEN_SAVER_TIME_IN_SECONDS = 0L
    /**
     * Time of the last accepted card read or button press; 0 means none yet, which hasTimePassed
     * treats as enough time passed.
     */
    private var _startMillis = 0L
    /**
     * 1 after the In button and 0 after the Out button; with manual check-in on, saveEvent and
     * determineEntryType read it to pick the entry type.
     */
    private var bInOut: Byte = 0
    /**
     * True from the moment saveEvent asks for a photo until takePhoto runs or the denial is
     * handled, so afterCameraPermissionDenied only sends an event that is actually waiting.
     */
    private var cameraPermissionInProgress = false
    /**
     * Event built by the latest saveEvent call; the camera-denial path sends this field, and
     * checkIfEventInsidePoi writes its POI into it.
     */
    private lateinit var event: EventsRow
    /**
     * Latest user looked up by a button, PIN or card read; each lookup overwrites it, and it may
     * be null when nothing matched.
     */
    private var user: UsersRow? = null
    private var isRS485Open = false
    private var isWiegandOpen = false
    private lateinit var locationStateReceiver: LocationStateReceiver
    private lateinit var pendingIntent: PendingIntent
    private lateinit var powerStatusReceiver: PowerStatusReceiver
    private var screenSaverTimer: CountDownTimer? = null
    /**
     * File descriptor of the open RS-485 port; -1 means the port is closed.
     */
    private var mComFd = -1
    /**
     * Serial device that open485 opens at 115200 baud, 8 data bits, no parity and 1 stop bit.
     */
    private val COM_RS485 = "/dev/ttyS1"
    /**
     * Most bytes asked for in one RS-485 read; the buffer is allocated one byte larger.
     */
    private val MAX_RECV_BUF_SIZE = 512
    private val NO_OF_SECONDS_GREEN_LIGHT_ON = 1
    /**
     * Request code for the location-settings resolution dialog, matched again in onActivityResult.
     */
    private val REQUEST_CHECK_LOCATION_SETTINGS = 999
    /**
     * Set on a lost connection and cleared once the reconnect work has been started.
     */
    private var wasDisconnected = false

    private val WIEGAND_26 = 26
    private val WIEGAND_34 = 34
    private val WIEGAND_56 = 56
    private val WIEGAND_58 = 58
    private val WIEGAND_64 = 64
    private val WIEGAND_66 = 66
    private val WIEGAND_72 = 72
    /**
     * Read format set on the Wiegand reader each time wiegandOpen succeeds.
     */
    private val mCurrentFormat = WIEGAND_34


    /**
     * Setup order matters: the preference listener and receivers are registered first, setContent
     * creates the view model, and login or sync is started next. The NFC, location, network,
     * reader and websocket work follows. Everything registered here is released again in
     * onDestroy.
     */
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onStateChanged only logs, so observing the own lifecycle adds log lines and no
        // behaviour.
        this.lifecycle.addObserver(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        context = this
        // From here on, every preference write reaches preferencesListener, including those made
        // while onCreate is still running.
        encryptedSharedPreferences.registerOnPrefChangeListener(preferencesListener)
        locationStateReceiver = LocationStateReceiver(locationService)
        // Location updates restart when the location provider is switched on again.
        registerReceiver(locationStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        val cameraTypePref =
            encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_CAMERA_TYPE), "0")
                ?.toIntOrNull() ?: 0

        // Initialize photoService with the intended camera type
        photoService = PhotoService(this, cameraTypePref, this, this)

        // Read once here; later edits arrive through the PREF_KEY_SCREEN_SAVER_TIME branch of
        // preferencesListener.
        SCREEN_SAVER_TIME_IN_SECONDS =
            encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_SCREEN_SAVER_TIME),
                "0"
            )?.toLongOrNull() ?: 0

        setContent {
            // The factory builds MainViewModel with a SavedStateHandle and the encrypted
            // preferences; viewModel() returns the same instance for this activity on each
            // recomposition.
            val viewModelFactory = InitializerViewModelFactoryBuilder().apply {
                initializer { MainViewModel(createSavedStateHandle(), encryptedSharedPreferences) }
            }.build()
            // mainViewModel is first assigned during this composition, so code that touches it
            // must run after the first frame is composed.
            mainViewModel = viewModel(factory = viewModelFactory)

            // Keyed on the view model, so it runs once per instance: it first loads the stored
            // work mode, then starts the observers.
            LaunchedEffect(mainViewModel) {
                initializeDeviceWorkMode()
                observeMainViewModel(this@MainActivity)
            }

            // Each flow becomes Compose state that is only collected while the lifecycle is at
            // least STARTED.
            val appUiState by mainViewModel.appUiState.collectAsStateWithLifecycle()
            val mainScreenViewState by mainViewModel.mainScreenViewState.collectAsStateWithLifecycle()
            val mainScreenInOutState by mainViewModel.mainViewInOutState.collectAsStateWithLifecycle()
            val time by mainViewModel.time.collectAsStateWithLifecycle()
            val date by mainViewModel.date.collectAsStateWithLifecycle()
            val address by mainViewModel.address.collectAsStateWithLifecycle()
            val geoLatitude by mainViewModel.geoLatitude.collectAsStateWithLifecycle()
            val geoLongitude by mainViewModel.geoLongitude.collectAsStateWithLifecycle()
            val poi by mainViewModel.poi.collectAsStateWithLifecycle()
            val city by mainViewModel.city.collectAsStateWithLifecycle()
            val name by mainViewModel.name.collectAsStateWithLifecycle()
            val department by mainViewModel.department.collectAsStateWithLifecycle()
            val username by mainViewModel.username.collectAsStateWithLifecycle()
            val displayUserName by mainViewModel.displayUserName.collectAsStateWithLifecycle()
            val displayOrganizationUnit by mainViewModel.displayOrganizationUnit.collectAsStateWithLifecycle()
            val displayCoordinates by mainViewModel.displayCoordinates.collectAsStateWithLifecycle()
            val cardAssigned by mainViewModel.cardAssigned.collectAsStateWithLifecycle()
            val cardSerial by mainViewModel.cardSerial.collectAsStateWithLifecycle()
            val displayManualLogin by mainViewModel.manualCheckInOut.collectAsStateWithLifecycle()
            val userPhoto by mainViewModel.userPhoto.collectAsStateWithLifecycle()
            val deviceWorkMode by mainViewModel.deviceWorkMode.collectAsStateWithLifecycle()
            val eventType by mainViewModel.eventType.collectAsStateWithLifecycle()
            val countDownSeconds by mainViewModel.countdownSeconds.collectAsStateWithLifecycle()
            val windowSizeClass = calculateWindowSizeClass(this)
            val isCheckInWithPinEnabled by mainViewModel.isCheckInWithPinEnabled.collectAsStateWithLifecycle()
            val isPasswordDialogShowed by mainViewModel.isPasswordDialogShowed.collectAsStateWithLifecycle()
            val userModeInOut by mainViewModel.userModeInOut.collectAsStateWithLifecycle()

            // Kept in a field so saveEvent's background coroutine can dismiss the current snackbar
            // after an event is sent.
            snackbarHostState = remember { SnackbarHostState() }
            val scope: CoroutineScope = rememberCoroutineScope()

            AppTheme {
                mainScreenContent(
                    context = this,
                    appUiState = appUiState,
                    windowSizeClass = windowSizeClass,
                    isPasswordDialogShowed = isPasswordDialogShowed,
                    mainScreenInOutState = mainScreenInOutState,
                    time = time,
                    date = date,
                    address = address,
                    geoLatitude = geoLatitude,
                    geoLongitude = geoLongitude,
                    poi = poi,
                    city = city,
                    name = name,
                    department = department,
                    username = username,
                    userPhoto = userPhoto,
                    displayUsername = displayUserName,
                    displayOrganizationUnit = displayOrganizationUnit,
                    displayCoordinates = displayCoordinates,
                    displayManualLogin = displayManualLogin,
                    cardAssigned = cardAssigned,
                    cardSerial = cardSerial,
                    deviceWorkMode = deviceWorkMode,
                    eventType = eventType,
                    countDownSeconds = countDownSeconds,
                    isCheckInWithPinEnabled = isCheckInWithPinEnabled,
                    mainScreenViewState = mainScreenViewState,
                    userModeInOut = userModeInOut
                )
            }
        }

        // With a session, sync is queued only on a fresh start; a recreated activity, with
        // non-null savedInstanceState, skips it. Without a session, the saved credentials are
        // tried.
        if (LoginSessionManager.isLoggedIn()) {
            if (savedInstanceState == null) {
                setupImmediateSyncDataWork()
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
            }
        } else {
            tryToLoginUserWithSavedCredentials()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        soundEffect = SoundHandler(2, 3, 100)
        soundEffectExitEnter = soundEffect.load(this, R.raw.job_done, 1)
        imeiFactory = ImeiFactory(applicationContext)
        initializeNFC(savedInstanceState)
        checkLocationEnabledAndStartLocationUpdate()
        initNetworkObserver()

        // The runnable reposts itself every 600000 ms, ten minutes, so the NFC status is written
        // at start and then periodically until onDestroy removes it.
        nfcStatusRunnable = object : Runnable {
            override fun run() {
                checkAndLogNfcStatus()
                handler.postDelayed(this, 600000)
            }
        }
        handler.post(nfcStatusRunnable)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Same reader-type codes as the listener's branch: "1" opens Wiegand, "2" opens RS-485,
        // and any other value opens neither.
        val externalConnectedDeviceType =
            encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE), "0"
            )

        when (externalConnectedDeviceType) {
            "1" -> wiegandOpen()
            "2" -> open485()
        }

        // Each power change is recorded as a monitoring event.
        powerStatusReceiver = PowerStatusReceiver(PowerStateListener)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        registerReceiver(powerStatusReceiver, filter)

        // Starts the exit-button polling loop; only HF_X05 devices have one.
        startExitButtonRead()

        val webSocketUrl = encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL),
            ""
        ) ?: ""

        // Get device ID from encrypted preferences, or use IBFM to get it if preference is nullOrEmpty
        val deviceId =
            encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_ID), "")
                .takeIf { !it.isNullOrEmpty() } ?: ImeiFactory(applicationContext).getDeviceID()

        // Built with the stored URL, which may be empty, and with the device ID resolved just
        // above; stopped in onDestroy.
        websocketManager = WebSocketManager(webSocketUrl, deviceId)
        websocketManager.start()
        // Created last in onCreate; openDoor and flashGreenLightFor use it through ?., so a call
        // that comes earlier skips the hardware step.
        mCommonUtilTelpo = CommonUtil(this)
    }


    /**
     * Only on HF_X05 devices, an IO coroutine polls doorExitButtonDetect every 100 ms for as long
     * as lifecycleScope lives. When it returns 1, a monitoring event is recorded and
     * ExitButtonReadCoroutine runs on the main thread. Polling then pauses for the gate-open time,
     * so one press is not handled again while the gate is open.
     */
    private fun startExitButtonRead() {
        when(getDeviceType()) {
            DeviceType.HF_X05 -> {
                lifecycleScope.launch(Dispatchers.IO) {

                    while (true) {
                        if (doorApi.doorExitButtonDetect() == 1) {

                            TnaApplication.recordAppMonitoringStateAsEvent(
                                listOf(AppMonitoringState.EXIT_BUTTON_PRESSED),
                                true
                            )

                            withContext(Dispatchers.Main) {
                                ExitButtonReadCoroutine(context).run()
                            }
                            // The pause comes from the gate-open setting; a missing or non-numeric
                            // value gives 3000 ms. With "5000" the loop waits 5000 ms and then
                            // another 100 ms before it checks the button again.
                            val gateOpenSignalMS: String? =  TnaApplication.encryptedSharedPreferences.getString(
                                getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME),
                                "3000"
                            )

                            val gateOpenSignalMSInt = gateOpenSignalMS?.toIntOrNull() ?: 3000
                            delay(gateOpenSignalMSInt.toLong())
                        }
                        delay(100)
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Runs from the LaunchedEffect, once mainViewModel exists; a null stored value leaves the view
     * model's work mode unchanged.
     */
    private fun initializeDeviceWorkMode() {
        val deviceWorkingMode: String? = TnaApplication.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_DEVICE_WORK_MODE),
            DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
        )
        if (deviceWorkingMode != null)
            mainViewModel.setDeviceWorkMode(DeviceWorkMode.fromString(deviceWorkingMode))
    }

    /**
     * Initialize NFC technology. Create NFC adapter and create an intent and "NfcAdapter.enableForegroundDispatch"
     * object which is used to give preference to this app (in front of other apps) to read tags.
     *
     * @param savedInstanceState
     */
    private fun initializeNFC(savedInstanceState: Bundle?) {
        // With no adapter both toasts appear on a fresh start, because a null adapter also fails
        // the isEnabled check below.
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null)
            this.showToast(getString(R.string.msg_no_nfc), lifecycleScope)

        // Both conditions must hold: savedInstanceState is null only on first creation, so a
        // recreated activity does not repeat the toast.
        if (null == savedInstanceState && nfcAdapter?.isEnabled != true)
            this.showToast(getString(R.string.nfc_not_enabled),
                lifecycleScope
            )

        // The PendingIntent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so tags reach the
        // running instance through onNewIntent. It is mutable so the system can add the tag
        // extras.
        val intent = Intent(this, javaClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Initialization method for observing network connectivity status when app is opened
     */
    private fun initNetworkObserver() {

        // A loss of connection sets wasDisconnected, and the first connected callback after it
        // sends unsent events once on IO. A connected report with no loss before it does nothing.
        networkChangeReceiver = NetworkChangeReceiver { isConnected ->

            Log.d(
                "appdebug->",
                "initNetworkObserver: networkState CHANGED is connected: $isConnected"
            )
            if (isConnected) {

                if (wasDisconnected) {
                    wasDisconnected = false
                    lifecycleScope.launch(Dispatchers.IO) {
                        sendAllUnsentEvents()
                    }
                }

            } else {
                wasDisconnected = true
            }

        }

        // Listens for the CONNECTIVITY_ACTION broadcast; the receiver is unregistered in
        // onDestroy.
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        registerReceiver(networkChangeReceiver, filter)

    }

    override fun onDestroy() {
        // Undoes onCreate's registrations: preference listener, the three receivers, readers, the
        // NFC status runnable and the websocket, before the framework teardown in super.onDestroy.
        TnaApplication.encryptedSharedPreferences.unregisterOnPrefChangeListener(preferencesListener)
        unregisterReceiver(networkChangeReceiver)
        wiegandClose()
        close485()
        unregisterReceiver(powerStatusReceiver)
        unregisterReceiver(locationStateReceiver)
        handler.removeCallbacks(nfcStatusRunnable)
        websocketManager.stop()

        super.onDestroy()

    }

    /**
     * Function that displays relevant message to the user if
     * an exception is thrown during the execution of the app.
     * @param exception the exception that was thrown
     */
    fun onException(exception: Exception) {

        // The branches are tested top to bottom, so an exception matching an earlier type never
        // reaches the generic TNAException branch. This method is also called from IO coroutines;
        // showToast moves the toast to the main thread.
        if (exception is TNAExceptionUserEntry) {
            Log.w("appdebug->", "TNAExceptionCheckInOut: " + exception.message)
            this.showToast(exception.message, lifecycleScope)
            flashRedLightFor(3)
        } else if (exception is TNAExceptionReadWriteNDEF) {
            Log.w(
                "appdebug->",
                "TNAExceptionReadWriteNDEF: " + exception.message
            )
            Utils.logGenericException(exception)
            this.showToast(getString(R.string.nfc_write_problem), lifecycleScope)
            flashRedLightFor(3)

        } else if (exception is TNANetworkConnectionException) {
            // Network errors show a toast only when displayMessage is set, are always recorded as
            // a NETWORK_ERROR monitoring event, and are not sent to Crashlytics.
            if (exception.displayMessage)
                this.showToast(exception.message, lifecycleScope)

            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.NETWORK_ERROR), false)

        } else if (exception is TNAException) {
            Log.w("appdebug->", "TNAException: " + exception.message)
            this.showToast(exception.message, lifecycleScope)
            FirebaseCrashlytics.getInstance().recordException(exception)
            Utils.logGenericException(exception)
        } else {
            // Anything not of these types is printed, sent to Crashlytics and logged, with no
            // message shown to the user.
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(exception)
            Utils.logGenericException(exception)
        }

    }

    /**
     * Handles the reply from the location-settings dialog started in
     * checkLocationEnabledAndStartLocationUpdate: OK starts updates after the permission check,
     * Cancel shows a hint, and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CHECK_LOCATION_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK ->

                    startLocationUpdateWithPermissionCheck()

                Activity.RESULT_CANCELED ->

                    this.showToast(getString(R.string.consider_enablig_location),
                        lifecycleScope
                    )

            }//end of switch

        }//end of switch

    }

    internal fun onButtonInClicked() {

        //Fetching current user for offline mode and checking if he has card Id.
        //If he does, a check-in event is saved, or else exception is thrown.
        val current = System.currentTimeMillis()
        // Manual check-ins are rate-limited by the same timestamp as card reads.
        if (hasTimePassed(_startMillis, current, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {

            // The timestamp is set before the user lookup, so a press rejected for a missing card
            // still restarts the 1000 ms wait.
            _startMillis = current
            user = UserDao.getInstance(context.application).getUserForUsername(
                LoginSessionManager.getUsername())

            if (user?.cardSerial.isNullOrEmpty()) {
                onException(
                    TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id))
                )
            } else {
                // bInOut must be set before saveEvent, which reads it when manual check-in is on;
                // no decimal UID is passed, so the card serial is what the screen shows.
                bInOut = 1
                saveEvent(user?.cardSerial!!, user, null, EventSource.LOCAL, null)
                flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)

            }

        } else {
            onException(
                TNAExceptionUserEntry(
                    getString(R.string.msg_check_waiting)
                )
            )
        }
    }

    /**
     * Mirror of onButtonInClicked for check-out: same 1000 ms throttle on _startMillis, same
     * lookup by the logged-in username, with bInOut set to 0.
     */
    internal fun onButtonOutClicked() {

        //Fetching current user for offline mode and checking if he has card Id.
        //If he does, a check-out event is saved, or else exception is thrown.
        val current = System.currentTimeMillis()
        if (hasTimePassed(_startMillis, current, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {
            _startMillis = current
            user = UserDao.getInstance(context.application).getUserForUsername(
                LoginSessionManager.getUsername())

            if (user?.cardSerial.isNullOrEmpty()) {
                onException(
                    TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id))
                )
            } else {
                // 0 makes saveEvent and determineEntryType pick CHECK_OUT while manual check-in is
                // on.
                bInOut = 0
                saveEvent(user?.cardSerial ?: "", user, null, EventSource.LOCAL, null)
                flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)
            }

        } else {
            onException(
                TNAExceptionUserEntry(
                    getString(R.string.msg_check_waiting)
                )
            )
        }
    }

    /**
     * With the login-screen setting on (default true), the user is logged out and StartActivity
     * replaces this activity. With it off, logout and finish happen only outside kiosk mode; in
     * kiosk mode the call does nothing.
     */
    internal fun onMenuLogoutExit() {

        if (TnaApplication.encryptedSharedPreferences.getBoolean(
                getString(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START),
                true
            )
        ) {
            LoginSessionManager.logoutUser()
            val newIntent = Intent(context, StartActivity::class.java)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(newIntent)
            finish()
        } else {
            if (!Utils.isAppInKioskMode(this)) {
                LoginSessionManager.logoutUser()
                finish()
            }

        }

    }

    /**
     * Foreground dispatch is turned off while paused and turned on again in onResume. The
     * screen-saver timer is cancelled so it cannot switch the view while the activity is hidden.
     */
    public override fun onPause() {
        super.onPause()
        Log.d("appdebug->", "onResume: APP IS onPause state is ${lifecycle.currentState}")

        //Breaking off the foreground preference dispatch from app
        try
        {
            NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)

        } catch (exception: Exception) {
            onException(exception)
        }

        screenSaverTimer?.cancel()

    }//end of onPause

    /**
     * Foreground dispatch is re-armed on each resume: NDEF tags of any MIME type and NfcA tech
     * tags are routed to pendingIntent, so they arrive in onNewIntent. The idle timer then starts
     * afresh.
     */
    public override fun onResume() {

        super.onResume()
        Log.d("appdebug->", "onResume: APP IS ONRESUME state is ${lifecycle.currentState}")
        try {

            //Creating a filter so that the NFC reader only responds to this APP

            val filter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            try {
                filter.addDataType("*/*")
            } catch (exception: IntentFilter.MalformedMimeTypeException) {
                onException(exception)
            }
            val filters = arrayOf(filter)

            //Technology that we are usig. Only A is sufficient. Don't add more.
            val techList = arrayOf(arrayOf<String>(NfcA::class.java.name))

            //Establishing foreground preference dispatch from app when it is on
            NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(this, pendingIntent, filters, techList)

        } catch (exception: Exception) {
            onException(exception)
        }

        restartIdleTimer()

    }//end of onResume

    /**
     * Handles NFC tag intents delivered while the activity is in the foreground.
     */
    override fun onNewIntent(intent: Intent) {
        // Only tech- and NDEF-discovered intents carry a tag forward; other actions are ignored.
        Log.d("appdebug->", "onNewIntent: intent action is  is ${intent.action}")
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {

            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            processTagFromCard(tag)
        }
    }


    /**
     * The UID is read from the tag. In save-entry-type-to-card mode the card's stored entry type
     * is read, flipped and written back, and the read goes on only after a successful write.
     * Otherwise the UID goes straight to handleCardDetection as a local read.
     */
    private fun processTagFromCard(tag: Tag?) {
        val UID: ByteArray? = tag!!.id
        Log.i("appdebug->", "processTagFromCard: TAG $tag")
        Log.i("appdebug->", "resolveIntent: UID: ${Arrays.toString(UID)}")
        // The string form is used only for logging.
        val uidAsString: String = Util.byteArr2Str(UID)
        Log.i("appdebug->", "resolveIntent: UID as string: $uidAsString")
        if (this.isSaveEntryTypeToCardModeEnabled()) {
            if (Utils.ifNFCCardWriteSupported(tag)) {
                val readCardOperation: Result<Int?> = Utils.readFromNfcTag(tag)
                if (readCardOperation.exceptionOrNull() == null) {
                    val valueFromCard: Int? = readCardOperation.getOrNull()
                    val entryTypeToBeWrittenOnCard: EntryType
                    // An empty card gets CHECK_IN, a card holding CHECK_IN gets CHECK_OUT, and any
                    // other stored value gets CHECK_IN; a card showing CHECK_OUT therefore turns
                    // back to CHECK_IN.
                    entryTypeToBeWrittenOnCard = if (valueFromCard == null) EntryType.CHECK_IN
                    else if (EntryType.fromInt(valueFromCard) == EntryType.CHECK_IN) EntryType.CHECK_OUT
                    else EntryType.CHECK_IN
                    // The entry type written to the card is passed to handleCardDetection, so
                    // saveEvent records the same value the card now holds.
                    val writeCardOperation: Result<Unit> =
                        Utils.writeToNfcTag(tag, entryTypeToBeWrittenOnCard)
                    val error = writeCardOperation.exceptionOrNull()
                    if (error == null) {
                        this.handleCardDetection(
                            UID!!,
                            EventSource.LOCAL,
                            newEntryType = entryTypeToBeWrittenOnCard
                        )
                    } else {
                        onException(TNAExceptionReadWriteNDEF(error.message ?: "Failed to write to NFC tag"))
                    }
                } else {
                    onException(TNAExceptionReadWriteNDEF(getString(R.string.nfc_write_problem)))
                }
            } else {
                // card does not support storing data
                onException(TNAExceptionReadWriteNDEF(getString(R.string.nfc_write_problem)))
            }
        } else {
            this.handleCardDetection(UID!!, EventSource.LOCAL)
        }
    }

    /**
     * Unlike the automatic flush in saveEvent, this one sets displayToast, so the user sees the
     * result of the manual resend.
     */
    internal fun sendUnsentEventsManually() {
        lifecycleScope.launch(Dispatchers.IO) {
            TnaApplication.eventsService.sendAllUnsentEventsToServer(
                this@MainActivity::onException,
                displayToast = true
            )
        }
    }

    /**
     * Checks the device settings against locationService's request. If they are satisfied, updates
     * start after the permission check. If they can be resolved, the system dialog opens and its
     * answer arrives in onActivityResult; any other failure is dropped.
     */
    private fun checkLocationEnabledAndStartLocationUpdate() {
        val locationSettingsBuilder = LocationSettingsRequest.Builder()
            .addLocationRequest(TnaApplication.locationService.locationRequest)
        val locationSettingsClient = LocationServices.getSettingsClient(this)
        val locationSettingsTaks =
            locationSettingsClient.checkLocationSettings(locationSettingsBuilder.build())

        locationSettingsTaks.addOnSuccessListener { locationSettingsResponse ->
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isLocationPresent: ${ locationSettingsResponse.locationSettingsStates?.isLocationPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isLocationUsable: ${ locationSettingsResponse.locationSettingsStates?.isLocationUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isGpsPresent: ${ locationSettingsResponse.locationSettingsStates?.isGpsPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isGpsUsable: ${ locationSettingsResponse.locationSettingsStates?.isGpsUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isBlePresent: ${ locationSettingsResponse.locationSettingsStates?.isBlePresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isBleUsable: ${ locationSettingsResponse.locationSettingsStates?.isBleUsable}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isNetworkLocationPresent: ${ locationSettingsResponse.locationSettingsStates?.isNetworkLocationPresent}")
            Log.d("appdebug->", "checkLocationEnabledAndStartLocationUpdate -> locationSettingsResponse.locationSettingsStates?.isNetworkLocationUsable: ${ locationSettingsResponse.locationSettingsStates?.isNetworkLocationUsable}")

            // All location settings are satisfied. The client can
            // initialize location requests here.
            this.startLocationUpdateWithPermissionCheck()
        }

        locationSettingsTaks.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    exception.startResolutionForResult(
                        this@MainActivity,
                        REQUEST_CHECK_LOCATION_SETTINGS
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Reached only through the generated startLocationUpdateWithPermissionCheck once the listed
     * location permissions are granted.
     */
    @NeedsPermission(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun startLocationUpdate(){
        TnaApplication.locationService.startLocationUpdates()
    }
    /*
        With @RuntimePermissions, the additional code generated contains a small number of compatible
        methods to request, check and handle runtime permissions in the case of location, we will add the
        Manifest.permission.ACCESS_FINE_LOCATION and Manifest.permission.ACCESS_COARSE_LOCATION permissions
         to our method
     */

    // functions to handle all cases
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The generated two-argument overload routes the result to startLocationUpdate,
        // showDeniedForLocation or showNeverAskForLocation.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        this.onRequestPermissionsResult(requestCode, grantResults)
    }

    // This method should contain only the essential code necessary to explain the permission to the user.
    @OnShowRationale(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        // Allow continues the pending request and Deny cancels it, which ends in the denied
        // callback.
        AlertDialog.Builder(this)
            .setMessage(R.string.permission_rationale)
            .setPositiveButton(R.string.button_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.button_deny) { _, _ -> request.cancel() }
            .show()
    }

    @OnPermissionDenied(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showDeniedForLocation() {
        this.showToast(getString(R.string.permission_denied), this.lifecycleScope)
        //app has requested the permission and the user has denied the request
    }

    @OnNeverAskAgain(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    fun showNeverAskForLocation() {
        this.showToast(getString(R.string.permission_neverask), this.lifecycleScope)
        //the permission was not granted before and the user has selected "do not ask again" in the request dialog
    }

    /**
     * Common entry for local NFC and remote reader UIDs. In manual check-in mode every card is
     * ignored. The same card is accepted only once more than 1000 ms have passed, while a
     * different card is always accepted and restarts the wait.
     */
    internal fun handleCardDetection(withUID: ByteArray, eventSource: EventSource, newEntryType: EntryType? = null) {

        val useManualLogin = TnaApplication.encryptedSharedPreferences.getBoolean(
            getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT),
            false
        )

        if(useManualLogin){
            return
        }

        // Example: card A at t, card B at t+300 is accepted as new, B again at t+900 is refused
        // (600 ms), and B at t+1301 passes (1001 ms).
        if (Arrays.equals(withUID, previousUID)) {
            // the same card is accepted again only after the minimum time has passed
            val time = System.currentTimeMillis()
            if (hasTimePassed(_startMillis, time, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {
                _startMillis = time
                this.proceedWith(withUID, eventSource, newEntryType)
            } else {
                onException(TNAExceptionUserEntry(getString(R.string.msg_check_waiting)))
            }
        } else {
            // remember new read id
            _startMillis = System.currentTimeMillis()
            this.proceedWith(withUID, eventSource, newEntryType)
            // previousUID is stored after proceedWith, which may reverse the array in place for
            // remote readers.
            previousUID = withUID
        }
        // A card read counts as user interaction: it leaves the screen saver and restarts the idle
        // timer.
        onUserInteraction()
    }

    /**
     * The PIN path has no read throttle. It looks the user up by PIN, requires a card serial,
     * checks access rights when enabled, and then saves, lights and opens like a local card.
     */
    internal fun onPinOkClicked(pin: String) {
        if (pin.isEmpty()) {
            // input field is empty
            this.onException(TNAExceptionUserEntry(getString(R.string.msg_enter_pin)))
            return
        }
        // get user from database using PIN
        // A PIN too long for an Int matches no user.
        user = pin.toIntOrNull()?.let { UserDao.getInstance(context.application).getUserForPid(it) }
        // Every failure resets the event type to REGULARNI_PROLAZ, so a special event chosen
        // before the PIN does not stick to the next passage.
        if (user == null) {
            this.onException(TNAExceptionUserEntry(getString(R.string.user_not_found_msg_pin_incorrect)))
            mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
            return
        } else {
            if(user!!.cardSerial.isNullOrBlank()) {
                this.onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id)))
                mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
                return
            } else if(this.isCheckAccessRightsEnabled()){
                val entryType = this.determineEntryType(null, user?.cardSerial ?: "", EventSource.LOCAL)
                val (haveAccessRights, message) = hasAccessRights(user!!, entryType)
                if(!haveAccessRights) {
                    this.onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_access_rights) + " " + message))
                    mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
                    return
                }
            }
        }

        // save in database
        this.saveEvent(user?.cardSerial ?: "", user, null, EventSource.LOCAL, null)

        // now start turning light green
        this.flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)

        // let's start turning on the door magnet
        this.openDoor()
    }

    /**
     * Turns a raw UID into a user, checks access rights and saves the event. The result is one of:
     * not found, no rights (saved with a status, then an error shown) or success.
     */
    private fun proceedWith(cardUID: ByteArray, eventSource: EventSource, newEntryType: EntryType?) {
        if (eventSource == EventSource.REMOTE_NFC_READER) {
            if (mainViewModel.reverseByteOrderForExternalReader.value!!) {
                cardUID.reverse()
            }
        }
        // The hex string is the key for the user lookup and is stored in not-found events; the
        // decimal form of the same value is only shown on screen.
        val uidHex = NumberBaseConverter.bin2hex(cardUID)
        val uidDec = NumberBaseConverter.hex2Dec(uidHex)
        user = UserDao.getInstance(context.application).getUserForUid(uidHex)
        // An unknown card is still saved, with USER_NOT_FOUND and no user, reported to Crashlytics
        // and shown as an error.
        if (user == null) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(Exception("User not found for card UID: $uidHex"))

            Utils.logUserIsNull(uidHex)
            saveEvent(uidHex, null, uidDec, eventSource, UserEntryStatus.USER_NOT_FOUND, newEntryType)
            onException(TNAExceptionUserEntry(getString(R.string.msg_user_not_exists)))
            return
        }

        // Blank-safe serial for the entry-type decision; the save below uses its own fallback to
        // the UID.
        val cardSerial = user?.cardSerial ?: ""
        val entryType = determineEntryType(newEntryType, cardSerial, eventSource)

        // Rights are looked up every time but enforced only when the access-rights setting is on.
        val (haveAccessRights, message) = hasAccessRights(user!!, entryType)

        if (isCheckAccessRightsEnabled() && !haveAccessRights) {
            saveEvent(uidHex, null, uidDec, eventSource, UserEntryStatus.USER_DOES_NOT_HAVE_ACCESS_RIGHTS, newEntryType)
            onException(TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_access_rights) + " " + message))
            return
        }

        // Only the built-in reader lights green and opens the door; remote reader reads are
        // recorded only.
        if (eventSource == EventSource.LOCAL) {
            flashGreenLightFor(NO_OF_SECONDS_GREEN_LIGHT_ON)
            openDoor()
        }

        // Prefer the stored card serial; fall back to the user's UID when it is missing or blank
        user?.cardSerial?.takeIf { it.isNotBlank() }?.let { cardSerial ->
            saveEvent(cardSerial, user, uidDec, eventSource, UserEntryStatus.USER_FOUND, newEntryType)
        } ?: run {
            saveEvent(user?.uid ?: "", user, uidDec, eventSource, UserEntryStatus.USER_FOUND, newEntryType)
        }
    }

    //read saved settings and check if rights must be checked
    private fun isCheckAccessRightsEnabled(): Boolean {
        return TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_CHECK_ACCESS_RIGHTS), false)
    }

    //read saved settings and check if saving the entry type to card mode is enabled
    private fun isSaveEntryTypeToCardModeEnabled(): Boolean {
        return TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_SAVE_ENTRY_TYPE_TO_CARD_MODE), false)
    }

    /**
     * The when is exhaustive without else, so EntryType has only these two values; CHECK_IN asks
     * the DAO about reader type 1 and CHECK_OUT about type 2. The DAO's message is appended to the
     * refusal toast.
     */
    private fun hasAccessRights(user: UsersRow, entryType: EntryType): Pair<Boolean, String> {
        // reader type: 1 for check-in, 2 for check-out
        val readerType = when (entryType) {
            EntryType.CHECK_IN -> 1
            EntryType.CHECK_OUT -> 2
        }

        return AccessRightsDao.getInstance(context.application).isAccessRightsGranted(user, readerType)
    }

    /**
     * The gate-open time comes from a string setting; a missing or non-numeric value gives 3000
     * ms. HF_X05 passes it to doorOpen, DeviceType.TELPO switches its relay and lets
     * openDoorAfterDelay wait it out, and other types do nothing.
     */
    fun openDoor() {
        val gateOpenSignalTimeStr: String? = TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME), "3000")
        val gateOpenTimeMS: Int = gateOpenSignalTimeStr?.toIntOrNull() ?: 3000
        when (getDeviceType()) {
            DeviceType.HF_X05 -> {
                Log.d("appdebug->", "openDoor: HF_X05")
                doorApi.doorOpen(gateOpenTimeMS)
            }
            DeviceType.TELPO -> {
                mCommonUtilTelpo?.setRelayPower(20000015, 1)
                lifecycleScope.launch {
                    openDoorAfterDelay(gateOpenTimeMS, context)
                }
            }
            else -> { }
        }
    }


    // Builds an event from a card read or a manual login, stores it locally and sends it to the server.
    private fun saveEvent(
        cardSerialForSendingWithEvent: String?,
        user: UsersRow?,
        uidDecFromCardForDisplay: String?,
        eventSource: EventSource,
        userEntryStatus: UserEntryStatus?,
        newEntryType: EntryType? = null
    ) {
        // Without a session the event is dropped; only local reads tell the user why.
        if (!LoginSessionManager.isLoggedIn()) {
            if (eventSource == EventSource.LOCAL) {
                this.showToast(getString(R.string.user_not_logged_in),
                    lifecycleScope
                )
            }
            return
        }

        // The field is replaced before the manual-login check below, so an early return there
        // still leaves a fresh, empty event in it.
        event = EventsRow()
        var workMode = "reader"

        // In manual mode a STANDARD user may only record events for the card tied to the session.
        if (isUsingManualLogin() &&
            LoginSessionManager.getUserType() == UserType.STANDARD.value &&
            cardSerialForSendingWithEvent != LoginSessionManager.getCardId()
        ) {
            if (eventSource == EventSource.LOCAL) {
                this.showToast(getString(R.string.msg_user_check), lifecycleScope)
            }
            return
        }

        // The screen shows the decimal card UID when the caller has one, otherwise the serial sent
        // with the event.
        if (uidDecFromCardForDisplay != null) {
            mainViewModel.setCardSerial(uidDecFromCardForDisplay)
        } else {
            mainViewModel.setCardSerial(cardSerialForSendingWithEvent ?: "")
        }

        val dateTime = Date()
        event.workMode = workMode
        event.uid = cardSerialForSendingWithEvent

        // An empty stored device ID counts as unset, as in onCreate.
        var imei: String? = TnaApplication.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_DEVICE_ID),
            ""
        )
        // An empty stored device ID counts as unset, so the device ID from ImeiFactory is used.
        if (imei.isNullOrEmpty()) imei = null
        if (imei == null) {
            imei = ImeiFactory(applicationContext).deviceID
        }
        event.iMEI = imei
        event.setDateTimeObject(dateTime)

        // Local reads take the event type chosen on screen; remote reads are always a regular
        // passage.
        val eventType =
            if (eventSource == EventSource.LOCAL) {
                mainViewModel.eventType.value
            } else {
                EventType.REGULARNI_PROLAZ
            }
        event.eventType = eventType.stringValue

        if (eventSource == EventSource.LOCAL) {
            mainViewModel.setTime(SimpleDateFormat("HH:mm:ss").format(dateTime))
            mainViewModel.setDate(SimpleDateFormat("dd.MMM yyyy").format(dateTime))
        }

        // The DAO returns whether the card's last event left it checked in, plus that event's
        // timestamp string.
        val (isCheckedInBasedOnDatabase, eventTimeStampWhenUserCheckedIn) = EventsDao.getInstance(
            application
        )
            .getLastEventForCard(cardSerialForSendingWithEvent)
        val workModeSetByRadioButton: DeviceWorkMode = getDeviceWorkMode()

        // Entry type is chosen in this order: manual buttons (bInOut), then the card-stored type,
        // then the device work mode. The same order lives in determineEntryType for the rights
        // check, so both must change together.
        if (isUsingManualLogin()) {
            if (bInOut.toInt() == 1) {
                event.entryType = EntryType.CHECK_IN.stringValue
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.setMainViewInOutState(MainViewInOutState.In)
                }

            } else {
                event.entryType = EntryType.CHECK_OUT.stringValue
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.setMainViewInOutState(MainViewInOutState.Out)
                }
            }
            if (eventSource == EventSource.LOCAL) {
                soundEffect.play(soundEffectExitEnter, 0)
            }
        } else {
            // A CHECK_IN written to the card also forces the event type to a regular passage.
            if (isSaveEntryTypeToCardModeEnabled() && newEntryType != null) {
                event.entryType = newEntryType.stringValue

                if (newEntryType == EntryType.CHECK_IN) {
                    event.eventType = EventType.REGULARNI_PROLAZ.stringValue
                }
                if (eventSource == EventSource.LOCAL) {
                    mainViewModel.setMainViewInOutState(if (newEntryType == EntryType.CHECK_IN) MainViewInOutState.In else MainViewInOutState.Out)
                    soundEffect.play(soundEffectExitEnter, 0)
                }
            } else {
                when (workModeSetByRadioButton) {
                    DeviceWorkMode.WORK_MODE_OUT -> {
                        event.entryType = EntryType.CHECK_OUT.stringValue
                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.setMainViewInOutState(MainViewInOutState.Out)
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    DeviceWorkMode.WORK_MODE_IN -> {
                        event.entryType = EntryType.CHECK_IN.stringValue
                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.setMainViewInOutState(MainViewInOutState.In)
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    // In IN_OUT mode the user-mode switch wins. Otherwise the stored state
                    // toggles: checked in gives CHECK_OUT. With restart on, the first event of a
                    // day uses PREF_KEY_FIRST_EVENT_FOR_DAY, default "U", and falls back to
                    // CHECK_IN when the value is unknown.
                    DeviceWorkMode.WORK_MODE_IN_OUT -> {
                        if (mainViewModel.userModeInOut.value) {
                            event.entryType = userModeEntryType().stringValue
                        } else if (!isRestartEventTypeOn()) {
                            event.entryType =
                                if (isCheckedInBasedOnDatabase) EntryType.CHECK_OUT.stringValue else EntryType.CHECK_IN.stringValue
                        } else {
                            if (isBeforeStartOfDay(eventTimeStampWhenUserCheckedIn)) {
                                event.entryType =
                                    EntryType.fromStringValue(
                                        TnaApplication.encryptedSharedPreferences.getString(
                                            getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY),
                                            "U"
                                        ) ?: "U"
                                    )?.stringValue ?: EntryType.CHECK_IN.stringValue
                            } else {
                                event.entryType =
                                    (if (isCheckedInBasedOnDatabase) EntryType.CHECK_OUT else EntryType.CHECK_IN).stringValue
                            }
                        }

                        // Example: restart on, last event at 17:00 the day before → first-of-day
                        // type; last event at 08:00 today while checked in → CHECK_OUT. Check-ins
                        // here are always regular passages.
                        if (event.entryType == EntryType.CHECK_IN.stringValue) {
                            event.eventType = EventType.REGULARNI_PROLAZ.stringValue
                        }

                        if (eventSource == EventSource.LOCAL) {
                            mainViewModel.setMainViewInOutState(if (event.entryType == EntryType.CHECK_IN.stringValue) MainViewInOutState.In else MainViewInOutState.Out)
                            soundEffect.play(soundEffectExitEnter, 0)
                        }
                    }

                    // With an external reader, the built-in reader records check-outs and the
                    // remote reader records check-ins.
                    DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER -> {
                        if (eventSource == EventSource.LOCAL) {
                            event.entryType = EntryType.CHECK_OUT.stringValue
                            mainViewModel.setMainViewInOutState(MainViewInOutState.Out)
                            soundEffect.play(soundEffectExitEnter, 0)
                        } else {
                            event.entryType = EntryType.CHECK_IN.stringValue
                        }
                    }
                }
            }
        }

        // The user panel is filled only for local reads; an unknown user clears it and marks the
        // card as unassigned.
        if (eventSource == EventSource.LOCAL) {
            if (user == null) {
                mainViewModel.setName("")
                mainViewModel.setDepartment("")
                mainViewModel.setUsername("")
                mainViewModel.setCardAssigned(false)
            } else {
                mainViewModel.setName("${user.firstName} ${user.lastName}")
                mainViewModel.setDepartment(user.organization ?: "N/A")
                mainViewModel.setUsername(user.username ?: "")
                mainViewModel.setCardAssigned(true)
            }

            // The thumbnail string is decoded to a bitmap; no thumbnail clears the photo.
            if (user != null && !(user.thumbnail.isNullOrEmpty())) {
                mainViewModel.setUserPhoto(Utils.getBitmapFromString(user.thumbnail))
            } else {
                mainViewModel.setUserPhoto(null)
            }
        }

        // Coordinates and address are taken from the location service at save time, and POI
        // matching then writes into the same event.
        event.gPSX = TnaApplication.locationService.getLatitude().toFloat()
        event.gPSY = TnaApplication.locationService.getLongitude().toFloat()
        event.address = TnaApplication.locationService.getLocationAddress()
        checkIfEventInsidePoi()
        event.organisation = LoginSessionManager.getOrganization()

        // The status is set only when given; otherwise the EventsRow default stays.
        userEntryStatus?.let { event.userEntryStatus = it }

        // The coroutine works on this call's event: the next tap may refill the field first.
        val event = this.event
        // In order on IO: older unsent events are sent, this event is inserted, then it is either
        // handed to the camera or sent to the server, mail and Lazarus.
        lifecycleScope.launch(Dispatchers.IO) {
            TnaApplication.eventsService.sendAllUnsentEventsToServer(this@MainActivity::onException, false)

            try {
                // The row ID is kept on the event because the photo file name and mail subject use
                // event.id.
                val dbId = EventsDao.getInstance(application).insert(event)

                if (dbId != -1L) {
                    event.id = dbId
                } else {
                    onException(Exception("Event not saved into db: $event"))
                }

            } catch (e: Exception) {
                onException(e)
            }

            val eventPhotosListener =
                TnaApplication.encryptedSharedPreferences.getBoolean(
                    getString(R.string.PREF_KEY_TAKE_EVENT_PHOTOS),
                    false
                )

            // A placeholder image is stored first, so the event carries a photo even if the camera
            // is refused. Sending then waits for the capture callbacks or
            // afterCameraPermissionDenied.
            if (eventPhotosListener && eventSource == EventSource.LOCAL) {
                try {
                    event.eventPhoto = Utils.encodeImageToBase64(
                        context,
                        R.drawable.no_camera_permission
                    )
                } catch (e: Exception) {
                    onException(e)
                }
                cameraPermissionInProgress = true
                takePhotoWithPermissionCheck(event, user)
                return@launch
            }
            TnaApplication.eventsService.sendEventToServer(event, this@MainActivity::onException)
            sendMail(event, user)

            // Lazarus is skipped when offline and its errors are only logged, so they never reach
            // onException.
            if (Utils.isNetworkAvailable(context)) {
                try {
                        val apiService = LazarusApiServerInterface.getApiService(context)
                        apiService?.sendDataToLazarus(
                            LazarusData(
                                event,
                                user
                            )
                        )

                } catch (e: Exception) {
                    Log.e("appdebug->", "saveEvent: error when sending data to lazarus ${e.message}", e)
                }
            }

            // Any snackbar left from an earlier message is dismissed once the event has been sent.
            snackbarHostState.currentSnackbarData?.dismiss()
            currentSnackbarJob?.cancel()
        }

        // The chosen event type applies to one passage only; the next one is regular unless chosen
        // again.
        if (eventSource == EventSource.LOCAL) {
            mainViewModel.setEventType(EventType.REGULARNI_PROLAZ)
        }

        // The previous clear job is cancelled, so the display stays for the full period after the
        // latest event. The default "3" gives 3000 ms, and a non-numeric value also gives 3.
        jobClearEventData?.cancel()
        jobClearEventData = lifecycleScope.launch {
            val seconds: Long =
                TnaApplication.encryptedSharedPreferences.getString(
                    getString(R.string.PREF_KEY_TIME_FOR_SHOWING_LAST_EVENT_DATA),
                    "3"
                )?.toLongOrNull() ?: 3
            delay(1000 * seconds)
            mainViewModel.clearEventData()
        }
    }

    private fun isUsingManualLogin() =
        TnaApplication.encryptedSharedPreferences.getBoolean(getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT), false)

    /**
     * Two fallbacks to IN_OUT: one for a null stored string and one for a string fromString does
     * not recognise.
     */
    private fun getDeviceWorkMode() =
        DeviceWorkMode.fromString(
            TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_WORK_MODE), DeviceWorkMode.WORK_MODE_IN_OUT.stringValue)
                ?: DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
        ) ?: DeviceWorkMode.WORK_MODE_IN_OUT

    /** With the user-mode setting on, the main screen's In/Out switch chooses the entry type. */
    private fun userModeEntryType() =
        if (mainViewModel.userModeInOutState.value == UserModeInOutState.In) EntryType.CHECK_IN else EntryType.CHECK_OUT

    //sendMail
    internal fun sendMail(event: EventsRow, user: UsersRow?) {
        // Mail is sent only when the mail setting is on and a receiver address is set; otherwise
        // nothing is queued.
        Log.i("appdebug->", "sendMail: CALLED")
        if (TnaApplication.encryptedSharedPreferences.getBoolean(context.getString(R.string.PREF_KEY_SETTINGS_MAIL_ACTIVE), false)) {
            Log.i("appdebug->", "sendMail: Mail sending is active")
            val mailReceiverAddress =
                TnaApplication.encryptedSharedPreferences.getString(context.getString(R.string.PREF_KEY_SETTINGS_MAIL_RECEIVER_VALUE), "")
                    ?: ""
            if (mailReceiverAddress != "") {

                // With a null user, the name fields print as "null" and the card UID comes from
                // the event.
                val mailBody = "Name: ${user?.firstName} ${user?.lastName}\n" +
                        "Username: ${user?.username}\n" +
                        "Card serial: ${user?.cardSerial}\n" +
                        "Card UID: ${user?.uid ?: event.uid}\n" +
                        "Organisation: ${event.organisation}\n" +
                        "Department: ${user?.organization}\n" +
                        "Event type: ${event.eventType}\n" +
                        "Entry type: ${event.entryType}\n" +
                        "Date: ${event.dateTime}\n" +
                        "Location: ${event.address}\n" +
                        "GPS: ${event.gPSX}, ${event.gPSY}\n" +
                        "IMEI: ${event.iMEI}\n" +
                        "User entry status: ${event.userEntryStatus}\n"

                // The subject uses event.id, which saveEvent fills from the database insert before
                // calling here.
                val mailSubject =
                    "Event ID:${event.id} organization:${event.organisation} user:${user?.firstName} ${user?.lastName}"

                // The SMTP server is a setting, by default MailManager's own.
                val preferences = TnaApplication.encryptedSharedPreferences
                // Host and port fall back to MailManager's defaults when unset, and a non-numeric
                // port also uses the default.
                MailManager.sendEmailInBackground(
                    toEmail = mailReceiverAddress,
                    subject = mailSubject,
                    message = mailBody,
                    smtpHost = preferences.getString(getString(R.string.PREF_KEY_SETTINGS_MAIL_SMTP_HOST), null)
                        ?: MailManager.APP_MAIL_SMTP_HOST,
                    smtpPort = preferences.getString(getString(R.string.PREF_KEY_SETTINGS_MAIL_SMTP_PORT), null)?.toIntOrNull()
                        ?: MailManager.APP_MAIL_SMTP_PORT
                )
            }
        } else {
            Log.w("appdebug->", "sendMail: Mail sending is NOT active")
        }
    }

    ///////////////////////// BEEPING /////////////////////////

    private fun flashGreenLightFor(seconds: Int) {
        // Turns the green light on through the model's API and then launches that model's timed
        // coroutine with the same seconds value; other device types get no light.
        when (getDeviceType()) {
            DeviceType.HF_X05 -> {
                ledAPI.ledControl(77, 1)
                lifecycleScope.launch {
                    flashGreenLightLedFor(seconds)
                }
            }

            DeviceType.TELPO -> {
                mCommonUtilTelpo?.setColorLed(100201, 3, 255)
                lifecycleScope.launch {
                    flashGreenLightTelpoFor(seconds)
                }
            }

            else -> {}
        }
    }

    /**
     * A missing device-model setting or one fromDeviceType does not know gives
     * DEFAULT_DEVICE_TYPE.
     */
    internal fun getDeviceType() =
        DeviceType.fromDeviceType(
            TnaApplication.encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_MODEL), DEFAULT_DEVICE_TYPE.deviceType)
                ?: DEFAULT_DEVICE_TYPE.deviceType
        ) ?: DEFAULT_DEVICE_TYPE

    /**
     * The import alias makes this call reach the top-level flashRedLightFor rather than recurse
     * into this member of the same name.
     */
    private fun flashRedLightFor(times: Int) {
        lifecycleScope.launch { flashRedLightCoroutine(times) }
    }

    /**
     * ToneGenerator can throw RuntimeException when it cannot be created; that is reported instead
     * of crashing. The generator is released later by releaseToneAfterDelay.
     */
    internal fun playErrorTone() {
        try {
            val toneG = ToneGenerator(AudioManager.STREAM_MUSIC, 100) // 100 is volume
            toneG.startTone(ToneGenerator.TONE_SUP_ERROR, 100) // duration in ms
            // Stop the tone after some time (to let it play)
            lifecycleScope.launch {
                releaseToneAfterDelay(toneG)
            }
        } catch (e: RuntimeException) {
            FirebaseCrashlytics.getInstance()
                .recordException(e)

            e.printStackTrace()
        }
    }

    /**
     * The flag is cleared before capture, so a denial callback arriving later does not send the
     * event a second time; PhotoService reports back through the CaptureListener methods.
     */
    fun takePhoto(event: EventsRow, user: UsersRow?) {
        cameraPermissionInProgress = false
        photoService.takePhoto(event, user) { onException(it) }
    }

    /**
     * Both denial callbacks lead to the same handling, so a plain denial and "never ask again" are
     * treated alike.
     */
    fun showDeniedForCamera() {
        Log.d("appdebug->", "showDeniedForCamera: CALLED")
        afterCameraPermissionDenied()
    }

    fun showNeverAskAgainForCamera() {
        Log.d("appdebug->", "showNeverAskAgainForCamera: CALLED")
        afterCameraPermissionDenied()
    }

    /**
     * Runs only while a capture is pending. It sends the event field, which still holds the
     * placeholder photo, along the same route as saveEvent's no-photo path: server, mail, and
     * Lazarus only when online.
     */
    fun afterCameraPermissionDenied() {
        if (cameraPermissionInProgress) {
            cameraPermissionInProgress = false
            this.showToast(getString(R.string.camera_permission_denied), lifecycleScope)
            // send data
            lifecycleScope.launch(Dispatchers.IO) {
                TnaApplication.eventsService.sendEventToServer(
                    event
                ) { onException(it) }
                sendMail(
                    event,
                    user
                )
                if (!Utils.isNetworkAvailable(context)) {
                    return@launch
                }
                try {
                    LazarusApiServerInterface.getApiService(context)?.let {
                        val response = it.sendDataToLazarus(
                            LazarusData(
                                event,
                                user
                            )
                        )
                    }
                } catch (e: Exception) {
                    Log.e("appdebug->", "saveEvent: error when sending data to lazarus ${e.message}", e)
                }
            }
        }
    }

    //CaptureListener
    override fun onCapturePhotoCompleted(uri: Uri, event: EventsRow, user: UsersRow?) {
        // Success and error both end in afterImageCaptured, so the event is sent either way.
        afterImageCaptured(true, event, user)
    }

    override fun onCapturePhotoError(errorMessage: String, event: EventsRow, user: UsersRow?) {
        onException(Exception(errorMessage))
        afterImageCaptured(false, event, user)
    }

    // OTHER FUNCTIONS
    // this is called by the CaptureListener events
    private fun afterImageCaptured(imageCaptureSuccess: Boolean, event: EventsRow, user: UsersRow?) {
        // On success the file named after the event's database ID is read and its base64 replaces
        // the placeholder photo. On failure, or if encoding yields null, the placeholder stays.
        if (imageCaptureSuccess) {
            // the image file should exist
            val imageFile = File(context.filesDir, "event_${event.id}.jpg")
            // get the encoded image
            Utils.getBase64EncodedPhoto(imageFile) { onException(it) }?.let { event.eventPhoto = it }
        }
        //save the event, with or without the image; the mail and uploads need to be off the main thread
        context.lifecycleScope.launch(Dispatchers.IO) {
            saveEvent(event, user)
        }
    }

    /**
     * The first POI that locationService reports CHECKED_INSIDE sets event.poiId and the on-screen
     * label. The label is cleared after each POI that does not match, and with no POIs stored it
     * is left unchanged.
     */
    private fun checkIfEventInsidePoi() {
        for (poi in PoiDao.getInstance(application as TnaApplication).getAllPois()) {
            val checkLocationResult = TnaApplication.locationService.checkLocation(poi)
            if (checkLocationResult == TnaApplication.locationService.CHECKED_INSIDE) {
                event.poiId = poi.id
                mainViewModel.setPoi(Html.fromHtml(String.format("<b>POI:</b> %s", poi.poiName)).toString())
                break
            }
            mainViewModel.setPoi("")
        }
    }

    // returns true if startTime is unset or more than timeout has passed since it
    private fun hasTimePassed(startTime: Long, time: Long, timeout: Long) = startTime == 0L || (time - startTime) > timeout

    /**
     * The current snackbar is dismissed before the new one is shown. The call suspends until the
     * snackbar closes, and onActionClick runs only when the action button was pressed.
     */
    suspend fun showComposeSnackBar(message: String, actionLabel:String, snackbarHostState: SnackbarHostState, onActionClick: (()-> Unit)? = null) {

            val snackbarData = snackbarHostState.currentSnackbarData
            snackbarData?.dismiss()

            when (val result =  snackbarHostState.showSnackbar(message = message, actionLabel = actionLabel)) {

                SnackbarResult.Dismissed -> {
                    Log.d("appdebug->", "Snackbar dismissed")
                }
                SnackbarResult.ActionPerformed -> {
                    Log.d("appdebug->","RecordButton: Snackbar action performed")
                    if (onActionClick != null) {
                        onActionClick()
                    }
                }
            }

    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Log.d("appdebug->", "onStateChanged: source: ${source}, event: ${event}")
    }

    /**
     * Writes a timestamped NFC status line to Firebase under nfcStatus, the app version and the
     * device IP. Dots are replaced by underscores because Realtime Database keys cannot contain
     * '.'. Without an IP the key uses "No_IP", and push() gives each report its own child.
     */
    private fun checkAndLogNfcStatus() {
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        val isNfcEnabled: Boolean = nfcAdapter?.isEnabled ?: false
        val database = Firebase.database
        val deviceIP = Utils.getLocalIpAddress()?.replace(".", "_") ?: "No_IP"

            val myRef = database.getReference("nfcStatus/AppV"+"${BuildConfig.VERSION_NAME}".replace(".","_"))
                .child("deviceIP_" + deviceIP)
                .push()
        myRef.setValue("${Utils.getCurrentDateTime()}->" +if (isNfcEnabled) "NFC status OK" else "NFC status DISABLED")

        Log.d("appdebug->NFC Status", "NFC je ${ if (isNfcEnabled) "uključen" else "isključen" }")
    }

    /**
     * Called by the framework on touch and key input and by handleCardDetection; it leaves the
     * screen saver and restarts the idle countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()

        if(mainViewModel.appUiState.value == AppViewState.ShowingScreenSaver){
            mainViewModel.setAppUiState(AppViewState.ShowingMainScreen)
        }

        restartIdleTimer()
    }

    /**
     * Cancelling first ensures only one countdown runs at a time.
     */
    fun restartIdleTimer() {
        cancelIdleTimer()
        startIdleTimer()
    }

    /**
     * Settings under 20 seconds start no timer. For example, 60 gives a 60000 ms countdown with a
     * tick each second.
     */
    fun startIdleTimer() {
        if(SCREEN_SAVER_TIME_IN_SECONDS < 20) return

        val seconds = SCREEN_SAVER_TIME_IN_SECONDS * 1000
        screenSaverTimer = object : CountDownTimer(seconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsRemaining = (millisUntilFinished / 1000).toInt()
            }

            // The screen saver replaces only the main screen, so other app states are left as they
            // are when the countdown ends.
            override fun onFinish() {
                if(mainViewModel.appUiState.value == AppViewState.ShowingMainScreen) mainViewModel.setAppUiState(AppViewState.ShowingScreenSaver)
            }
        }.start()
    }

    fun cancelIdleTimer() {
        screenSaverTimer?.cancel()
    }

    /**
     * Hides the status and navigation bars; a swipe shows them briefly.
     */
    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * On success the reader is marked open, set to mCurrentFormat and its read loop is started; a
     * negative result is reported as a reader-open error.
     */
    private fun wiegandOpen() {
        Log.i("appdebug->Wiegand", "wiegandOpen: Called")
        val ret = commonApi?.wiegandOpen() ?: -1
        if (ret >= 0) {
            isWiegandOpen = true
            Log.i("appdebug->Wiegand", "wiegandOpen: Wiegand is oppened")
            commonApi?.wiegandSetReadFormat(mCurrentFormat)
            startWiegandRead()
        } else {
            Log.w("appdebug->Wiegand", "wiegandOpen: Wiegand Open Fail")
            onException(TNAExceptionExternalReader(getString(R.string.reader_open_error)))
        }
    }

    /**
     * Does nothing unless wiegandOpen succeeded; otherwise it closes the reader and cancels the
     * read loop.
     */
    private fun wiegandClose() {
        Log.i("appdebug->Wiegand", "wiegandClose: Called")
        if (!isWiegandOpen) return
        commonApi?.wiegandClose()
        wiegandReadJob?.cancel()
        Log.i("appdebug->Wiegand", "wiegandClose: Wiegand is closed")
    }

    /**
     * The IO loop reads into a 16-byte buffer every 100 ms. Only a 4-byte result is treated as a
     * card and handed to WiegandReadCoroutine on the main thread, and any other result goes to
     * onException. A thrown exception ends the loop, as does cancelling wiegandReadJob.
     */
    private fun startWiegandRead() {
        Log.i("appdebug->Wiegand", "startWiegandRead: Called")
        wiegandReadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                while (commonApi != null) {
                    val buf = ByteArray(16)
                    val ret = commonApi.wiegandRead(buf, buf.size)
                    Log.d("appdebug->Wiegand", "wiegandRead:${ret}")
                    if (ret == 4) {
                        val recv = ByteArray(ret)
                        System.arraycopy(buf, 0, recv, 0, ret)
                        Log.i("appdebug->Wiegand", "Wiegand recv: ${recv.contentToString()}")
                        Log.i("appdebug->Wiegand", "Wiegand recv: ${Util.byteArr2Str(recv)}")

                        withContext(Dispatchers.Main) {
                            WiegandReadCoroutine(this@MainActivity, recv).run()
                        }
                    } else {
                        Log.d("appdebug->Wiegand", "wiegandRead: No data received")
                        onException(TNAExceptionExternalReader(getString(R.string.reader_no_data_received)))

                    }
                    delay(100)
                }
                Log.d("appdebug->Wiegand", "run: commonApi is null")
            } catch (e: Exception) {
                e.printStackTrace()
                onException(e)
            }
        }
    }

    /**
     * openCom returns a file descriptor; a negative value is reported and leaves the port closed.
     */
    private fun open485() {
        Log.i("appdebug->RS485", "open485: Called")
        mComFd = commonApi?.openCom(COM_RS485, 115200, 8, 'N', 1) ?: -1
        if (mComFd < 0) {
            Log.e("appdebug->RS485", "open com[${COM_RS485}] failed!")
            onException(TNAExceptionExternalReader(getString(R.string.reader_open_error)))
        } else {
            Log.d("appdebug->RS485", "open com[${COM_RS485}] success!")
            isRS485Open = true
            startRS485Read()
        }
    }

    /**
     * The read job is cancelled before the descriptor is closed and reset to -1; the call does
     * nothing unless the port was opened.
     */
    private fun close485() {
        Log.i("appdebug->RS485", "close485: Called")
        if (!isRS485Open) return
        RS485ReadJob?.cancel()
        if (mComFd >= 0) {
            commonApi?.closeCom(mComFd)
            mComFd = -1
            Log.i("appdebug->RS485", "close485: RS485 is closed")
        }
    }

    /**
     * The IO loop reads up to 512 bytes per call. Any positive count is copied and passed to
     * handleCardDetection on the main thread as a remote read, followed by a 100 ms pause, while
     * an empty read retries after 10 ms. Exceptions end the loop.
     */
    private fun startRS485Read() {
        Log.i("appdebug->RS485", "startRS485Read: Called")
        RS485ReadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val buf = ByteArray(MAX_RECV_BUF_SIZE + 1)
                while (commonApi != null) {
                    Log.i("appdebug->RS485", "startRS485Read: READING.........................................")
                    val ret = commonApi.readComEx(mComFd, buf, MAX_RECV_BUF_SIZE, 0, 0)
                    if (ret > 0) {
                        // Data available
                        val recv = ByteArray(ret)
                        System.arraycopy(buf, 0, recv, 0, ret)
                        // Logging shows the bytes reversed; the array passed on is not, and
                        // proceedWith reverses it only when that setting is on.
                        Log.d("appdebug->", "startRS485Read: data: ${recv.reversedArray().contentToString()}")
                        Log.d("appdebug->", "startRS485Read: data: ${Util.byteArr2Str(recv.reversedArray())}")
                        // As with Wiegand, the read is a remote reader's card, handled on the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            handleCardDetection(recv, EventSource.REMOTE_NFC_READER, null)
                        }
                        delay(100)
                    } else {
                        Log.d("appdebug->RS485", "readComEx: No data received")
                        delay(10)
                    }
                }
                Log.d("appdebug->RS485", "run: commonApi is null")
            } catch (e: Exception) {
                e.printStackTrace()
                onException(e)
            }
        }
    }


    /**
     * Returns the entry type saveEvent would record, with no side effects, so the access-rights
     * check tests the same direction. Manual mode follows bInOut, the card-stored type wins when
     * given, and otherwise the work mode decides.
     */
    private fun determineEntryType(
        newEntryType: EntryType?,
        cardSerial: String,
        eventSource: EventSource
    ): EntryType {
        // Same order and the same IN_OUT rules as saveEvent, including the user-mode switch and
        // the first-of-day setting.
        return if(!isUsingManualLogin()) {
            if (isSaveEntryTypeToCardModeEnabled() && newEntryType != null) {
                newEntryType
            } else {
                val lastEventInfo =
                    EventsDao.getInstance(application).getLastEventForCard(cardSerial)
                val eventFoundInDatabase = lastEventInfo.first
                val lastEventTime = lastEventInfo.second

                val deviceWorkMode = getDeviceWorkMode()
                when (deviceWorkMode) {
                    DeviceWorkMode.WORK_MODE_IN_OUT -> {
                        if (mainViewModel.userModeInOut.value) {
                            userModeEntryType()
                        } else if (isRestartEventTypeOn() && isBeforeStartOfDay(lastEventTime)) {
                            // On the first event of a new day, start from the configured entry type
                            val firstCheckInEntry =
                                TnaApplication.encryptedSharedPreferences.getString(
                                    getString(R.string.PREF_KEY_FIRST_EVENT_FOR_DAY), "U"
                                ) ?: "U"
                            EntryType.fromStringValue(firstCheckInEntry)
                                ?: EntryType.CHECK_IN
                        } else {
                            if (eventFoundInDatabase) {
                                EntryType.CHECK_OUT
                            } else {
                                EntryType.CHECK_IN
                            }
                        }
                    }
                    DeviceWorkMode.WORK_MODE_IN -> {
                        EntryType.CHECK_IN
                    }
                    DeviceWorkMode.WORK_MODE_OUT -> {
                        EntryType.CHECK_OUT
                    }
                    DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER -> {
                        if (eventSource == EventSource.LOCAL) {
                            EntryType.CHECK_OUT
                        } else {
                            EntryType.CHECK_IN
                        }
                    }
                }
            }
        } else {
            if (bInOut == 1.toByte()) {
                EntryType.CHECK_IN
            } else {
                EntryType.CHECK_OUT
            }
        }
    }

    /**
     * Compares a "yyyy-MM-dd HH:mm:ss" timestamp with today's midnight in the default time zone; a
     * null or empty value counts as before. An event at 23:50 the day before gives true, and one
     * at 00:05 today gives false.
     */
    fun isBeforeStartOfDay(eventTime: String?): Boolean {
        if (eventTime.isNullOrEmpty()) return true

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val lastEventDate = formatter.parse(eventTime) ?: return true

        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = calendar.time

        return lastEventDate.before(startOfDay)
    }

    fun isRestartEventTypeOn(): Boolean {
        return TnaApplication.encryptedSharedPreferences.getBoolean(
            getString(R.string.PREF_KEY_RESTART_EVENT_TYPE), false
        )
    }
    /**
     * Offline, the user is told data will sync later, but the request is queued either way.
     */
    internal fun setupImmediateSyncDataWork() {
        if (!Utils.isNetworkAvailable(this)) {
            val message = getString(R.string.data_will_sync_when_network_available)
            this.showToast(message, this.lifecycleScope)
        }
        (application as TnaApplication).setupImmediateSyncDataRequest()
    }

    /**
     * Does nothing if a session already exists or if either saved credential is empty; any
     * exception during the attempt becomes a login-error toast.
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
                // LoginSuccessHandler creates the session and starts an immediate sync;
                // LoginFailureHandler reports the failure.
                LoginCoroutine(userLoginRegistrationService, this@MainActivity).run()
            } catch (e: Exception) {
                val message = getString(R.string.error_message_login) + ": " + e.toString()
                this@MainActivity.showToast(message,
                    this@MainActivity.lifecycleScope
                )
            }
        }
    }
}

/**
 * Only one toast is shown at a time: the current one in ToastManager is cancelled before the new
 * one is created. The toast is built and shown on Main, so callers may be on IO coroutines, and it
 * appears only while the given scope is alive.
 */
fun Context.showToast(message: String, coroutineScope: CoroutineScope) {
    // cancel current toast if activated
    ToastManager.currentToast?.cancel()
    coroutineScope.launch {
        withContext(Dispatchers.Main) {
            // run on UI thread.
            ToastManager.currentToast = Toast.makeText(this@showToast, message, Toast.LENGTH_LONG)
            ToastManager.currentToast?.show()
        }
    }
}
