/*
 * Holds one search suggestion; every field except mainText and secondaryText has a default, and
 * source defaults to google.
 */
package com.zenmetor.bridge

data class NavSuggestion(
    val placeId: String? = null,
    val mainText: String,
    val secondaryText: String,
    val distanceM: Double? = null,
    val isRecent: Boolean = false,
    val resolvedPlace: NavPlace? = null,
    val source: String = "google",
)
