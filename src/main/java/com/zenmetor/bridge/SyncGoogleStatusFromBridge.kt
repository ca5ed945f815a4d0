/*
 * GETs the bridge's nav config off the main thread and, only when the bridge reports Google mode,
 * posts a UI update that marks Google as active. In every other case, including a timeout or bad
 * JSON, the status text is left unchanged.
 */
package com.zenmetor.bridge

import android.graphics.Color
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun syncGoogleStatusFromBridge(baseUrl: String, activity: MainActivity) {
    // Disconnected in finally, so a failed read or bad JSON does not leave it open.
    var conn: HttpURLConnection? = null
    try {
        val url = URL("$baseUrl/api/nav/config")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 2000
        conn.readTimeout = 2000
        val code = conn.responseCode
        if (code in 200..299) {
            val responseStr = conn.inputStream.bufferedReader().readText()
            val resJson = JSONObject(responseStr)
            // A missing providerMode counts as "osm", which leaves the status text as it is.
            val mode = resJson.optString("providerMode", "osm")
            val masked = resJson.optString("maskedKey", "")
            if (mode == "google") {
                activity.runOnUiThread(ActivityRunnable(activity, masked, 0))
            }
        }
    } catch (ignored: Exception) {
    } finally {
        conn?.disconnect()
    }
}

/** Shows the Google state on the UI thread (ActivityRunnable kind 0). */
fun showGoogleActiveStatus(activity: MainActivity, masked: String) {
    // Example: a masked value of "AIza…1234" gives "Google Active via Bridge (AIza…1234)", and an
    // empty one drops the parentheses.
    activity.googleKeyStatusText.text = if (masked.isNotEmpty()) "Google Active via Bridge ($masked)" else "Google Active via Bridge"
    activity.googleKeyStatusText.setTextColor(Color.parseColor("#10B981"))
}
