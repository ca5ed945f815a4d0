/*
 * Pairs one latitude/longitude position with a free-form type string and a label.
 */
package com.zenmetor.bridge

data class RoadSafetyPoint(
    val lat: Double,
    val lon: Double,
    val type: String,
    /** Short human-readable label. */
    val label: String
)
