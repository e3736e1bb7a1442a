/*
 * Holds the main screen's UI state. Most values live in the SavedStateHandle and are exposed as
 * StateFlows, so they survive process recreation; the photo, screen states and countdown are plain
 * MutableStateFlows that start from their defaults in each new instance. Several flags take their
 * first value from the encrypted preferences when the handle has no entry for them. Construction
 * starts a repeating IO coroutine that reports device health and re-reads its period from
 * preferences on every cycle. Setters write through the handle. setEventType runs a ten-second
 * countdown back to REGULARNI_PROLAZ, and setDeviceWorkMode and clearEventData map the work mode
 * onto the idle in/out state.
 */
package galriro.net

import android.graphics.Bitmap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import galriro.net.ui.views.EventType
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Duration.Companion.minutes

const val RESET_EVENT_TYPE_DELAY = 10000L

/**
 * encryptedSharedPreferences supplies the initial flag values and the report interval, and it is
 * read during construction, so it must be ready before this ViewModel is created.
 */
class MainViewModel(private val savedStateHandle: SavedStateHandle, private val encryptedSharedPreferences: EncryptedPreferenceDataStore): ViewModel() {
    /**
     * This is lateinit because it is assigned in init through startPeriodicDeviceReportJob.
     * stopPeriodicDeviceReportJob checks isInitialized before it touches the job.
     */
    lateinit var periodicDeviceReportJob: Job
    /**
     * Holds the pending countdown started by setEventType, so that a newer event can cancel it. It
     * stays null until the first non-default event.
     */
    private var resetEventTypeJob: Job? = null

    /**
     * This flow is not backed by the handle, so a new ViewModel instance starts at ShowingMainView
     * whatever was shown before.
     */
    private val _mainScreenViewState = MutableStateFlow<MainScreenViewState>(MainScreenViewState.ShowingMainView)
    val mainScreenViewState: StateFlow<MainScreenViewState> = _mainScreenViewState.asStateFlow()

    private val _appUiState = MutableStateFlow<AppViewState>(AppViewState.ShowingMainScreen)
    val appUiState: StateFlow<AppViewState> = _appUiState.asStateFlow()

    /**
     * The photo is kept out of the SavedStateHandle. It is held in memory only and starts as null
     * in each new instance.
     */
    private val _userPhoto = MutableStateFlow<Bitmap?>(null)
    val userPhoto = _userPhoto.asStateFlow()

    /**
     * Seconds left before setEventType restores REGULARNI_PROLAZ. It is set back to 10 whenever a
     * non-default event starts a countdown.
     */
    private val _countdownSeconds  = MutableStateFlow<Long>(10)
    val countdownSeconds = _countdownSeconds.asStateFlow()

    /**
     * These handle keys are instance vals, and Kotlin runs property initializers in declaration
     * order, so they must stay above the flows that read them. Each key must also be unique,
     * because two flows under one key would share one stored value.
     */
    val TIME_KEY = "time"
    val DATE_KEY = "date"
    val ADDRESS_KEY = "address"
    val GEO_LATITUDE_KEY = "geoLatitude"
    val GEO_LONGITUDE_KEY = "geoLongitude"
    val POI_KEY = "poi"
    val CITY_KEY = "city"
    val NAME_KEY = "name"
    val USER_PHOTO_STRING_KEY = "user_photo_string"
    val DEPARTMENT_KEY = "department"
    val USERNAME_KEY = "username"
    val DISPLAY_USERNAME_KEY = "displayUsername"
    val DISPLAY_ORGANIZATION_UNIT_KEY = "displayOrganizationUnit"
    val DISPLAY_COORDINATES_KEY = "displayCoordinates"
    val CARD_ASSIGNED_KEY = "cardAssigned"
    val CARD_SERIAL_KEY = "card_serial"
    val READER_STATUS_KEY = "readerStatus"
    val MANUAL_CHECK_IN_OUT = "manualLogin"
    val REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER = "reverseByteOrderForExternalReader"
    val IS_CHECKIN_WITH_PIN_ENABLED = "checkInWithPIN"
    val DEVICE_WORK_MODE_KEY = "deviceWorkMode"
    val USER_MODE_IN_OUT = "userModeInOut"//Only for selection of in or out modes while checked in-out enabled
    val EVENT_TYPE_KEY = "eventType" // Holds the current event type
    val PASSWORD_DIALOG_KEY = "passwordDialog"
    val MAIN_VIEW_IN_OUT_STATE_KEY = "mainViewInOutState"
    val USER_MODE_IN_OUT_STATE_KEY = "userModeInOutState"

    // Exposed StateFlows for different UI data
    val time: StateFlow<String> = savedStateHandle.getStateFlow(TIME_KEY, "")
    /**
     * getStateFlow uses its second argument only when the handle has no entry for the key. After a
     * restore, the saved value wins over that default and over any preference.
     */
    val date: StateFlow<String> = savedStateHandle.getStateFlow(DATE_KEY, "")
    val address: StateFlow<String> = savedStateHandle.getStateFlow(ADDRESS_KEY, "")
    /**
     * Coordinates are kept as strings, and "0.0" is the value before any location has been set.
     */
    val geoLatitude: StateFlow<String> = savedStateHandle.getStateFlow(GEO_LATITUDE_KEY, "0.0")
    val geoLongitude: StateFlow<String> = savedStateHandle.getStateFlow(GEO_LONGITUDE_KEY, "0.0")
    val poi: StateFlow<String> = savedStateHandle.getStateFlow(POI_KEY, "")
    val city: StateFlow<String> = savedStateHandle.getStateFlow(CITY_KEY, "")
    val name: StateFlow<String> = savedStateHandle.getStateFlow(NAME_KEY, "")
    val department: StateFlow<String> = savedStateHandle.getStateFlow(DEPARTMENT_KEY, "")
    val username: StateFlow<String> = savedStateHandle.getStateFlow(USERNAME_KEY, "")
    /**
     * The preference is read once, here, using the key string from the application context. Later
     * preference edits reach this flow only through setDisplayUserName and the similar setters.
     */
    val displayUserName: StateFlow<Boolean> = savedStateHandle.getStateFlow(DISPLAY_USERNAME_KEY, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_DISPLAY_USERNAME),false))
    val displayOrganizationUnit: StateFlow<Boolean> = savedStateHandle.getStateFlow(DISPLAY_ORGANIZATION_UNIT_KEY, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_DISPLAY_ORGANIZATION_UNIT),true))
    val displayCoordinates: StateFlow<Boolean> = savedStateHandle.getStateFlow(DISPLAY_COORDINATES_KEY, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_DISPLAY_COORDS),false))
    /**
     * Starts as true, and clearEventData restores true. A false value comes from setCardAssigned.
     */
    val cardAssigned: StateFlow<Boolean> = savedStateHandle.getStateFlow(CARD_ASSIGNED_KEY, true)
    val cardSerial: StateFlow<String> = savedStateHandle.getStateFlow(CARD_SERIAL_KEY, "")
    val manualCheckInOut: StateFlow<Boolean> = savedStateHandle.getStateFlow(MANUAL_CHECK_IN_OUT, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_MANUAL_CHECK_IN_OUT),false))
    val reverseByteOrderForExternalReader: StateFlow<Boolean> = savedStateHandle.getStateFlow(REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER),false))
    val isCheckInWithPinEnabled: StateFlow<Boolean> = savedStateHandle.getStateFlow(IS_CHECKIN_WITH_PIN_ENABLED, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_PIN_CHECK_IN_OUT),false))
    /**
     * getString can return null, so the elvis operator repeats the WORK_MODE_IN_OUT fallback. The
     * flow holds DeviceWorkMode.stringValue text, which clearEventData compares against each mode.
     */
    val deviceWorkMode: StateFlow<String> = savedStateHandle.getStateFlow(DEVICE_WORK_MODE_KEY,encryptedSharedPreferences.getString(TnaApplication.appContext.getString(R.string.PREF_KEY_DEVICE_WORK_MODE),DeviceWorkMode.WORK_MODE_IN_OUT.stringValue)?:DeviceWorkMode.WORK_MODE_IN_OUT.stringValue)
    val userModeInOut: StateFlow<Boolean> = savedStateHandle.getStateFlow(USER_MODE_IN_OUT, encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_USER_MODE_IN_OUT),false))
    /**
     * The enum value is stored directly in the handle. REGULARNI_PROLAZ is the default that
     * setEventType counts back to.
     */
    val eventType: StateFlow<EventType> = savedStateHandle.getStateFlow(EVENT_TYPE_KEY, EventType.REGULARNI_PROLAZ)
    val isPasswordDialogShowed: StateFlow<Boolean> = savedStateHandle.getStateFlow(PASSWORD_DIALOG_KEY,false)
    /**
     * Idle corresponds to WORK_MODE_IN_OUT in setDeviceWorkMode. A value saved by an earlier
     * process takes precedence over this default.
     */
    val mainViewInOutState: StateFlow<MainViewInOutState> = savedStateHandle.getStateFlow(MAIN_VIEW_IN_OUT_STATE_KEY, MainViewInOutState.Idle)
    val userModeInOutState: StateFlow<UserModeInOutState> = savedStateHandle.getStateFlow(USER_MODE_IN_OUT_STATE_KEY, UserModeInOutState.In)

    /**
     * Runs after every property above has been set, so the job can read
     * encryptedSharedPreferences. The first report is sent as soon as the coroutine starts, not
     * after one period.
     */
    init {
        startPeriodicDeviceReportJob {
            // Network availability is checked on every cycle, so a loss of connectivity is
            // reported as NETWORK_ERROR on the next run.
            if(Utils.isNetworkAvailable(TnaApplication.appContext)){
                // Sends a heartbeat event reporting that the device is working.
                TnaApplication.recordAppMonitoringStateAsEvent(appState = listOf(AppMonitoringState.ALL_OK),true)
            } else{
                TnaApplication.recordAppMonitoringStateAsEvent(appState = listOf(AppMonitoringState.NETWORK_ERROR),false)
            }
        }
    }


    // Function to start periodic device report job
    fun startPeriodicDeviceReportJob(action: () -> Unit) {
        // viewModelScope cancels this loop when the ViewModel is cleared, and isActive also ends
        // it after stopPeriodicDeviceReportJob cancels it. The action runs before the first delay.
        periodicDeviceReportJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                action()
                // The interval is re-read on every cycle, so a new setting takes effect once the
                // current wait ends. For example, a stored "30" gives 30 minutes, which is
                // 1,800,000 ms, while "abc" or a missing value falls back to 15 minutes, which is
                // 900,000 ms.
                val repeatPeriod = encryptedSharedPreferences.getString(
                    TnaApplication.appContext.getString(R.string.PREF_KEY_REPORT_DEVICE_OK_STATUS_TIME_INTERVAL),
                    "15") // Defaults to 15 minutes
                    ?.toIntOrNull() ?: 15

                delay(repeatPeriod.minutes.inWholeMilliseconds)
            }
        }
    }


    // Function to stop periodic device report job
    fun stopPeriodicDeviceReportJob() {
        // The isInitialized check stops a call made before the lateinit assignment from throwing
        // UninitializedPropertyAccessException.
        if (::periodicDeviceReportJob.isInitialized && periodicDeviceReportJob.isActive) {
            periodicDeviceReportJob.cancel() // Stops the coroutine
        }
    }

    // Functions to update StateFlow values (using savedStateHandle to persist them)
    fun setTime(newTime: String) {
        // Writing through the handle both saves the value and emits it on the getStateFlow flow
        // for the same key; the setters below work the same way.
        savedStateHandle[TIME_KEY] = newTime
    }

    fun setDate(newDate: String) {
        savedStateHandle[DATE_KEY] = newDate
    }

    fun setAddress(newAddress: String) {
        savedStateHandle[ADDRESS_KEY] = newAddress
    }

    fun setGeoLatitude(newLatitude: String) {
        savedStateHandle[GEO_LATITUDE_KEY] = newLatitude
    }

    fun setGeoLongitude(newLongitude: String) {
        savedStateHandle[GEO_LONGITUDE_KEY] = newLongitude
    }

    fun setPoi(newPoi: String) {
        savedStateHandle[POI_KEY] = newPoi
    }

    fun setCity(newCity: String) {
        savedStateHandle[CITY_KEY] = newCity
    }

    fun setName(newName: String) {
        savedStateHandle[NAME_KEY] = newName
    }

    fun setUserPhoto(photoBitmap: Bitmap?) {
        // This only updates memory; the bitmap is never placed in the handle.
        _userPhoto.value = photoBitmap
    }

    fun setDepartment(newDepartment: String) {
        savedStateHandle[DEPARTMENT_KEY] = newDepartment
    }

    fun setUsername(newUsername: String) {
        savedStateHandle[USERNAME_KEY] = newUsername
    }

    fun setDisplayUserName(display: Boolean) {
        // Overrides the preference-derived initial value for this ViewModel only. The preference
        // itself is not written here.
        savedStateHandle[DISPLAY_USERNAME_KEY] = display
    }

    fun setDisplayOrganizationUnit(display: Boolean) {
        savedStateHandle[DISPLAY_ORGANIZATION_UNIT_KEY] = display
    }

    fun setDisplayCoordinates(display: Boolean) {
        savedStateHandle[DISPLAY_COORDINATES_KEY] = display
    }

    fun setCardAssigned(isAssigned: Boolean) {
        savedStateHandle[CARD_ASSIGNED_KEY] = isAssigned
    }

    fun setCardSerial(newCardSerial: String) {
        savedStateHandle[CARD_SERIAL_KEY] = newCardSerial
    }


    fun setManualLogin(value: Boolean) {
        savedStateHandle[MANUAL_CHECK_IN_OUT] = value
    }

    fun setReverseByteOrder(reverseByteOrder: Boolean) {
        savedStateHandle[REVERSE_BYTE_ORDER_FOR_EXTERNAL_READER] = reverseByteOrder
    }

    fun setCheckInWithPin(value: Boolean){
        savedStateHandle[IS_CHECKIN_WITH_PIN_ENABLED] = value
    }


    fun setDeviceWorkMode(value: DeviceWorkMode?) {
        // null stores the WORK_MODE_IN_OUT text but leaves mainViewInOutState as it is. Passing
        // WORK_MODE_IN_OUT instead also resets the state to Idle.
        if (value == null) {
            savedStateHandle[DEVICE_WORK_MODE_KEY] = DeviceWorkMode.WORK_MODE_IN_OUT.stringValue

        } else{
            savedStateHandle[DEVICE_WORK_MODE_KEY] = value.stringValue
            // OUT and WITH_EXTERNAL_READER both map to IdleOut, IN maps to IdleIn and IN_OUT maps
            // to Idle. clearEventData repeats this mapping, so change both places together.
            when(value){
                DeviceWorkMode.WORK_MODE_OUT -> {
                    setMainViewInOutState(MainViewInOutState.IdleOut)
                }
                DeviceWorkMode.WORK_MODE_IN -> {
                    setMainViewInOutState(MainViewInOutState.IdleIn)
                }
                DeviceWorkMode.WORK_MODE_IN_OUT -> {
                    setMainViewInOutState(MainViewInOutState.Idle)
                }
                DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER -> {
                    setMainViewInOutState(MainViewInOutState.IdleOut)
                }
                else -> {}
            }
        }

    }

    // Function to update the event type and reset after 10 seconds
    fun setEventType(eventType: EventType) {
        // The new type is written before the old countdown is cancelled, so collectors see it at
        // once.
        savedStateHandle[EVENT_TYPE_KEY] = eventType

        // Cancel previous countdown if a new event is triggered
        resetEventTypeJob?.cancel()

        // Example: a non-default type at t=0 shows the countdown 10, 9, … down to 0 after ten
        // one-second waits, about 10 s, and then the recursive call writes REGULARNI_PROLAZ. A
        // second non-default type at t=4 cancels the first job, and the count restarts at 10.
        if (eventType != EventType.REGULARNI_PROLAZ) {
            // Start a new countdown to reset to default after 10 seconds
            resetEventTypeJob = viewModelScope.launch {
                _countdownSeconds.value = 10
                while (_countdownSeconds.value > 0) {
                    delay(1000)
                    // Cancellation takes effect at delay, so a cancelled countdown stops before it
                    // can call setEventType.
                    _countdownSeconds.value -= 1
                }
                // This recursive call takes the else branch, which switches the screen back to
                // ShowingMainView.
                setEventType(EventType.REGULARNI_PROLAZ)
            }
        } else{
            // Passing REGULARNI_PROLAZ directly also lands here, and countdownSeconds keeps
            // whatever value it last had.
            setMainScreenViewState(MainScreenViewState.ShowingMainView)
        }
    }

    fun passwordDialog(shouldShow: Boolean) {
        // Only records the flag in the handle. Whoever collects isPasswordDialogShowed decides how
        // to show the dialog.
        savedStateHandle[PASSWORD_DIALOG_KEY] = shouldShow
    }


    fun setMainViewInOutState(state: MainViewInOutState) {
        // Also called from setDeviceWorkMode and clearEventData.
        savedStateHandle[MAIN_VIEW_IN_OUT_STATE_KEY] = state
    }

    fun setMainScreenViewState(state: MainScreenViewState){
        // Not saved in the handle, so a new instance starts again at ShowingMainView.
        _mainScreenViewState.value = state
    }

    fun setAppUiState(newState: AppViewState){
        // Calls only for the main layout views, not to confuse with mainViewInOutState
        _appUiState.value = newState
    }

    fun setUserModeInOut(value: Boolean) {
        savedStateHandle[USER_MODE_IN_OUT] = value
    }

    fun setUserModeInOutState(state: UserModeInOutState) {
        // Stored as a Parcelable so that it can live in the handle. It defaults to In.
        savedStateHandle[USER_MODE_IN_OUT_STATE_KEY] = state
    }

    fun clearEventData() {
        // Does nothing while manual check-in/out is enabled, so the last event's fields stay in
        // place. Location fields, the event type and the user mode are never touched here.
        if (!manualCheckInOut.value) {
            setTime("")
            setDate("")
            setName("")
            setDepartment("")
            setUsername("")
            setCardAssigned(true)
            setCardSerial("")
            setUserPhoto(null)
            // The work mode is compared as stored text. A value that matches none of the four
            // modes leaves mainViewInOutState unchanged.
            val value = deviceWorkMode.value
            if (value == DeviceWorkMode.WORK_MODE_IN.stringValue) {
                // Device set to check in only mode
                setMainViewInOutState(MainViewInOutState.IdleIn)
            } else if(value == DeviceWorkMode.WORK_MODE_OUT.stringValue){
                // Device set to check out only mode
                setMainViewInOutState(MainViewInOutState.IdleOut)
            } else if(value == DeviceWorkMode.WORK_MODE_IN_OUT.stringValue){
                // Device set to check in out mode
                setMainViewInOutState(MainViewInOutState.Idle)
            } else if(value == DeviceWorkMode.WORK_MODE_WITH_EXTERNAL_READER.stringValue){
                // Device set to work with an external reader
                setMainViewInOutState(MainViewInOutState.IdleOut)
            }
        }
    }

}
