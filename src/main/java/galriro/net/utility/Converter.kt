/*
 * Transliterates Serbian Cyrillic text to Latin one character at a time, through a map built once
 * per process.
 */
package galriro.net.utility

/** Text conversions for addresses that the geocoder returns. */
class Converter {
    enum class ConvertType { CYR2LAT }

    fun convertText(text: String, convertType: ConvertType): String = when (convertType) {
        // Characters without a map entry pass through unchanged, and one letter can become two:
        // "Љубљана" gives "Ljubljana". Upper-case Љ gives "Lj", so all-caps text keeps a
        // lower-case j.
        ConvertType.CYR2LAT -> text.map { CYRILLIC_TO_LATIN[it] ?: it.toString() }.joinToString("")
    }

    private companion object {
        // Serbian Cyrillic to Serbian Latin, letter by letter.
        val CYRILLIC_TO_LATIN: Map<Char, String> = run {
            val cyrillic = "АБВГДЂЕЖЗИЈКЛЉМНЊОПРСТЋУФХЦЧЏШ"
            val latin = listOf("A", "B", "V", "G", "D", "Đ", "E", "Ž", "Z", "I", "J", "K", "L", "Lj", "M", "N", "Nj",
                "O", "P", "R", "S", "T", "Ć", "U", "F", "H", "C", "Č", "Dž", "Š")
            cyrillic.indices.flatMap { i ->
                listOf(cyrillic[i] to latin[i], cyrillic[i].lowercaseChar() to latin[i].lowercase())
            }.toMap()
        }
    }
}
