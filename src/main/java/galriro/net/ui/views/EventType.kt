/*
 * Maps each event type to a numeric code string and a display description, with lookups in both
 * directions.
 */
package galriro.net.ui.views

enum class EventType(val stringValue: String, val description: String) {
    REGULARNI_PROLAZ("1", "Regularni prolaz"),
    SLUZBENI_PROLAZ("2", "Službeni prolaz"),
    VOZILO_PROLAZ("3", "Vozilo prolaz"),
    ODOBRENI_PROLAZ("4", "Odobreni prolaz");

    companion object {
        /**
         * Both maps are built once from the entries. Lookups need an exact match, and an unknown
         * code or description returns null.
         */
        private val byValue = entries.associateBy { it.stringValue }
        private val byDescription = entries.associateBy { it.description }

        fun fromValue(value: String): EventType? {
            return byValue[value]
        }

        fun fromDescription(description: String): EventType? {
            return byDescription[description]
        }
    }
}
