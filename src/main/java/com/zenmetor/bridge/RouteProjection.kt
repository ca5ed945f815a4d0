package com.zenmetor.bridge

/**
 * Result of projecting the user's current position onto the active route polyline.
 */
data class RouteProjection(
    val nearestSegmentIndex: Int,
    val distanceFromRouteM: Double,
    val distanceAlongRouteM: Double,
    val remainingRouteDistanceM: Double,
    val totalPolylineDistanceM: Double,
    /** The nearest point on the route to the current position. Defaults to 0.0. */
    val projectedLat: Double = 0.0,
    val projectedLon: Double = 0.0,
    /** Bearing in degrees of the road segment the user is projected onto. */
    val segmentBearingDeg: Double = 0.0
)
