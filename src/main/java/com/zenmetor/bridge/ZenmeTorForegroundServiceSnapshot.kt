/*
 * Returns the engine's current snapshot, the same call captureStreamPayload makes.
 */
package com.zenmetor.bridge

import org.json.JSONArray

internal suspend fun ZenmeTorForegroundService.captureStreamSnapshot(): JSONArray {
    return engine.captureSnapshot()
}
