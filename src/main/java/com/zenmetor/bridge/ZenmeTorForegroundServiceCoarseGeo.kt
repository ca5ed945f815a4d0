package com.zenmetor.bridge

import org.json.JSONObject

/**
 * Uses the stream targetUrl rather than the safety base URL, and primaryCell may be null.
 */
internal suspend fun ZenmeTorForegroundService.requestCoarseGeo(primaryCell: JSONObject?) =
    requestCoarseGeolocation(targetUrl, primaryCell)
