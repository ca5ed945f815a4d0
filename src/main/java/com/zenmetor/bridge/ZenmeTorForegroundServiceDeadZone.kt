/*
 * Reports the current position as a dead_zone hazard, quoting signal strength in dBm and sending
 * no heading.
 */
package com.zenmetor.bridge

internal suspend fun ZenmeTorForegroundService.reportDeadZone(
    safetyBaseUrl: String,
    rsrpNow: Int,
    lat: Double,
    lon: Double,
    spdNow: Double
) {
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = "dead_zone",
        message = "Weak signal zone ($rsrpNow dBm)",
        lat = lat,
        lon = lon,
        speedKmh = spdNow,
        headingDeg = null
    )
}
