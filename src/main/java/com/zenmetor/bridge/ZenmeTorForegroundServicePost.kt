/*
 * Posts JSON to targetUrl; success flushes any queued items, and failure queues this one unless
 * isLoopbackBridgeUrl matches.
 */
package com.zenmetor.bridge

internal suspend fun ZenmeTorForegroundService.postStreamJson(jsonStr: String): Boolean {
    val posted = postJson(targetUrl, jsonStr)
    if (posted && offlineQueue.isNotEmpty()) {
        flushOfflineQueue(targetUrl)
    } else if (!posted && !isLoopbackBridgeUrl(targetUrl)) {
        enqueueOffline(jsonStr)
    }
    return posted
}
