/*
 * A Parcelable In/Out pair, so MainViewModel can keep the value in its SavedStateHandle.
 */
package galriro.net

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class UserModeInOutState : Parcelable {
    @Parcelize
    data object In : UserModeInOutState()

    @Parcelize
    data object Out : UserModeInOutState()

}
