package unnamed

enum class ButtonState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
