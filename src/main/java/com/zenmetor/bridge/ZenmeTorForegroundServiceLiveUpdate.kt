/*
 * Posts a JSON body to the live update endpoint, returning the post result.
 */
package com.zenmetor.bridge

import org.json.JSONObject

internal suspend fun ZenmeTorForegroundService.postLiveUpdate(
    safetyBaseUrl: String,
    body: JSONObject
): Boolean {
    return postJson("$safetyBaseUrl/api/live/update", body.toString())
}
