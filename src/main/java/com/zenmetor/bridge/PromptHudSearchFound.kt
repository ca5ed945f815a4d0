/*
 * Searches for places near the current position and keeps at most the first five results.
 */
package com.zenmetor.bridge

fun promptHudSearchFound(c: NativeMapController, q: String) = c.apiClient.searchPlaces(
                    q,
                    c.currentLat,
                    c.currentLon,
                    c.googleKey(),
                ).take(5)
