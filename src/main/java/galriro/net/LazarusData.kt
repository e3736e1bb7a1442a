package galriro.net

import galriro.net.ais_tna.database.EventsRow
import galriro.net.ais_tna.database.UsersRow

/**
 * Podaci koje šaljemo na Lazarus API server.
 * Sadrže aktivni događaj i opcionalne korisničke podatke.
 */
data class LazarusData(
    val event: EventsRow,
    val userData: UsersRow?
)
