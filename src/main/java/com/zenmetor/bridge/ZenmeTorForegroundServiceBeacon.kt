/*
 * Fetches nearby hazards and sends a peer beacon, storing whatever each returns in service fields
 * for later reads.
 */
package com.zenmetor.bridge

internal suspend fun ZenmeTorForegroundService.sendBeaconAndCache(
    safetyBaseUrl: String,
    lat: Double,
    lon: Double,
    spdNow: Double,
    headingNow: Double?,
    drivingScore: Int,
    drivingLabel: String?
) {
    val nearbyAlerts = fetchNearbyHazards(safetyBaseUrl, lat, lon)
    // A null fetch keeps the previous alert cache instead of clearing it.
    if (nearbyAlerts != null) cachedNearbyAlerts = nearbyAlerts
    val beaconResponse = sendPeerBeacon(
        safetyBaseUrl = safetyBaseUrl,
        lat = lat,
        lon = lon,
        speedKmh = spdNow,
        headingDeg = headingNow,
        navMode = activeNavMode,
        drivingScore = drivingScore,
        drivingLabel = drivingLabel
    )
    if (beaconResponse != null) {
        // Each key overwrites its field only when present; missing keys leave earlier peers and
        // warnings in place.
        beaconResponse.optJSONArray("peers")?.let { cachedNearbyPeers = it }
        beaconResponse.optJSONObject("wrongSideWarning")?.let { pendingPeerWrongSide = it }
        beaconResponse.optJSONObject("flaggedDriverWarning")?.let { pendingFlaggedDriver = it }
    }
}
