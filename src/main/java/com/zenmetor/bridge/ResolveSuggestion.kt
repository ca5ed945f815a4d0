/*
 * Resolves a picked suggestion through place details, falling back to the first text-search hit
 * for its main text, else null.
 */
package com.zenmetor.bridge

internal fun NativeMapController.resolveSuggestion(
    pid: String,
    token: String,
    pickedSuggestion: NavSuggestion,
): NavPlace? {
    return apiClient.fetchGooglePlaceDetails(
        pid,
        currentLat,
        currentLon,
        googleKey(),
        token,
    ) ?: apiClient.searchPlaces(
        pickedSuggestion.mainText,
        currentLat,
        currentLon,
        googleKey(),
    ).firstOrNull()
}
