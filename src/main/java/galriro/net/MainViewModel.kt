package galriro.net

/**
 * The L suffix makes this a Long, usable wherever a Long delay is expected.
 */
const val RESET_EVENT_TYPE_DELAY = 10000L
