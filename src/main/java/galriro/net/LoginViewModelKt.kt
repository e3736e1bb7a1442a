@file:JvmName("LoginViewModelKt")

package galriro.net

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
