/*
 * Blinks the red light and plays the error tone once per round, choosing the LED calls by device
 * type; each round is 100 ms on plus a 100 ms gap.
 */
package galriro.net.ais_tna

import galriro.net.DeviceType

import kotlinx.coroutines.delay

suspend fun MainActivity.flashRedLightFor(times: Int) {
    // Zero or negative times gives an empty range, so nothing happens.
    for (i in 0..<times) {
        when (getDeviceType()) {
            DeviceType.HF_X05 -> {
                ledAPI.ledControl(76, 1)
                playErrorTone()

                delay(100)
                ledAPI.ledControl(76, 0)
            }

            DeviceType.TELPO -> {
                mCommonUtilTelpo?.setColorLed(100201, 2, 255)
                playErrorTone()

                delay(100)
                mCommonUtilTelpo?.setColorLed(100201, 2, 0)
            }

            else -> {}
        }

        // Gap between blinks; times = 3 takes about 600 ms, and other device types only wait.
        delay(100)
    }
}
