/*
 * POSTs the Google key and the provider flag as JSON to the bridge's /api/nav/config. It blocks
 * for up to 2.5 s to connect and 2.5 s to read, so it must run off the main thread.
 */
package com.zenmetor.bridge

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun saveAndSyncGoogleConfig(baseUrl: String, key: String, useGoogle: Boolean) {
    // Disconnected in finally, so a failed write or read does not leave it open.
    var conn: HttpURLConnection? = null
    try {
        val url = URL("$baseUrl/api/nav/config")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject()
            .put("googleApiKey", key)
            .put("useGoogle", useGoogle)
            .toString()
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode waits for the server's reply. Its value is discarded, and any
        // failure ends the call silently.
        conn.responseCode
    } catch (ignored: Exception) {
    } finally {
        conn?.disconnect()
    }
}
