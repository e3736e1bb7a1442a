@file:JvmName("MainActivityKt")

package galriro.net.ais_tna

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The previous toast is cancelled on the calling thread before the new one is created. Creating
 * and showing the new toast must happen on Main.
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
