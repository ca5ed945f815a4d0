package com.zenmetor.bridge.car

/**
 * Snapshot of the navigation, network and alert state shown on the car HUD.
 */
data class HudNavSnapshot(
    val isNavigating: Boolean = false,
    val isPreview: Boolean = false,
    val destinationName: String = "",
    val destinationAddress: String = "",
    val currentLat: Double = 23.2224,
    val currentLon: Double = 82.2155,
    val headingDeg: Double = 0.0,
    val currentSpeedKmh: Double = 0.0,
    val speedLimitKmh: Int = 60,
    val turnInstruction: String = "",
    val turnManeuver: String = "straight",
    val turnDistanceM: Double = 0.0,
    val nextTurnInstruction: String = "",
    val nextTurnManeuver: String = "",
    val remainingDistanceM: Double = 0.0,
    val remainingDurationS: Int = 0,
    val routePoints: List<Pair<Double, Double>> = emptyList(),
    val nearestSegIdx: Int = 0,
    val nextTurnLat: Double = Double.NaN,
    val nextTurnLon: Double = Double.NaN,
    val destLat: Double = Double.NaN,
    val destLon: Double = Double.NaN,
    val rsrpDbm: Int? = null,
    val networkLabel: String = "",
    val alertTitle: String = "",
    val alertDetail: String = "",
    val alertSeverity: String = "",
    val alertTimestampMs: Long = 0L,
)
