/*
 * Lets the user add a stop along the current route. Matches are fetched on the IO dispatcher and
 * listed with their distance off the route. The chosen match becomes the active waypoint, and the
 * route to the destination is then recomputed.
 */
package com.zenmetor.bridge

import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun searchAlongActiveRoute(c: NativeMapController, query: String, dest: NavPlace, biasLat: Double, biasLon: Double, route: NavRoute) {
        val matches = withContext(Dispatchers.IO) { searchAlongRouteFound(c, query, biasLat, biasLon, route) }
        if (matches.isEmpty()) {
            Toast.makeText(c.activity, "No $query found near your route", Toast.LENGTH_SHORT).show()
            return
        }
        // Labels keep the order of matches, closest to the route first, so index i in the click
        // handler maps back to matches[i].
        val labels = matches.map { (place, off) -> "${place.shortName} (+${NavigationApiClient.formatDistance(off)} off route)" }.toTypedArray()
        AlertDialog.Builder(c.activity)
            .setTitle("Pick Stop on Way to ${dest.shortName}")
            .setItems(labels) { _, i ->
                c.activeWaypoint = matches[i].first
                c.navWaypointText.text = "Stop: ${matches[i].first.shortName}"
                c.navWaypointStrip.visibility = View.VISIBLE
                Toast.makeText(c.activity, "Added stop: ${matches[i].first.shortName}", Toast.LENGTH_SHORT).show()
                c.computeAndPreviewRoute(dest, true)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
