/*
 * Writes debug messages to Logcat, all under one fixed tag.
 */
package com.welrovik.neovpn.util

import android.util.Log

fun log(message: String) {
    Log.d("NeoVPN", message)
}
