/*
 * Passes the captured card bytes to the activity as a card detection tagged REMOTE_NFC_READER.
 */
package galriro.net.ais_tna

import galriro.net.EventSource

internal class WiegandReadCoroutine(private val activity: MainActivity, private val cardData: ByteArray) {
    suspend fun run() {
        activity.handleCardDetection(cardData, EventSource.REMOTE_NFC_READER, null)
    }
}
