/*
 * Suspends for seconds × 1000 ms (3 gives 3000 ms), then calls ledAPI.ledControl(77, 0).
 */
package galriro.net.ais_tna

import kotlinx.coroutines.delay

suspend fun MainActivity.flashGreenLightLedFor(seconds: Int) {

    delay(seconds * 1000L)
    ledAPI.ledControl(77, 0)
}
