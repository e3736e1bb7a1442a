package galriro.net

enum class EventSource {
    LOCAL, // Events dispatched by the app
    REMOTE_NFC_READER // Events dispatched by NFC card readers
}
