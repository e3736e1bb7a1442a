/*
 * Singleton callback that takes whether the device runs on battery, logs the power source, and
 * records one monitoring event, BATTERY_POWERED or EXTERNAL_POWERED, both passed with the flag
 * true.
 */
package galriro.net.ais_tna

import android.util.Log
import galriro.net.AppMonitoringState

object PowerStateListener : (Boolean) -> Unit {
    override fun invoke(isOnBattery: Boolean) {
        if(isOnBattery) {
            Log.d("appdebug->POWER", "onCreate: Uređaj radi na bateriji.")
            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.BATTERY_POWERED), true)
        }
        else{
            Log.d("appdebug->POWER", "onCreate: Uređaj je na spoljašnjem napajanju.")
            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.EXTERNAL_POWERED), true)
        }
    }
}
