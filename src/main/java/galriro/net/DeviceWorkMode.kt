/*
 * Lists the device work modes, each with matching string and integer codes, and looks a mode up by
 * either code.
 */
package galriro.net

enum class DeviceWorkMode(val stringValue: String, val value: Int) {
    WORK_MODE_IN_OUT("0", 0),
    WORK_MODE_IN("1", 1),
    WORK_MODE_OUT("2", 2),
    WORK_MODE_WITH_EXTERNAL_READER("3", 3)
    ;
    companion object {
        // Precompute a map for fast lookups
        private val mapByString = entries.associateBy { it.stringValue }
        private val mapByInt = entries.associateBy { it.value }

        fun fromString(stringValue: String): DeviceWorkMode? {
            // An unknown code such as "4" returns null.
            return mapByString[stringValue]
        }

        fun fromInt(value: Int): DeviceWorkMode? {
            return mapByInt[value]
        }
    }
}
