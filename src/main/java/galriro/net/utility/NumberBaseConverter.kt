package galriro.net.utility

import java.math.BigInteger

/** Card UIDs between their byte, hex and decimal forms. */
object NumberBaseConverter {
    /** Upper-case hex with two digits a byte, in the given order: [0x96, 0x77] gives "9677". */
    fun bin2hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    /** The unsigned decimal value of a hex string: "9677CB2C" gives "2524433196"; "" for "". */
    fun hex2Dec(hex: String): String = if (hex.isEmpty()) "" else BigInteger(hex, 16).toString()
}
