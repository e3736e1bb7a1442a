package galriro.net.utility

/** Card UIDs and reader frames as text for the logs. */
object Util {
    /** The bytes as upper-case hex pairs separated by spaces, e.g. "96 77 CB 2C"; "" for null. */
    fun byteArr2Str(bytes: ByteArray?): String =
        bytes?.joinToString(" ") { "%02X".format(it) } ?: ""
}
