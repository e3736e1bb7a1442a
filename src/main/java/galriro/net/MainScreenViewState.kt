/*
 * Parcelable singletons naming the main screen's current view. MainViewModel keeps one of them in
 * a StateFlow that starts at ShowingMainView.
 */
package galriro.net

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class MainScreenViewState : Parcelable {
    @Parcelize
    data object ShowingMainView : MainScreenViewState()

    @Parcelize
    data object ShowingPINEnterView : MainScreenViewState()

    @Parcelize
    data object ShowingSpecialEventTypeView : MainScreenViewState()
}
