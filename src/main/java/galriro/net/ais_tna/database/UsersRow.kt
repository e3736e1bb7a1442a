/*
 * Holds one users row as mutable, nullable fields with defaults, and names the columns that
 * UserDao uses in its schema, inserts and queries. The thumbnail field holds Base64 text, while
 * its column stores the decoded bytes.
 */
package galriro.net.ais_tna.database

class UsersRow (
    var iD : Long = 0L,
    var username : String? = null,
    var firstName : String? = null,
    var lastName :String? = null,
    var cardSerial : String? = null,
    var organization : String? = null,
    var thumbnail : String? = null,
    var pid : Int? = null,
    var uid : String? = null

) {
    companion object {
        const val ID = "id"
        const val USERNAME = "username"
        const val FIRST_NAME = "first_name"
        const val LAST_NAME = "last_name"
        const val CARD_SERIAL = "card_serial"
        const val ORGANIZATION = "organization"
        const val THUMBNAIL = "thumbnail"
        const val PID = "pid"
        const val UID = "uid"
    }
}
