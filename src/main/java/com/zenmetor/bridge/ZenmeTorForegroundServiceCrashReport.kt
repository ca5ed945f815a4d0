package com.zenmetor.bridge

import org.json.JSONObject

internal suspend fun ZenmeTorForegroundService.reportCrashAhead(
    safetyBaseUrl: String,
    crashEv: ZenmeTorEngine.CrashEvent,
    sLat: Double,
    sLon: Double,
    first: JSONObject
) {
    // Crash coordinates fall back to the stream fix when absent, and speed is the pre-crash value.
    reportNearbyHazard(
        safetyBaseUrl = safetyBaseUrl,
        type = "crash",
        message = "Possible accident (${crashEv.gForce}g) ahead",
        lat = crashEv.lat ?: sLat,
        lon = crashEv.lon ?: sLon,
        speedKmh = crashEv.preSpeedKmh,
        headingDeg = first.optJSONObject("compass")?.optDouble("headingDeg")
    )
}
