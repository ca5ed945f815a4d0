/*
 * Holds one computed route; durationS is the only field the route comparators read, and
 * trafficSegments defaults to empty.
 */
package com.zenmetor.bridge

data class NavRoute(
    val distanceM: Int,
    val durationS: Int,
    val points: List<Pair<Double, Double>>,
    val steps: List<NavStep>,
    val summary: String,
    val source: String,
    val trafficSegments: List<TrafficSegment> = emptyList(),
)
