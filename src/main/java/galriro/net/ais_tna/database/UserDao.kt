/*
 * Keeps a local users table in the shared TnaSQLiteOpenHelper database and looks users up by uid
 * or card serial, by pid or by username. The bulk update rebuilds the whole table from UserData in
 * one transaction, while the other update adds a single UsersRow. Every lookup goes through one
 * private helper that maps the first matching row into a UsersRow. Thumbnails are Base64 strings
 * on the way in and out and BLOBs in the table, and a missing thumbnail is stored as an empty
 * array.
 */
package galriro.net.ais_tna.database

import android.app.Application
import android.content.ContentValues
import android.util.Base64
import galriro.net.networking.model.UserData

/**
 * The constructor is private, so the one shared instance comes from getInstance and holds the
 * Application context.
 */
class UserDao private constructor(val appContext: Application) {

    /**
     * Inserts one row into users and returns its row id, or -1 if the insert fails. The id is left
     * out, so SQLite assigns it. The Base64 thumbnail is stored as its bytes, as the sync stores it.
     */
    fun updateUsers(user: UsersRow): Long {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).writableDatabase

        val values = ContentValues().apply {
            put(UsersRow.USERNAME, user.username)
            put(UsersRow.FIRST_NAME, user.firstName)
            put(UsersRow.LAST_NAME, user.lastName)
            put(UsersRow.CARD_SERIAL, user.cardSerial)
            put(UsersRow.ORGANIZATION, user.organization)
            put(UsersRow.PID, user.pid)
            put(UsersRow.UID, user.uid)
            // A null thumbnail becomes an empty array because the table built by the bulk update
            // declares this column NOT NULL.
            put(UsersRow.THUMBNAIL, user.thumbnail?.let { Base64.decode(it, Base64.DEFAULT) } ?: ByteArray(0))
        }

        return db.insert("users", null, values)
    }

    // Fills a fresh temporary table and swaps it in for the users table in one transaction.
    fun updateUsers(listOfUsers : List<UserData>) {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).writableDatabase
        db.beginTransaction()
        try {
            // Removes any users_new table left behind, so the CREATE TABLE below does not fail on
            // an existing table.
            db.execSQL("DROP TABLE IF EXISTS users_new;")
            // After the rename this schema becomes the users table, so it replaces whatever
            // columns and constraints the old table had.
            db.execSQL(
                """
            CREATE TABLE users_new (
                ${UsersRow.ID} INTEGER PRIMARY KEY AUTOINCREMENT,
                ${UsersRow.USERNAME} TEXT NOT NULL,
                ${UsersRow.FIRST_NAME} TEXT NOT NULL,
                ${UsersRow.LAST_NAME} TEXT NOT NULL,
                ${UsersRow.PID} INTEGER,
                ${UsersRow.UID} TEXT,
                ${UsersRow.CARD_SERIAL} TEXT NOT NULL,
                ${UsersRow.ORGANIZATION} TEXT NOT NULL,
                ${UsersRow.THUMBNAIL} BLOB NOT NULL
            );
        """
            )

            for (user in listOfUsers) {
                // Base64.decode throws IllegalArgumentException on malformed input, which skips
                // setTransactionSuccessful and leaves the old users table in place.
                val thumbnailBytes = user.thumbnail?.let { Base64.decode(it, Base64.DEFAULT) } ?: ByteArray(0)
                val values = ContentValues().apply {
                    put(UsersRow.USERNAME, user.korisnicko_ime)
                    put(UsersRow.FIRST_NAME, user.ime)
                    put(UsersRow.LAST_NAME, user.prezime)
                    put(UsersRow.PID, user.pid)
                    put(UsersRow.UID, user.uid)
                    put(UsersRow.CARD_SERIAL, user.serijski_kartice)
                    // A null organization is stored as an empty string to satisfy its NOT NULL
                    // column.
                    put(UsersRow.ORGANIZATION, user.naziv_org_jed ?: "")
                    put(UsersRow.THUMBNAIL, thumbnailBytes)
                }
                db.insert("users_new", null, values)
            }
            // The drop and the rename both run inside the transaction, so a failure at any step
            // rolls back to the old users table.
            db.execSQL("DROP TABLE IF EXISTS users;")
            db.execSQL("ALTER TABLE  users_new RENAME TO  users;")

            // Without this mark, endTransaction rolls back every step, including the drop.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Closes the cursor once the first row has been read. The database is the shared one and stays
    // open for the other readers and writers.
    private fun getUser(query : String, selectionArgs: Array<String>) : UsersRow? {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).writableDatabase

        // use closes the cursor even when the row is returned early from inside the block.
        db.rawQuery(query, selectionArgs).use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(UsersRow.ID))
                val username = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.USERNAME))

                val firstName = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.FIRST_NAME))
                val lastName = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.LAST_NAME))
                val cardSerial = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.CARD_SERIAL))
                val organization = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.ORGANIZATION))
                // An empty stored array encodes to an empty string, not null, so a user saved
                // without a thumbnail reads back with "".
                val thumbnailBytes = cursor.getBlob(cursor.getColumnIndexOrThrow(UsersRow.THUMBNAIL))
                    ?.let { bytes -> Base64.encodeToString(bytes, Base64.DEFAULT) }
                // The null check is needed because getInt returns 0 for SQL NULL, and 0 could not
                // be told apart from a real pid of 0.
                val pid = if (cursor.isNull(cursor.getColumnIndexOrThrow(UsersRow.PID))) null else cursor.getInt(cursor.getColumnIndexOrThrow(UsersRow.PID))
                val uid = cursor.getString(cursor.getColumnIndexOrThrow(UsersRow.UID))

                return UsersRow(
                    iD = id,
                    username = username,
                    firstName = firstName,
                    lastName = lastName,
                    cardSerial = cardSerial,
                    organization = organization,
                    thumbnail = thumbnailBytes,
                    pid = pid,
                    uid = uid
                )
            }
        }
        return null
    }

    fun getUserForUid(uid : String) : UsersRow? {
        // The same value is bound twice, so it matches either the uid or the card serial, ignoring
        // case. If several rows match, only the first is returned.
        val query = "SELECT * FROM users WHERE ${UsersRow.UID} = ? COLLATE NOCASE OR ${UsersRow.CARD_SERIAL} = ? COLLATE NOCASE"
        return getUser(query, arrayOf(uid, uid) )
    }

    fun getUserForPid(pid : Int) : UsersRow? {
        // The pid is bound as text. The INTEGER affinity of the column turns '42' into 42 for the
        // comparison.
        val query = "SELECT * FROM users WHERE ${UsersRow.PID} = ?"
        return getUser(query, arrayOf(pid.toString()) )
    }

    fun getUserForUsername(username : String) : UsersRow? {
        // Unlike the uid lookup, this match is exact and case-sensitive.
        val query = "SELECT * FROM users WHERE ${UsersRow.USERNAME} = ?"
        return getUser(query, arrayOf(username) )
    }

    fun getUsersTableSize() : Int {
        val db = TnaSQLiteOpenHelper.getInstance(appContext).readableDatabase
        var size = 0
        val cursor = db.rawQuery("SELECT COUNT(*) FROM users", null)
        if (cursor.moveToFirst()) {
            size = cursor.getInt(0)
        }
        cursor.close()
        return size
    }

    companion object {
        @Volatile
        private var instance: UserDao? = null
        fun getInstance(context: Application): UserDao {
            // Double-checked locking: the second check inside synchronized stops two threads from
            // each creating an instance, and @Volatile makes the stored instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: UserDao(context).also { instance = it }
            }
        }
    }
}
