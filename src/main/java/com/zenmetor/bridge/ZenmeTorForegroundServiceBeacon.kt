package com.zenmetor.bridge

internal suspend fun ZenmeTorForegroundService.sendBeaconAndCache(
    safetyBaseUrl: String,
    sLat: Double,
    sLon: Double,
    spdNow: Double,
    headingNow: Double?,
    dScore: Int,
    bLabel: String?
) {
    val nearbyAlerts = fetchNearbyHazards(safetyBaseUrl, sLat, sLon)
    // A failed fetch returns null, which keeps the previous cache instead of clearing it.
    if (nearbyAlerts != null) cachedNearbyAlerts = nearbyAlerts
    val beaconResponse = sendPeerBeacon(
        safetyBaseUrl = safetyBaseUrl,
        lat = sLat,
        lon = sLon,
        speedKmh = spdNow,
        headingDeg = headingNow,
        navMode = activeNavMode,
        drivingScore = dScore,
        drivingLabel = bLabel
    )
    if (beaconResponse != null) {
        // Each field is updated only when present, so absent warnings leave earlier pending values
        // in place.
        beaconResponse.optJSONArray("peers")?.let { cachedNearbyPeers = it }
        beaconResponse.optJSONObject("wrongSideWarning")?.let { pendingPeerWrongSide = it }
        beaconResponse.optJSONObject("flaggedDriverWarning")?.let { pendingFlaggedDriver = it }
    }
}
