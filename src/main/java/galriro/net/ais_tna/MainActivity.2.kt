package galriro.net.ais_tna

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.IntentFilter
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import com.common.apiutil.pos.CommonUtil
import com.google.firebase.analytics.FirebaseAnalytics
import galriro.net.MainViewModel
import galriro.net.PowerStatusReceiver
import galriro.net.WebSocketManager
import galriro.net.ais_tna.TnaApplication.Companion.encryptedSharedPreferences
import galriro.net.ais_tna.TnaApplication.Companion.locationService
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.sounds.SoundHandler
import galriro.net.ui.theme.AppTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    lateinit var mainViewModel: MainViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var imeiFactory: IbfmFactory
    lateinit var snackbarHostState: SnackbarHostState
    private var SCREEN_SAVER_TIME_IN_SECONDS: Long = 0
    private lateinit var locationStateReceiver: LocationStateReceiver
    private var soundEffectExitEnter: Int = 0
    private lateinit var soundEffect: SoundHandler
    private lateinit var nfcStatusRunnable: Runnable
    private lateinit var powerStatusReceiver: PowerStatusReceiver
    private lateinit var mCommonUtilTelpo: CommonUtil
    private lateinit var photoService: PhotoService
    private val handler = Handler(Looper.getMainLooper())
    lateinit var context: MainActivity
    /**
     * Held in a field so the registered listener stays referenced while the activity lives; it
     * ignores every change.
     */
    private var preferencesListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.lifecycle.addObserver(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        context = this
        encryptedSharedPreferences.registerOnPrefChangeListener(preferencesListener)
        locationStateReceiver = LocationStateReceiver(locationService)
        // The camera type is stored as a string; a missing or non-numeric value falls back to 0.
        val cameraTypePref =
            encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_CAMERA_TYPE), "0")
                ?.toIntOrNull() ?: 0

        // Initialize photoService with the intended camera type
        photoService = PhotoService(this, cameraTypePref, this, this)

        // A missing or non-numeric preference gives 0.
        SCREEN_SAVER_TIME_IN_SECONDS =
            encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_SCREEN_SAVER_TIME),
                "0"
            )?.toLongOrNull() ?: 0

        setContent {
            val viewModelFactory = InitializerViewModelFactoryBuilder().apply {
                initializer { MainViewModel() }
            }.build()
            // viewModel() returns the activity-scoped instance on every recomposition and across
            // configuration changes, so the initializer runs only when no MainViewModel exists
            // yet.
            mainViewModel = viewModel(factory = viewModelFactory)

            // Keyed on the view model, so observation starts once per instance rather than on
            // every recomposition.
            LaunchedEffect(mainViewModel) {
                observeMainViewModel(this@MainActivity)
            }

            initializeDeviceWorkMode()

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

            // remember keeps the same SnackbarHostState across recompositions, so reassigning the
            // property here always stores that same instance.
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

        if (LoginSessionManager.isLoggedIn()) {
            // Sync work is scheduled only on a fresh start, since a recreated activity (for
            // example after rotation) gets a non-null bundle and would otherwise queue the
            // immediate sync again.
            if (savedInstanceState == null) {
                setupImmediateSyncDataWork()
                (application as TnaApplication).setupPeriodicSyncDataWork(TimeUnit.MINUTES)
            }
        } else {
            // Without an active session nothing is scheduled here; a login with stored credentials
            // is attempted instead.
            tryToLoginUserWithSavedCredentials()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        soundEffect = SoundHandler(2, 3, 100)
        soundEffectExitEnter = soundEffect.load(this, R.raw.job_done, 1)
        imeiFactory = IbfmFactory(applicationContext)
        initializeNFC(savedInstanceState)
        checkLocationEnabledAndStartLocationUpdate()
        initNetworkObserver()

        // Re-posts itself after 600000 ms, so NFC status is logged every 10 minutes on the main
        // looper for as long as the handler keeps it queued.
        nfcStatusRunnable = object : Runnable {
            override fun run() {
                checkAndLogNfcStatus()
                handler.postDelayed(this, 600000)
            }
        }
        // The first check runs as soon as the main looper is free, not after the first 10-minute
        // delay.
        handler.post(nfcStatusRunnable)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val externalConnectedDeviceType =
            encryptedSharedPreferences.getString(
                getString(R.string.PREF_KEY_EXTERNAL_READER_TYPE), "0"
            )

        // Only "1" and "2" open an external reader; "0", null or any other value opens none.
        when (externalConnectedDeviceType) {
            "1" -> wiegandOpen()
            "2" -> open485()
        }

        // The callback ignores the reported power status.
        powerStatusReceiver = PowerStatusReceiver { _ -> }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        registerReceiver(powerStatusReceiver, filter)


        startExitButtonRead()

        // Falls back to an empty URL when no server address has been saved.
        val webSocketUrl = encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_WEBSOCKET_SERVER_URL),
            ""
        ) ?: ""

        // Get device ID from encrypted preferences, or use IBFM to get it if preference is nullOrEmpty
        val deviceId =
            encryptedSharedPreferences.getString(getString(R.string.PREF_KEY_DEVICE_ID), "")
                .takeIf { !it.isNullOrEmpty() } ?: IbfmFactory(applicationContext).getDeviceID()

        websocketManager = WebSocketManager(webSocketUrl, deviceId)
        mCommonUtilTelpo = CommonUtil(this)
    }

}
