/*
 * Reverse-geocodes a map point on the IO dispatcher, then shows the result in the place sheet back
 * on the caller's context.
 */
package com.zenmetor.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.maplibre.android.geometry.LatLng

suspend fun NativeMapController.resolvePlaceAt(point: LatLng) {
    withContext(Dispatchers.IO) {
        apiClient.reverseGeocode(point.latitude, point.longitude)
    }.let { showPlaceSheet(it) }
}
