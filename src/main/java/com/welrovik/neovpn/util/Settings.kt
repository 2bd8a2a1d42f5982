/*
 * Process-wide mutable holder for the connection start time, read and written directly.
 */
package com.welrovik.neovpn.util

object Settings {

    // The time the connection started, in milliseconds. 0 means unset.
    var connectionStartTime = 0L
}
