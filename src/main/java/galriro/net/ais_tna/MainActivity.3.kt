package galriro.net.ais_tna

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hibory.DoorApi
import android.net.ConnectivityManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import galriro.net.AppMonitoringState
import galriro.net.DeviceType
import galriro.net.DeviceWorkMode
import galriro.net.EventSource
import galriro.net.MainViewModel
import galriro.net.PowerStatusReceiver
import galriro.net.TNAException
import galriro.net.TNAExceptionReadWriteNDEF
import galriro.net.TNAExceptionUserEntry
import galriro.net.TNANetworkConnectionException
import galriro.net.ais_tna.database.UserDao
import galriro.net.ais_tna.database.UsersRow
import galriro.net.login_and_register.LoginSessionManager
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class MainActivity : AppCompatActivity(),
    CaptureListener, LifecycleEventObserver {

    private lateinit var context: MainActivity
    private val NO_OF_SECONDS_GREEN_LIGHT_ON = 0
    private var bInOut: Byte = 0
    private val MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS: Long = 0 // in milliseconds

    // Variable which has the Time (in millis) of the
    //  previous card read. Needed to prevent consecutive
    //  reading of cards
    private var _startMillis: Long = 0
    private lateinit var mainViewModel: MainViewModel
    private lateinit var networkChangeReceiver: NetworkChangeReceiver
    private val REQUEST_CHECK_LOCATION_SETTINGS = 999

    private var wasDisconnected = false


    private var user: UsersRow? = null


    private lateinit var doorApi: DoorApi
    private lateinit var pendingIntent: PendingIntent // Used for NFC





    private lateinit var preferencesListener: SharedPreferences.OnSharedPreferenceChangeListener


    private fun startExitButtonRead() {
        when(getDeviceType()) {
            DeviceType.HF_X05 -> {
                lifecycleScope.launch(Dispatchers.IO) {

                    while (true) {
                        // Polls the exit button every 100 ms. After a press it waits for the
                        // gate-open signal time, so holding the button down doesn't fire again
                        // while the gate is still open. The loop stops when lifecycleScope is
                        // cancelled, which happens during a delay.
                        if (doorApi.doorExitButtonDetect() == 1) {

                            TnaApplication.recordAppMonitoringStateAsEvent(
                                listOf(AppMonitoringState.EXIT_BUTTON_PRESSED),
                                true
                            )

                            // exitButtonPressed runs on the main thread because this loop runs on
                            // Dispatchers.IO.
                            withContext(Dispatchers.Main) {
                                exitButtonPressed(context)
                            }
                            val gateOpenSignalMS: String? =  TnaApplication.encryptedSharedPreferences.getString(
                                getString(R.string.PREF_KEY_GATE_OPEN_SIGNAL_TIME),
                                "3000"
                            )

                            // The time is stored as a string. A missing or unparsable value such
                            // as "abc" falls back to 3000 ms.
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





    private fun initializeDeviceWorkMode() {
        val deviceWorkingMode: String? = TnaApplication.encryptedSharedPreferences.getString(
            getString(R.string.PREF_KEY_DEVICE_WORK_MODE),
            DeviceWorkMode.WORK_MODE_IN_OUT.stringValue
        )
        if (deviceWorkingMode != null)
            mainViewModel.deviceWorkMode = DeviceWorkMode.fromString(deviceWorkingMode)
    }

    /**
     * Initialize NFC technology. Create NFC adapter and create an intent and "NfcAdapter.enableForegroundDispatch"
     * object which is used to give preference to this app (in front of other apps) to read tags.
     *
     * @param savedInstanceState
     */
    private fun initializeNFC(savedInstanceState: Bundle?) {
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null)
            showToast(this, getString(R.string.msg_no_nfc), lifecycleScope)


        // Only warns on a fresh start, so a recreated activity doesn't repeat the toast. With no
        // adapter at all, isEnabled is null, so this warning also shows after the no-NFC one.
        if (null == savedInstanceState && nfcAdapter?.isEnabled != true)
            showToast(
                this,
                getString(R.string.nfc_not_enabled),
                lifecycleScope
            )

        // SINGLE_TOP makes tag intents reach onNewIntent of this instance instead of opening a new
        // activity.
        val intent = Intent(this, javaClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it dispatches a tag.
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_MUTABLE
        )
    }


    /**
     * Initialization method for observing network connectivity status when app is opened
     */
    private fun initNetworkObserver() {

        networkChangeReceiver = NetworkChangeReceiver { isConnected ->

            Log.d(
                "appdebug->",
                "initNetworkObserver: networkState CHANGED is connected: $isConnected"
            )
            if (isConnected) {

                // The reconnect work runs only after a disconnect has been seen. A connected
                // broadcast that arrives on registration doesn't trigger it.
                if (wasDisconnected) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        onNetworkReconnected(context)
                    }
                }

            } else {
                wasDisconnected = true
            }

        }

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        // Must be unregistered in onDestroy, which happens there.
        registerReceiver(networkChangeReceiver, filter)

    }


    private lateinit var powerStatusReceiver: PowerStatusReceiver
    private var screenSaverTimer: CountDownTimer? = null

    override fun onDestroy() {
        TnaApplication.encryptedSharedPreferences.unregisterOnPrefChangeListener(preferencesListener)
        unregisterReceiver(networkChangeReceiver)
        wiegandClose()
        close485()
        unregisterReceiver(powerStatusReceiver)

        super.onDestroy()

    }

    /**
     * Function that displays relevant message to the user if
     * an exception is thrown during the execution of the app.
     * @param exception the exception that was thrown
     */
    fun onException(exception: Exception) {

        // Branch order matters. An exception that matches several types is handled only by the
        // first matching branch.
        if (exception is TNAExceptionUserEntry) {
            Log.w("appdebug->", "TNAExceptionCheckInOut: " + exception.message)
            showToast(this, exception.message, lifecycleScope)
            flashRedLightFor(3)
        } else if (exception is TNAExceptionReadWriteNDEF) {
            Log.w(
                "appdebug->",
                "TNAExceptionReadWriteNDEF: " + exception.message
            )
            Utils.logGenericException(exception)
            showToast(this, getString(R.string.nfc_write_problem), lifecycleScope)
            flashRedLightFor(3)

        } else if (exception is TNANetworkConnectionException) {
            // Network errors are not sent to Crashlytics. They are only recorded as a monitoring
            // event, with a toast when displayMessage is set.
            if (exception.displayMessage)
                showToast(this, exception.message, lifecycleScope)

            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.NETWORK_ERROR), false)

        } else if (exception is TNAException) {
            Log.w("appdebug->", "TNAException: " + exception.message)
            showToast(this, exception.message, lifecycleScope)
            FirebaseCrashlytics.getInstance().recordException(exception)
            Utils.logGenericException(exception)
        } else {
            exception.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(exception)
            Utils.logGenericException(exception)
        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CHECK_LOCATION_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK ->

                    MainActivityPermissionsDispatcher.startLocationUpdateWithPermissionCheck(this)

                Activity.RESULT_CANCELED ->

                    showToast(
                        this,
                        getString(R.string.consider_enablig_location),
                        lifecycleScope
                    )


            }//end of switch

        }//end of switch

    }

    internal fun onButtonInClicked() {


        //Fetching current user for offline mode and checking if he has card Id.
        //If he does, a check-in event is saved, or else exception is thrown.
        val current = System.currentTimeMillis()
        // Manual check-ins are rate-limited by the same timestamp as card reads. With the minimum
        // at 0 ms, the wait is effectively none.
        if (hasTimePassed(_startMillis, current, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {

            // The timestamp is updated before the user lookup, so an attempt that fails for lack
            // of a card still restarts the wait.
            _startMillis = current
            user = UserDao.getInstance(context.application).getUserForUsername(
                LoginSessionManager.username)


            if (user?.cardSerial.isNullOrEmpty()) {
                onException(
                    TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id))
                )
            } else {
                // 1 marks check-in, and onButtonOutClicked uses 0 for check-out.
                bInOut = 1
                // The !! cannot throw here, because the null-or-empty check above ruled out a null
                // serial.
                saveEvent(user?.cardSerial!!, user, source = EventSource.LOCAL, type = null)
                // NO_OF_SECONDS_GREEN_LIGHT_ON is 0.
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

    internal fun onButtonOutClicked() {


        //Fetching current user for offline mode and checking if he has card Id.
        //If he does, a check-out event is saved, or else exception is thrown.
        val current = System.currentTimeMillis()
        if (hasTimePassed(_startMillis, current, MIN_TIME_BETWEEN_CONSECUTIVE_CARD_READINGS)) {
            _startMillis = current
            user = UserDao.getInstance(context.application).getUserForUsername(
                LoginSessionManager.username)


            if (user?.cardSerial.isNullOrEmpty()) {
                onException(
                    TNAExceptionUserEntry(getString(R.string.msg_user_do_not_have_card_id))
                )
            } else {
                bInOut = 0
                // The "" fallback is never used, because the check above excludes a null or empty
                // serial.
                saveEvent(user?.cardSerial ?: "", user, source = EventSource.LOCAL, type = null)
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


    internal fun onMenuLogoutExit() {

        // If the preference is unset, it defaults to returning to the login screen.
        if (TnaApplication.encryptedSharedPreferences.getBoolean(
                getString(R.string.PREF_KEY_DISPLAY_DISPLAY_LOGIN_SCREEN_ON_START),
                true
            )
        ) {
            LoginSessionManager.logoutUser()
            val newIntent = Intent(context, StartActivity::class.java)
            // CLEAR_TOP removes activities above StartActivity, so back doesn't return here after
            // logout.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(newIntent)
            finish()
        } else {
            // In kiosk mode with the login screen disabled, logout/exit does nothing and the
            // activity stays open.
            if (!Utils.isAppInKioskMode(this)) {
                LoginSessionManager.logoutUser()
                finish()
            }


        }


    }

    public override fun onPause() {
        super.onPause()
        Log.d("appdebug->", "onResume: APP IS onPause state is ${lifecycle.currentState}")

        //Breaking off the foreground preference dispatch from app
        try
        {
            // Foreground dispatch must be disabled before onPause returns. It is re-enabled in
            // onResume.
            NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)


        } catch (exception: Exception) {
            onException(exception)
        }

        // The idle timer is stopped while paused and restarted by restartIdleTimer in onResume.
        screenSaverTimer?.cancel()

    }//end of onPause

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
        Log.d("appdebug->", "onNewIntent: intent action is  is ${intent.action}")
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {

            // The tag extra may be absent, and it is passed on as null.
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            processTagFromCard(tag)
        }
    }








}
