/*
 * Reports a finished photo capture for an event row, with the image Uri on success or an error
 * message on failure, plus an optional user.
 */
package galriro.net.ais_tna

import android.net.Uri
import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow

interface CaptureListener {
    fun onCapturePhotoCompleted(uri: Uri, event: EventsRow, usersRow: UsersRow?)
    fun onCapturePhotoError(errorMessage: String, event: EventsRow, usersRow: UsersRow?)
}
