package com.zenmetor.bridge

import org.json.JSONObject

/**
 * Uses the stream targetUrl rather than the safety base URL, and firstObj may be null.
 */
internal suspend fun ZenmeTorForegroundService.requestCoarseGeo(firstObj: JSONObject?) =
    requestCoarseGeolocation(targetUrl, firstObj)
