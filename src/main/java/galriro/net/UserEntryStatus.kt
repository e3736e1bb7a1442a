/*
 * Maps the integer codes 0, 1 and 2 to statuses; fromInt throws IllegalArgumentException for any
 * other code.
 */
package galriro.net

enum class UserEntryStatus(val value: Int) {
    USER_FOUND(0),
    USER_NOT_FOUND(1),
    USER_DOES_NOT_HAVE_ACCESS_RIGHTS(2);

    companion object {
        fun fromInt(value: Int): UserEntryStatus =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Invalid value: $value")
    }
}
