package com.zenmetor.bridge

import android.app.AlertDialog
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun promptHudDestinationSearch(c: NativeMapController, q: String) {
        // searchPlaces blocks, so the search runs on the IO dispatcher; the pick
        // dialog is then built from the result list.
        val list = withContext(Dispatchers.IO) { promptHudSearchFound(c, q) }
        // The activity may have closed during the search, and the dialog needs a live activity.
        if (c.activity.isFinishing || c.activity.isDestroyed) return
        if (list.isEmpty()) {
            Toast.makeText(c.activity, "No place found for $q", Toast.LENGTH_SHORT).show()
            return
        }
        // Label i describes list[i], so the picked index maps straight back to its place.
        val labels = list.map { "${it.shortName} · ${NavigationApiClient.formatDistance(it.distanceM)}" }.toTypedArray()
        AlertDialog.Builder(c.activity)
            .setTitle("Select Destination")
            .setItems(labels) { _, i ->
                val place = list[i]
                c.computeAndPreviewRoute(place, true)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
