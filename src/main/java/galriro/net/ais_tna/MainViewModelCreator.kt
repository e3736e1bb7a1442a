/*
 * Builds MainViewModel with a fresh SavedStateHandle and the application's encrypted shared
 * preferences, ignoring the supplied CreationExtras.
 */
package galriro.net.ais_tna

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import galriro.net.MainViewModel

object MainViewModelCreator : (CreationExtras) -> MainViewModel {
    override fun invoke(extras: CreationExtras): MainViewModel {
        return MainViewModel(SavedStateHandle(), TnaApplication.encryptedSharedPreferences)
    }
}
