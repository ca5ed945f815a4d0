/*
 * Runs a place search biased to the current position, without trimming the results.
 */
package com.zenmetor.bridge

fun searchQueryList(c: NativeMapController, q: String) = c.apiClient.searchPlaces(q, c.currentLat, c.currentLon, c.googleKey())
