package galriro.net.ais_tna

/** The JSON body of an event upload: the events as a JSON array in text, for the organisation. */
data class SendEventData(
    val action: String,
    val organisation: String,
    val events: String,
    val serverInsert: Int
)
