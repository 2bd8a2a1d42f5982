/*
 * The four connection stages, from idle through connecting and connected to disconnecting.
 */
package com.welrovik.neovpn.util

enum class ButtonState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
