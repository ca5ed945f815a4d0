/*
 * Tags a whole list of coordinate pairs with one shared level string.
 */
package com.zenmetor.bridge

data class TrafficSegment(
    val points: List<Pair<Double, Double>>,
    val level: String
)
