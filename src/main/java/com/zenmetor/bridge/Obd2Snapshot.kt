/*
 * Holds one immutable reading and connection status; Obd2Client replaces it whole on each poll.
 */
package com.zenmetor.bridge

/**
 * Defaults describe the disconnected state; a null number means no reading.
 */
data class Obd2Snapshot(
    val connected: Boolean = false,
    val deviceName: String = "",
    val speedKmh: Int? = null,
    val rpm: Int? = null,
    val coolantC: Int? = null,
    val batteryV: String = "—",
    val dtcCodes: List<String> = emptyList(),
    val status: String = "Disconnected"
)
