/*
 * Suspends for 100 ms, then releases the given tone generator.
 */
package galriro.net.ais_tna

import android.media.ToneGenerator
import kotlinx.coroutines.delay

suspend fun releaseToneAfterDelay(toneGenerator: ToneGenerator) {
    delay(100)
    toneGenerator.release()
}
