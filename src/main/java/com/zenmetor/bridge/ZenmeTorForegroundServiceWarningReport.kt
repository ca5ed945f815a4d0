/*
 * Reports an engine safety warning as a nearby hazard, using the stream fix when the warning has
 * no coordinates.
 */
package com.zenmetor.bridge

import org.json.JSONObject

internal suspend fun ZenmeTorForegroundService.reportSafetyWarning(
    safetyBaseUrl: String,
    safetyWarn: ZenmeTorEngine.SafetyWarning,
    lat: Double,
    lon: Double,
    primaryCell: JSONObject
) {
    // The has/isNull check sends null rather than optDouble's NaN when speedKmh is missing.
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = safetyWarn.type,
        message = safetyWarn.message,
        lat = safetyWarn.lat ?: lat,
        lon = safetyWarn.lon ?: lon,
        speedKmh = if (primaryCell.has("speedKmh") && !primaryCell.isNull("speedKmh")) primaryCell.optDouble("speedKmh") else null,
        headingDeg = primaryCell.optJSONObject("compass")?.optDouble("headingDeg")
    )
}
