/*
 * One user record in which pid, uid, naziv_org_jed and thumbnail may be null and the other fields
 * are required.
 */
package galriro.net.networking.model

data class UserData(
    val korisnicko_ime: String,
    val ime: String,
    val prezime: String,
    val pid: String?,
    val uid: String?,
    val serijski_kartice: String,
    val naziv_org_jed: String?,
    val thumbnail: String?
)
