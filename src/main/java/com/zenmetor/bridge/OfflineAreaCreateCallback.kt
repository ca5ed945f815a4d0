/*
 * On creation, activates the region's download and attaches a progress observer; on failure, posts
 * an OfflineAreaRunnable carrying the error text to the UI thread.
 */
package com.zenmetor.bridge

import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

class OfflineAreaCreateCallback(
    private val controller: NativeMapController,
) : OfflineManager.CreateOfflineRegionCallback {
    override fun onCreate(offlineRegion: OfflineRegion) {
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        offlineRegion.setObserver(
            OfflineRegionProgressObserver(controller, offlineRegion)
        )
    }

    override fun onError(error: String) {
        controller.activity.runOnUiThread(OfflineAreaRunnable(controller, error))
    }

    companion object {
        @JvmStatic
        fun reportInitFailure(controller: NativeMapController, error: String) {
            // Prefixes the raw error text for display.
            controller.onOfflineStatus("Offline init failed: $error")
        }
    }
}
