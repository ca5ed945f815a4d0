/*
 * Reports a detected crash to the safety server as a nearby hazard of type crash.
 */
package com.zenmetor.bridge

import org.json.JSONObject

internal suspend fun ZenmeTorForegroundService.reportCrashAhead(
    safetyBaseUrl: String,
    crashEv: ZenmeTorEngine.CrashEvent,
    lat: Double,
    lon: Double,
    primaryCell: JSONObject
) {
    // Event coordinates are used when set; heading comes from the cell's compass object, which may
    // be absent.
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = "crash",
        message = "Possible accident (${crashEv.gForce}g) ahead",
        lat = crashEv.lat ?: lat,
        lon = crashEv.lon ?: lon,
        speedKmh = crashEv.preSpeedKmh,
        headingDeg = primaryCell.optJSONObject("compass")?.optDouble("headingDeg")
    )
}
