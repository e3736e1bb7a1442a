/*
 * Lists the screens the app can show as Parcelable singletons, so the current screen can be saved
 * and restored.
 */
package galriro.net

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class AppViewState : Parcelable {

    @Parcelize
    data object ShowingMainScreen : AppViewState()

    @Parcelize
    data object ShowingSettingsScreen : AppViewState()

    @Parcelize
    data object ShowingScreenSaver : AppViewState()
}
