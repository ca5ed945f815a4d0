package com.zenmetor.bridge

import org.json.JSONObject

internal suspend fun ZenmeTorForegroundService.reportSafetyWarning(
    safetyBaseUrl: String,
    safetyWarn: ZenmeTorEngine.SafetyWarning,
    sLat: Double,
    sLon: Double,
    first: JSONObject
) {
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = safetyWarn.type,
        message = safetyWarn.message,
        lat = safetyWarn.lat ?: sLat,
        lon = safetyWarn.lon ?: sLon,
        speedKmh = if (first.has("speedKmh") && !first.isNull("speedKmh")) first.optDouble("speedKmh") else null,
        headingDeg = first.optJSONObject("compass")?.optDouble("headingDeg")
    )
}
