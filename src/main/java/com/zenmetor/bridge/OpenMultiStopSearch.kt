package com.zenmetor.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import android.app.AlertDialog
import android.widget.Toast

internal suspend fun NativeMapController.openMultiStopSearch(q: String, dest: NavPlace) {
    val results = withContext(Dispatchers.IO) {
        apiClient.searchPlaces(q, currentLat, currentLon, googleKey())
    }.take(5)
    if (results.isEmpty()) {
        Toast.makeText(activity, "No stop found for $q", Toast.LENGTH_SHORT).show()
        return
    }
    // Labels keep the order of results, so idx selects the matching place.
    val labels = results.map { it.shortName + " · " + NavigationApiClient.formatDistance(it.distanceM) }.toTypedArray()
    AlertDialog.Builder(activity)
        .setTitle("Select Stop")
        .setItems(labels) { _, idx ->
            tripStops.add(results[idx])
            // The first stop in the list, not the one just picked, becomes the active waypoint;
            // every stop is routed, in the order added.
            activeWaypoint = tripStops.firstOrNull()
            updateStopsButtonLabel()
            computeAndPreviewRoute(dest, false)
        }
        .setNegativeButton("Cancel", null)
        .show()
}
