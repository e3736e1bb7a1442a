package galriro.net

enum class EntryType(val stringValue: String, val intValue: Int) {
    CHECK_IN("U", 0),
    CHECK_OUT("I", 1)
    ;
    companion object {
        // Reverse map each stringValue to its corresponding Entry Type
        fun fromStringValue(stringValue: String): EntryType? {
            // Case-insensitive: "u" gives CHECK_IN, and unknown strings give null.
            return entries.find { it.stringValue.equals(stringValue, ignoreCase = true) }
        }

        // Reverse mapping from int to enum name
        fun fromInt(intValue: Int): EntryType? {
            // Unknown ints give null rather than a default entry.
            return entries.firstOrNull { it.intValue == intValue }
        }
    }
}
