/*
 * Holds one turn instruction with its maneuver, its distance and its coordinate.
 */
package com.zenmetor.bridge

data class NavStep(
    val instruction: String,
    val distanceM: Int,
    val maneuver: String,
    val lat: Double,
    val lon: Double,
)
