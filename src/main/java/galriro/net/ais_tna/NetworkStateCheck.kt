/*
 * Callback that records one app monitoring event for current connectivity: ALL_OK with the flag
 * true when a network is available, otherwise NETWORK_ERROR with the flag false.
 */
package galriro.net.ais_tna

import galriro.net.AppMonitoringState
import galriro.net.utility.Utils

internal class NetworkStateCheck(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        recordNetworkState()
    }

    private fun recordNetworkState(){
        if(Utils.isNetworkAvailable(activity.context))
        {
            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.ALL_OK), true)
        }
        else
        {
            TnaApplication.recordAppMonitoringStateAsEvent(listOf(AppMonitoringState.NETWORK_ERROR), false)
        }
    }
}
