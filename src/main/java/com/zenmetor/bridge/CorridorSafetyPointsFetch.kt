/*
 * Passes a latitude-longitude bounding box and one query point unchanged to the API client's
 * corridor safety-point fetch.
 */
package com.zenmetor.bridge

fun corridorSafetyPointsFetch(c: NativeMapController, minLa: Double, minLo: Double, maxLa: Double, maxLo: Double, qLat: Double, qLon: Double) = c.apiClient.fetchCorridorSafetyPoints(minLa, minLo, maxLa, maxLo, qLat, qLon)
