package galriro.net

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import galriro.net.ais_tna.R
import galriro.net.ais_tna.TnaApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Ključevi koji se koriste za spremanje i dohvat podataka iz savedStateHandle.
 * Ovi ključevi omogućavaju spremanje stanja kao što su korisničko ime, lozinka, organizacija, itd.
 */
const val CURRENT_UI_STATE = "ui_login_state"

/** Ključevi koji se odnose na korisničko ime i lozinku za prijavu i registraciju */
const val USERNAME_KEY_LOGIN = "uname_login"
/**
 * Each value must be unique within the SavedStateHandle, or two fields would overwrite each other.
 * Changing a value orphans any state saved under the old string.
 */
const val USERNAME_KEY_REGISTER = "uname_register"
const val PASSWORD_KEY_LOGIN = "pass_login"
const val PASSWORD_KEY_REGISTER = "pass_register"
const val CONFIRMED_PASSWORD_KEY_REGISTER = "conf_pass_register"

/** Ključevi koji se odnose na naziv organizacije i e-mail */
const val ORGANIZATION_KEY_LOGIN = "org_login"
const val ORGANIZATION_KEY_REGISTER = "org_register"
const val E_MAIL_KEY_REGISTER = "email_register"

/**
 * ViewModel koji upravlja korisničkim prijavama, registracijama i stanjem UI-ja.
 */
class LoginViewModel(
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    // UI stanje koje označava trenutno prikazani ekran (Start, Login, Register)
    val uiState: StateFlow<LoginViewState> = this.savedStateHandle.getStateFlow(CURRENT_UI_STATE, LoginViewState.ShowingStartScreen)

    // Polja za korisničko ime i šifru za prijavu i registraciju
    val usernameLogin: StateFlow<String> = this.savedStateHandle.getStateFlow(USERNAME_KEY_LOGIN, "")
    /**
     * Login and register fields use separate keys, so switching between screens keeps each form's
     * input. All of these values are held in SavedStateHandle, so they survive process recreation.
     */
    val usernameRegister: StateFlow<String> = this.savedStateHandle.getStateFlow(USERNAME_KEY_REGISTER, "")
    val passwordLogin: StateFlow<String> = this.savedStateHandle.getStateFlow(PASSWORD_KEY_LOGIN, "")
    val passwordRegister: StateFlow<String> = this.savedStateHandle.getStateFlow(PASSWORD_KEY_REGISTER, "")
    val confirmedPasswordRegister: StateFlow<String> = this.savedStateHandle.getStateFlow(CONFIRMED_PASSWORD_KEY_REGISTER, "")

    // Organizacija koja se koristi za prijavu i registraciju
    val organizationLogin: StateFlow<String> = this.savedStateHandle.getStateFlow(ORGANIZATION_KEY_LOGIN, "")
    val organizationRegister: StateFlow<String> = this.savedStateHandle.getStateFlow(ORGANIZATION_KEY_REGISTER, "")

    // E-mail adresa za registraciju
    val eMailRegister: StateFlow<String> = this.savedStateHandle.getStateFlow(E_MAIL_KEY_REGISTER, "")

    // Postavka "Zapamti me"
    private val _rememberMe = MutableStateFlow(TnaApplication.encryptedSharedPreferences.getBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_REMEMBER_ME), false))
    /**
     * This is a read-only view, and only setRememberMe changes it. The initial value is read once,
     * at construction, from encrypted preferences and defaults to false.
     */
    val rememberMe: StateFlow<Boolean> = this._rememberMe

    /**
     * Postavlja trenutno UI stanje (Start, Login, Register).
     */
    fun setUiState(newUiState: LoginViewState) {
        // Writing the key makes uiState emit the new value. LoginViewState is Parcelable so
        // SavedStateHandle can store it.
        this.savedStateHandle[CURRENT_UI_STATE] = newUiState
    }

    /**
     * Postavlja "Zapamti me" vrijednost i sprema je u šifrirane postavke.
     */
    fun setRememberMe(value: Boolean) {
        // The flow is updated before the preference write, so observers see the new value at once.
        this._rememberMe.value = value
        TnaApplication.encryptedSharedPreferences.putBoolean(TnaApplication.appContext.getString(R.string.PREF_KEY_REMEMBER_ME),  value)
    }

    /**
     * Postavlja korisničko ime za ekran prijave.
     */
    fun setUsernameLogin(value: String) {
        this.savedStateHandle[USERNAME_KEY_LOGIN] = value
    }

    /**
     * Postavlja korisničko ime za ekran registracije.
     */
    fun setUsernameRegister(value: String) {
        this.savedStateHandle[USERNAME_KEY_REGISTER] = value
    }

    /**
     * Postavlja šifru za ekran prijave.
     */
    fun setPasswordLogin(value: String) {
        this.savedStateHandle[PASSWORD_KEY_LOGIN] = value
    }

    /**
     * Postavlja šifru za ekran registracije.
     */
    fun setPasswordRegister(value: String) {
        this.savedStateHandle[PASSWORD_KEY_REGISTER] = value
    }

    /**
     * Postavlja potvrđenu šifru za registraciju.
     */
    fun setConfirmedPasswordRegister(value: String) {
        this.savedStateHandle[CONFIRMED_PASSWORD_KEY_REGISTER] = value
    }

    /**
     * Postavlja naziv organizacije za prijavu.
     */
    fun setOrganizationLogin(value: String) {
        this.savedStateHandle[ORGANIZATION_KEY_LOGIN] = value
    }

    /**
     * Postavlja naziv organizacije za registraciju.
     */
    fun setOrganizationRegister(value: String) {
        this.savedStateHandle[ORGANIZATION_KEY_REGISTER] = value
    }

    /**
     * Postavlja e-mail adresu za registraciju.
     */
    fun setEmailRegister(value: String) {
        this.savedStateHandle[E_MAIL_KEY_REGISTER] = value
    }

    /**
     * Prednapuni polja za prijavu zadanim korisničkim podacima.
     */
    fun preloadFields(username: String, password: String, organization: String) {
        // Only the login fields are filled. Register fields keep whatever they held.
        this.savedStateHandle[USERNAME_KEY_LOGIN] = username
        this.savedStateHandle[PASSWORD_KEY_LOGIN] = password
        this.savedStateHandle[ORGANIZATION_KEY_LOGIN] = organization
    }

    /**
     * Resetira sva polja za prijavu.
     */
    fun resetFields() {
        // Only the login fields are cleared. Register fields and uiState keep their values.
        this.savedStateHandle[USERNAME_KEY_LOGIN] = ""
        this.savedStateHandle[PASSWORD_KEY_LOGIN] = ""
        this.savedStateHandle[ORGANIZATION_KEY_LOGIN] = ""
    }
}
