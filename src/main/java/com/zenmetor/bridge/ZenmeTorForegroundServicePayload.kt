/*
 * Returns the engine's current snapshot as the stream payload array.
 */
package com.zenmetor.bridge

import org.json.JSONArray

internal suspend fun ZenmeTorForegroundService.captureStreamPayload(): JSONArray {
    return engine.captureSnapshot()
}
