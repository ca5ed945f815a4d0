/*
 * Takes the outcome of deleting one offline region and discards both success and failure.
 */
package com.zenmetor.bridge

import org.maplibre.android.offline.OfflineRegion

class ClearOfflineRegionsDeleteCallback :
    OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() = Unit

    override fun onError(error: String) = Unit
}
