/*
 * Immutable record of current weather conditions, with a display icon, label and hazard flag.
 */
package com.zenmetor.bridge

data class WeatherSnapshot(
    val tempC: Double,
    val weatherCode: Int,
    val windKmh: Double,
    val icon: String,
    val label: String,
    val isHazardous: Boolean,
)
