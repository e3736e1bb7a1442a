package galriro.net.ais_tna

import android.hibory.CommonApi
import android.nfc.NfcAdapter
import android.os.CountDownTimer
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.database.database
import galriro.net.AppViewState
import galriro.net.MainViewModel
import galriro.net.TNAExceptionExternalReader
import galriro.net.utility.Util
import galriro.net.utility.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), CaptureListener, LifecycleEventObserver {

    // Main ViewModel
    lateinit var mainViewModel: MainViewModel


    private var SCREEN_SAVER_TIME_IN_SECONDS: Long = 0
    private var screenSaverTimer: CountDownTimer? = null

    private val commonApi: CommonApi? = null
    private val mCurrentFormat = 0
    private var wiegandReadJob: Job? = null
    private var isWiegandOpen = false

    private var RS485ReadJob: Job? = null
    private val COM_RS485 = ""
    private val MAX_RECV_BUF_SIZE = 0
    private var mComFd = -1
    private var isRS485Open = false



    suspend fun showComposeSnackBar(message: String, actionLabel:String, snackbarHostState: SnackbarHostState, onActionClick: (()-> Unit)?) {

            val snackbarData = snackbarHostState.currentSnackbarData
            // showSnackbar queues behind a visible snackbar, so the current one is dismissed to
            // show this one at once.
            snackbarData?.dismiss()

            // Suspends until the snackbar is dismissed or its action is tapped.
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


    private fun checkAndLogNfcStatus() {
        val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        val isNfcEnabled: Boolean = nfcAdapter?.isEnabled ?: false
        val database = Firebase.database
        // Realtime Database keys may not contain '.', so dots become underscores here and in the
        // version name.
        val deviceIP = Utils.localIpAddress?.replace(".", "_") ?: "No_IP"

            val myRef = database.getReference("nfcStatus/AppV"+"${BuildConfig.VERSION_NAME}".replace(".","_"))
                .child("deviceIP_" + deviceIP)
                .push()
        myRef.setValue("${Utils.currentDateTime}->" +if (isNfcEnabled) "NFC status OK" else "NFC status DISABLED")

        Log.d("appdebug->NFC Status", "NFC je ${ if (isNfcEnabled) "uključen" else "isključen" }")
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        // Any touch leaves the screen saver and restarts the countdown.
        if(mainViewModel.appUiState.value == AppViewState.ShowingScreenSaver){
            mainViewModel.setAppUiState(AppViewState.ShowingMainScreen)
        }

        restartIdleTimer()
    }

    fun restartIdleTimer() {
        // The running timer is cancelled first; otherwise its onFinish would still fire alongside
        // the new one.
        cancelIdleTimer()
        startIdleTimer()
    }

    fun startIdleTimer() {
        // Values under 20 seconds leave the screen saver off. For 60, the timer counts down 60000
        // ms, ticking every second.
        if(SCREEN_SAVER_TIME_IN_SECONDS < 20) return

        val seconds = SCREEN_SAVER_TIME_IN_SECONDS * 1000
        screenSaverTimer = object : CountDownTimer(seconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsRemaining = (millisUntilFinished / 1000).toInt()
            }

            override fun onFinish() {
                // Only the main screen gives way to the screen saver, so other states are left
                // alone.
                if(mainViewModel.appUiState.value == AppViewState.ShowingMainScreen) mainViewModel.setAppUiState(AppViewState.ShowingScreenSaver)
            }
        }.start()
    }

    fun cancelIdleTimer() {
        screenSaverTimer?.cancel()
    }


    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            // The hidden bars reappear briefly on swipe.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun wiegandOpen() {
        Log.i("appdebug->Wiegand", "wiegandOpen: Called")
        // A null commonApi counts as a failed open (-1).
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

    private fun wiegandClose() {
        Log.i("appdebug->Wiegand", "wiegandClose: Called")
        // Does nothing unless wiegandOpen succeeded.
        if (!isWiegandOpen) return
        commonApi?.wiegandClose()
        wiegandReadJob?.cancel()
        Log.i("appdebug->Wiegand", "wiegandClose: Wiegand is closed")
    }



    private fun startWiegandRead() {
        Log.i("appdebug->Wiegand", "startWiegandRead: Called")
        wiegandReadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The same stop rules apply as in the RS485 loop, including CancellationException
                // reaching onException.
                while (true && commonApi != null) {
                    val buf = ByteArray(16)
                    val ret = commonApi.wiegandRead(buf, buf.size)
                    Log.d("appdebug->Wiegand", "wiegandRead:${ret}")
                    // Only a read of exactly 4 bytes is passed on. Any other count, including 0 or
                    // negative, reports reader_no_data_received on each 100 ms pass.
                    if (ret == 4) {
                        val recv = ByteArray(ret)
                        System.arraycopy(buf, 0, recv, 0, ret)
                        Log.i("appdebug->Wiegand", "Wiegand recv: ${recv.contentToString()}")
                        Log.i("appdebug->Wiegand", "Wiegand recv: ${Util.byteArr2Str(recv)}")

                        // onWiegandRecv runs on the main thread, because this loop runs on
                        // Dispatchers.IO.
                        withContext(Dispatchers.Main) {
                            onWiegandRecv(this@MainActivity, recv)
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




    private fun open485() {
        Log.i("appdebug->RS485", "open485: Called")
        // The port opens at 115200 baud, 8 data bits, no parity and 1 stop bit. A null commonApi
        // gives -1 and is handled as a failure.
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

    private fun close485() {
        Log.i("appdebug->RS485", "close485: Called")
        if (!isRS485Open) return
        RS485ReadJob?.cancel()
        // mComFd is reset to -1 so closeCom is not called again on the same descriptor.
        if (mComFd >= 0) {
            commonApi?.closeCom(mComFd)
            mComFd = -1
            Log.i("appdebug->RS485", "close485: RS485 is closed")
        }
    }

    private fun startRS485Read() {
        Log.i("appdebug->RS485", "startRS485Read: Called")
        RS485ReadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // One buffer is reused for every read. It holds one byte more than the length
                // passed to readComEx.
                val buf = ByteArray(MAX_RECV_BUF_SIZE + 1)
                // The loop ends only when commonApi is null, the job is cancelled or an exception
                // is thrown. Cancellation raises CancellationException at a suspension point, and
                // the catch below passes it to onException too.
                while (true && commonApi != null) {
                    Log.i("appdebug->RS485", "startRS485Read: READING.........................................")
                    val ret = commonApi.readComEx(mComFd, buf, MAX_RECV_BUF_SIZE, 0, 0)
                    if (ret > 0) {
                        // Data available
                        val recv = ByteArray(ret)
                        // Only the first ret bytes are copied, so bytes left over from a longer
                        // earlier read are not included.
                        System.arraycopy(buf, 0, recv, 0, ret)
                        // reversedArray returns a new array, so only the logged copy is reversed
                        // and recv keeps its received order.
                        Log.d("appdebug->", "startRS485Read: data: ${recv.reversedArray().contentToString()}")
                        Log.d("appdebug->", "startRS485Read: data: ${Util.byteArr2Str(recv.reversedArray())}")
                        delay(100)
                    } else {
                        Log.d("appdebug->RS485", "readComEx: No data received")
                        // After data, the loop waits 100 ms. With nothing read, it polls again
                        // after 10 ms.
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


}
