/*
 * Requests autocomplete suggestions from the API client, biased to the current position and tagged
 * with the Places session token.
 */
package com.zenmetor.bridge

fun autocompleteLiveSearch(c: NativeMapController, q: String) = c.apiClient.autocompletePlaces(
            q,
            c.currentLat,
            c.currentLon,
            c.googleKey(),
            c.placesSessionToken,
        )
