/*
 * Holds one card's access rule: its date range, daily hours, valid days, blacklist flag and reader
 * type.
 */
package galriro.net.networking.model

data class AccessRight(
    val card_serial: String,
    val start_datetime: String,
    val end_datetime: String,
    val daily_start_time: String,
    val daily_end_time: String,
    val valid_days: List<Int>,
    val is_blacklisted: Int,
    val reader_type: Int
)
