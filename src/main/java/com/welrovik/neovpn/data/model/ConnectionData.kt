package com.welrovik.neovpn.data.model

// One traffic sample: rates in bytes per second, totals in bytes.
data class ConnectionData(
    val uploadRate: Long,
    val downloadRate: Long,
    val uploadTotal: Long,
    val downloadTotal: Long
)
