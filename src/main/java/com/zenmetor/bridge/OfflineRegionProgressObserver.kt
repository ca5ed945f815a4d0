/*
 * Turns offline download events into status text for the controller, reporting each on the UI
 * thread. Progress updates show a percentage and size; on completion the download is deactivated
 * and the tile count is reported; errors and tile limits are posted as runnables.
 */
package com.zenmetor.bridge

import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus

import java.util.Locale

class OfflineRegionProgressObserver(
    private val controller: NativeMapController,
    private val offlineRegion: OfflineRegion,
) : OfflineRegion.OfflineRegionObserver {
    override fun onStatusChanged(status: OfflineRegionStatus) {
        // Clamping to at least 1 avoids division by zero before the total is known.
        val required = status.requiredResourceCount.coerceAtLeast(1L)
        val completed = status.completedResourceCount
        // For example, 250 of 1000 resources gives 25; the result stays within 0 to 100 even if
        // completed exceeds required.
        val pct = ((completed * 100L) / required).coerceIn(0L, 100L)
        // Bytes to mebibytes; Locale.US keeps the decimal separator a dot.
        val mb = status.completedResourceSize.toDouble() / (1024.0 * 1024.0)
        controller.activity.runOnUiThread {
            if (status.isComplete) {
                // Marking the region inactive stops further download activity once complete.
                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                controller.onOfflineStatus(
                    "Offline Ready: ${status.completedResourceCount} tiles (${String.format(Locale.US, "%.1f", mb)} MB)"
                )
            } else {
                controller.onOfflineStatus(
                    "Downloading $pct% (${String.format(Locale.US, "%.1f", mb)} MB)..."
                )
            }
        }
    }

    override fun onError(error: OfflineRegionError) {
        controller.activity.runOnUiThread(RunnableDispatcher(1, controller, error))
    }

    override fun mapboxTileCountLimitExceeded(limit: Long) {
        controller.activity.runOnUiThread(OfflineRegionRunnable(controller, limit, 0))
    }

    companion object {
        @JvmStatic
        fun reportDownloadError(controller: NativeMapController, error: OfflineRegionError) {
            controller.onOfflineStatus("Offline download error: ${error.message}")
        }

        @JvmStatic
        fun reportTileLimit(controller: NativeMapController, limit: Long) {
            controller.onOfflineStatus("Offline tile limit reached ($limit)")
        }
    }
}
