/*
 * Holds one place with coordinates; an unset distanceM is 0.0, so the distance comparators sort it
 * first.
 */
package com.zenmetor.bridge

data class NavPlace(
    val shortName: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val category: String = "Place",
    val rating: Double? = null,
    val distanceM: Double = 0.0,
    val source: String = "osm",
)
