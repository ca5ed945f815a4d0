/*
 * Starts a delete for each stored offline region, then posts a MapRunnable to the UI thread;
 * reportCacheCleared sends the cache-cleared text to the controller.
 */
package com.zenmetor.bridge

import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

class ClearOfflineRegionsListCallback(
    private val controller: NativeMapController,
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegions: Array<OfflineRegion>?) {
        // A null list counts as empty, so the runnable is still posted.
        offlineRegions.orEmpty().forEach { region ->
            region.delete(ClearOfflineRegionsDeleteCallback())
        }
        // Posted right after the deletes start, not after they finish.
        controller.activity.runOnUiThread(MapRunnable(controller, 1))
    }

    override fun onError(error: String) {
        // Ignore.
    }

    companion object {
        @JvmStatic
        fun reportCacheCleared(controller: NativeMapController) {
            controller.onOfflineStatus("Offline Map: Cache cleared")
        }
    }
}
