package galriro.net

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Predstavlja stanja ekrana koja se koriste u procesu prijave i registracije korisnika.
 * Omogućava sigurno čuvanje stanja prilikom promjene konfiguracije (npr. rotacija ekrana).
 */
sealed class LoginViewState : Parcelable {

    /**
     * Početni ekran (ekran dobrodošlice).
     */
    @Parcelize
    data object ShowingStartScreen : LoginViewState()

    /**
     * Ekran za prijavu korisnika s korisničkim imenom, lozinkom i organizacijom.
     */
    @Parcelize
    data object ShowingLoginScreen : LoginViewState()

    /**
     * Ekran za registraciju korisnika s poljima za korisničko ime, e-mail, organizaciju, lozinku i potvrdu lozinke.
     */
    @Parcelize
    data object ShowingRegisterScreen : LoginViewState()
}
