package galriro.net.ais_tna

import com.common.apiutil.pos.CommonUtil
import kotlinx.coroutines.delay

/**
 * Turns the relay off after gateOpenTimeMS. Skipped when mCommonUtilTelpo is null.
 */
suspend fun openDoorAfterDelay(gateOpenTimeMS: Int, activity: MainActivity) {
    delay(gateOpenTimeMS.toLong())
    // Switch the gate relay off once the open time has elapsed
    activity.mCommonUtilTelpo?.setRelayPower(20000015, 0) ?: return
}
