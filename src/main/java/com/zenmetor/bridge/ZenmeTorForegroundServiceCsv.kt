/*
 * Appends a stream payload array to CSV by delegating to appendPayloadToCsv.
 */
package com.zenmetor.bridge

import org.json.JSONArray

internal suspend fun ZenmeTorForegroundService.appendStreamPayload(payload: JSONArray) {
    appendPayloadToCsv(payload)
}
