/*
 * Fetches a JSON update manifest and, when it names a newer build, offers it in a dialog. The
 * request, the version comparison and the preference read all run on the calling thread, which can
 * wait up to 3.5 s to connect and 3.5 s to read, so callers must stay off the main thread. Only
 * the dialog is posted to the UI thread. The Skip button stores the server code under
 * "update_skipped_code", and later checks read it to stop offering that version.
 */
package com.zenmetor.bridge

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

fun checkAppUpdateInBackground(activity: MainActivity) {
    // Disconnected in finally, so a failed read does not leave it open.
    var conn: HttpURLConnection? = null
    try {
        val url = URL("https://updates.example/zenmetor/download/latest.json")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 3500
        conn.readTimeout = 3500
        val code = conn.responseCode
        // A non-2xx reply ends the check quietly, with no dialog.
        if (code !in 200..299) return
        val jsonText = conn.inputStream.bufferedReader().readText()
        val json = JSONObject(jsonText)

        // A missing versionCode reads as 0, which does not exceed a positive installed code. A
        // missing versionName reads as empty. Either way the check below stops.
        val serverVersionCode = json.optInt("versionCode", 0)
        val serverVersionName = json.optString("versionName", "").trim()
        val downloadUrl = json.optString("downloadUrl", "https://updates.example/zenmetor/download").trim()
        val sizeBytes = json.optLong("sizeBytes", 0L)

        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        }
        val installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }

        val prefs = activity.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
        val skippedVersionCode = prefs.getInt("update_skipped_code", 0)

        // Example: installed 40 and server 41 is offered, unless 41 was skipped earlier or
        // versionName is blank.
        if (serverVersionCode <= installedVersionCode || serverVersionCode == skippedVersionCode || serverVersionName.isEmpty()) {
            return
        }

        // Example: 5,242,880 bytes gives " (5.0 MB)". Locale.US keeps a dot as the decimal mark,
        // and a size of 0 or less leaves the hint empty.
        val sizeHint = if (sizeBytes > 0) {
            val mb = sizeBytes.toDouble() / (1024.0 * 1024.0)
            String.format(Locale.US, " (%.1f MB)", mb)
        } else {
            ""
        }

        activity.runOnUiThread {
            // The activity may have closed while the request ran, so no dialog is built on it
            // then.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            AlertDialog.Builder(activity)
                .setTitle("ZenmeTor v${serverVersionName} Available")
                .setMessage("A newer version of ZenmeTor$sizeHint is ready. Install directly over your current app to keep your sign-in and saved places intact.")
                .setPositiveButton("Download Update", DialogClickAction(activity, downloadUrl, 0))
                .setNeutralButton("Skip Version") { _, _ ->
                    prefs.edit().putInt("update_skipped_code", serverVersionCode).apply()
                }
                .setNegativeButton("Later", null)
                .show()
        }
    } catch (ignored: Exception) {
    } finally {
        conn?.disconnect()
    }
}

/** The update dialog's positive button (DialogClickAction kind 0). */
fun openDownloadLink(activity: MainActivity, downloadUrl: String, dialog: DialogInterface, which: Int) {
    try {
        // If no app can open the URL, startActivity throws, and that exception is ignored.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
        activity.startActivity(intent)
    } catch (ignored: Exception) {
    }
}
