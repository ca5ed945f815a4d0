/*
 * Gets routes to a destination from the per-place cache or from the routing API on the IO
 * dispatcher. It stores them as the active routes with the first one selected. It then either
 * starts navigation or shows the preview, depending on the start and alternates flags.
 */
package com.zenmetor.bridge

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeMapController.runComputeAndPreviewRoute(
    startActive: Boolean,
    key: String,
    showAlternatesBeforeStart: Boolean,
    dest: NavPlace,
) {
    // Reuse the cached routes for this place when possible instead of asking the API again.
    val routes =
        if (!startActive && cachedPlaceKey == key && cachedPlaceRoutes.isNotEmpty()) {
            cachedPlaceRoutes
        } else if (startActive && showAlternatesBeforeStart && cachedPlaceKey == key && cachedPlaceRoutes.isNotEmpty()) {
            cachedPlaceRoutes
        } else {
            withContext(Dispatchers.IO) {
                apiClient.computeRoutes(
                    currentLat,
                    currentLon,
                    dest.lat,
                    dest.lon,
                    navMode,
                    googleKey(),
                    avoidTolls,
                    avoidHighways,
                    activeWaypoint,
                    tripStops.toList(),
                )
            }
        }

    if (routes.isEmpty()) {
        Toast.makeText(activity, "Could not find a route to ${dest.shortName}", Toast.LENGTH_LONG).show()
        // Only a preview falls back to the place stage; an active start keeps its stage.
        if (!startActive) setStage(NativeMapController.NavStage.PLACE)
        return
    }

    cachedPlaceKey = key
    cachedPlaceRoutes = routes
    activeRoutes = routes
    selectedRouteIndex = 0
    activeRoute = routes.first()

    // For example, starting with alternates but one route found goes straight to navigation, with
    // no picker.
    if (startActive && (!showAlternatesBeforeStart || routes.size <= 1)) {
        startActiveNavigation(activeRoute!!)
    } else {
        showRoutePreview(dest)
        if (showAlternatesBeforeStart && routes.size > 1) {
            Toast.makeText(activity, "${routes.size} routes available — pick a route & tap Start", Toast.LENGTH_SHORT).show()
        }
    }
}
