package com.zenmetor.bridge

internal suspend fun ZenmeTorForegroundService.reportDeadZone(
    safetyBaseUrl: String,
    rsrpNow: Int,
    sLat: Double,
    sLon: Double,
    spdNow: Double
) {
    // Heading is sent as null, and the message includes the current RSRP in dBm.
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = "dead_zone",
        message = "Weak signal zone ($rsrpNow dBm)",
        lat = sLat,
        lon = sLon,
        speedKmh = spdNow,
        headingDeg = null
    )
}
