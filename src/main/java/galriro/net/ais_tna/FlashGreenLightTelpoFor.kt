/*
 * Waits seconds × 1000 ms, then calls mCommonUtilTelpo.setColorLed(100201, 3, 0), skipped if
 * mCommonUtilTelpo is null.
 */
package galriro.net.ais_tna

import kotlinx.coroutines.delay

suspend fun MainActivity.flashGreenLightTelpoFor(seconds: Int) {
    delay(seconds * 1000L)
    mCommonUtilTelpo?.setColorLed(100201, 3, 0)
}
