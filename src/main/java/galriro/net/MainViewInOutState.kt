/*
 * Parcelable in/out states that MainViewModel stores in its SavedStateHandle. It picks IdleIn,
 * IdleOut or Idle from the device work mode.
 */
package galriro.net

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class MainViewInOutState : Parcelable {
    @Parcelize
    data object Idle : MainViewInOutState()

    @Parcelize
    data object IdleIn : MainViewInOutState()
    @Parcelize
    data object IdleOut : MainViewInOutState()
    @Parcelize
    data object In : MainViewInOutState()
    @Parcelize
    data object Out : MainViewInOutState()
}
