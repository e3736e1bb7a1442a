/*
 * Holds the one toast currently shown, shared across the app.
 */
package galriro.net.ais_tna

import android.widget.Toast

/** The toast on screen, so that showToast can cancel it before showing the next one. */
object ToastManager {
    var currentToast: Toast? = null
}
