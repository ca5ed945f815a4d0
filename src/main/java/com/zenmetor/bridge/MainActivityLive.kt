/*
 * Runs the Live tab. It builds the bridge URL from presets, then checks the URL and the runtime
 * permissions before starting ZenmeTorForegroundService with the URL and the CSV choice. Stop,
 * A-GPS and live-share requests go to the service as explicit intents. A Start that still needs
 * permissions sets pendingStreamStart, and onLivePermissionsResult finishes it after the dialog.
 * renderLiveState turns one BridgeLiveState and its latest cell JSON, where any field may be
 * missing, into the text of the Live, Home and Sensors views. Saved CSV logs are listed from and
 * shared out of the app's logs folder.
 */
package com.zenmetor.bridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenmetor.bridge.car.HudNavigationStateBus
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/** The service's own default bridge URL (USB tethering / adb reverse to the bridge on this phone). */
internal const val DEFAULT_BRIDGE_URL = "http://localhost:8787/api/ingest"

/**
 * Explicit intents to ZenmeTorForegroundService that carry only an action; callers add the extras.
 */
private fun MainActivity.serviceIntent(action: String) =
    Intent(this, ZenmeTorForegroundService::class.java).setAction(action)

private val MainActivity.bridgeUrlInput: EditText get() = findViewById(R.id.bridgeUrlInput)

private fun MainActivity.setText(id: Int, text: String) {
    findViewById<TextView>(id).text = text
}

/** Fills the Live tab's URL and CSV switch from the saved URL and the service's state. */
internal fun MainActivity.bindLiveTab() {
    // With no saved URL the USB default is shown.
    bridgeUrlInput.setText(prefs.getString("bridge_url", DEFAULT_BRIDGE_URL))
    // The CSV switch follows the service's current state, not a stored preference.
    findViewById<CheckBox>(R.id.csvRecordCheckbox).isChecked = ZenmeTorForegroundService.state.value.csvLoggingEnabled
}

internal fun MainActivity.applyUsbPreset() {
    // Only fills the field; the URL is saved when a stream starts.
    bridgeUrlInput.setText(DEFAULT_BRIDGE_URL)
}

/** The bridge on the phone's Wi-Fi gateway (a hotspot or router running it), same port and path. */
internal fun MainActivity.applyWifiPreset() {
    val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // dhcpInfo is deprecated. A missing WifiManager, missing DHCP info or no lease all give 0,
    // which is taken as no gateway.
    @Suppress("DEPRECATION")
    val gateway = wifi?.dhcpInfo?.gateway ?: 0
    if (gateway == 0) {
        statusText.setText(R.string.status_no_wifi_gateway)
        return
    }
    // DhcpInfo holds the address with its first byte lowest.
    val host = listOf(0, 8, 16, 24).joinToString(".") { ((gateway shr it) and 0xff).toString() }
    bridgeUrlInput.setText(DEFAULT_BRIDGE_URL.toHttpUrl().newBuilder().host(host).build().toString())
}

/**
 * Location and phone state are always requested. Bluetooth scan and connect are added from API 31,
 * and notifications from API 33, the levels where these runtime permissions exist.
 */
private fun livePermissions(): List<String> {
    val list = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        list += Manifest.permission.BLUETOOTH_SCAN
        list += Manifest.permission.BLUETOOTH_CONNECT
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list += Manifest.permission.POST_NOTIFICATIONS
    return list
}

/** Start: a valid http(s) URL and the permissions first; Stop: ends the stream. */
internal fun MainActivity.onToggleStreamClicked() {
    // While running, Stop is sent without any checks.
    if (ZenmeTorForegroundService.state.value.isRunning) {
        startService(serviceIntent(ZenmeTorForegroundService.ACTION_STOP))
        return
    }
    val url = bridgeUrlInput.text.toString().trim()
    // toHttpUrlOrNull accepts only http and https, so other schemes and malformed text stop here
    // and the stream stays off.
    if (url.toHttpUrlOrNull() == null) {
        statusText.setText(R.string.status_invalid_url)
        return
    }
    // Only the permissions not yet granted are requested.
    val missing = livePermissions().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) {
        // Remembered so that onLivePermissionsResult can finish this Start after the dialog.
        pendingStreamStart = true
        statusText.setText(R.string.status_permissions_needed)
        permissionsLauncher.launch(missing.toTypedArray())
        return
    }
    startStream(url)
}

/** After the permission dialog of a Start: streams when location was granted. */
internal fun MainActivity.onLivePermissionsResult() {
    if (!pendingStreamStart) return
    // Cleared first, so a later permission result from another request does not start a stream.
    pendingStreamStart = false
    // The URL is read and validated again, since the field may have changed while the dialog was
    // up.
    val url = bridgeUrlInput.text.toString().trim()
    // Only fine location is required here; denied phone, Bluetooth or notification permissions
    // still let the stream start.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        url.toHttpUrlOrNull() != null
    ) {
        startStream(url)
    } else {
        statusText.setText(R.string.status_permissions_needed)
    }
}

private fun MainActivity.startStream(url: String) {
    // Saved before starting, so bindLiveTab and bridgeBase later read the URL last streamed to.
    prefs.edit().putString("bridge_url", url).apply()
    val intent = serviceIntent(ZenmeTorForegroundService.ACTION_START)
        .putExtra(ZenmeTorForegroundService.EXTRA_URL, url)
        .putExtra(ZenmeTorForegroundService.EXTRA_CSV_LOG, findViewById<CheckBox>(R.id.csvRecordCheckbox).isChecked)
    // ContextCompat uses startForegroundService from API 26 and plain startService below that.
    ContextCompat.startForegroundService(this, intent)
}

internal fun MainActivity.requestAgpsRefresh() {
    startService(serviceIntent(ZenmeTorForegroundService.ACTION_REFRESH_AGPS))
}

/**
 * Logs are kept in zenmetor_logs under the app's external files dir, or under internal files when
 * external storage is unavailable. A missing folder gives an empty list. Files are sorted by
 * LastModifiedComparator, with ties broken by name descending.
 */
private fun MainActivity.savedCsvFiles(filter: DashcamFileFilter): List<File> =
    File(getExternalFilesDir(null) ?: filesDir, "zenmetor_logs").listFiles(filter).orEmpty()
        .sortedWith(LastModifiedComparator<File>().thenByDescending { it.name })

internal fun MainActivity.refreshSavedCsvList() {
    val files = savedCsvFiles(DashcamFileFilter(6))
    // Sizes round up to whole KB: 1 byte and 1024 bytes show 1 KB, 1025 bytes shows 2 KB, and an
    // empty file shows 0 KB.
    setText(
        R.id.savedCsvListText,
        if (files.isEmpty()) "No logs" else files.joinToString("\n") { "${it.name} · ${(it.length() + 1023) / 1024} KB" },
    )
}

internal fun MainActivity.shareLatestCsv() {
    // The first file after the sort is the one shared; with none, the list text reads No logs.
    val latest = savedCsvFiles(DashcamFileFilter(5)).firstOrNull()
    if (latest == null) {
        setText(R.id.savedCsvListText, "No logs")
        return
    }
    // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
    // covers the file.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", latest)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/csv")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant lets the chosen app open the content URI; the chooser is titled with the file
    // name.
    startActivity(Intent.createChooser(send, latest.name))
}

/**
 * Starts sharing (a new token, then the viewer link is shared) or stops the active share. The service posts
 * live positions only from its stream loop, so a share started with the stream off starts the stream as Start does.
 */
internal fun MainActivity.toggleLiveShare() {
    // A non-empty token means a share is active, so the tap stops it.
    if (ZenmeTorForegroundService.activeLiveShareToken.value.isNotEmpty()) {
        startService(serviceIntent(ZenmeTorForegroundService.ACTION_STOP_LIVE_SHARE))
        return
    }
    // A random UUID without its hyphens, which is 32 hex digits.
    val token = UUID.randomUUID().toString().replace("-", "")
    // The destination name is sent only while the HUD state reports navigation; otherwise it is
    // empty.
    startService(
        serviceIntent(ZenmeTorForegroundService.ACTION_START_LIVE_SHARE)
            .putExtra(ZenmeTorForegroundService.EXTRA_LIVE_TOKEN, token)
            .putExtra(ZenmeTorForegroundService.EXTRA_LIVE_DEST, HudNavigationStateBus.state.value.takeIf { it.isNavigating }?.destinationName.orEmpty()),
    )
    // Starting the stream takes the same path as the Start button, including its URL and
    // permission checks.
    if (!ZenmeTorForegroundService.state.value.isRunning) onToggleStreamClicked()
    // A stored relay URL is used only if, after trimming, it starts with http; otherwise the
    // built-in relay is used.
    val relay = (prefs.getString("safety_relay_url", "") ?: "")
        .trim()
        .takeIf { it.startsWith("http") }
        ?: "https://safety-relay.example"
    // The shared viewer link is the relay base followed by /api/live/ and the token, sent as plain
    // text.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$relay/api/live/$token")
    startActivity(Intent.createChooser(send, null))
}

/**
 * Missing keys, JSON null, string values and a null object all give null.
 */
private fun JSONObject?.num(key: String): Number? = this?.opt(key) as? Number

/**
 * null shows as a dash, with the unit left off.
 */
private fun Number?.label(unit: String = ""): String = if (this == null) "—" else "$this$unit"

/**
 * RSRP is in dBm, with inclusive lower bounds: -80 is Excellent, -85 is Good, -100 is Fair, and
 * -111 is Very poor.
 */
private fun signalGrade(rsrp: Int?): String = when {
    rsrp == null -> "No signal"
    rsrp >= -80 -> "Excellent"
    rsrp >= -90 -> "Good"
    rsrp >= -100 -> "Fair"
    rsrp >= -110 -> "Poor"
    else -> "Very poor"
}

/**
 * A null or empty array shows a dash. Items that are not objects are skipped, so an array holding
 * only such items gives empty text.
 */
private fun JSONArray?.lines(line: (JSONObject) -> String): String {
    if (this == null || length() == 0) return "—"
    return (0 until length()).mapNotNull { optJSONObject(it) }.joinToString("\n", transform = line)
}

/** The Live tab, the Home stats and the Sensors tab from one state of the stream. */
internal fun MainActivity.renderLiveState(state: BridgeLiveState) {
    // latestCell is null before the first sample. The JSONObject? helpers let every field below
    // fall back to a dash or a default instead of throwing.
    val cell = state.latestCell
    val rsrp = cell.num("rsrp")?.toInt()
    val tech = cell?.optString("technology", "").orEmpty()
    statusText.text = state.lastStatus
    findViewById<TextView>(R.id.toggleStreamButton).setText(if (state.isRunning) R.string.btn_stop else R.string.btn_start)
    // A running stream whose bridge is unreachable reads OFFLINE.
    setText(R.id.livePill, if (!state.isRunning) "IDLE" else if (state.bridgeReachable) "LIVE" else "OFFLINE")
    findViewById<TextView>(R.id.livePill).setBackgroundResource(
        when {
            !state.isRunning -> R.drawable.bg_pill_idle
            // The pill is green only when the bridge is reachable and nothing is queued, so a LIVE
            // pill with rows still queued turns amber.
            state.bridgeReachable && state.offlineQueueCount == 0 -> R.drawable.bg_pill_live
            else -> R.drawable.bg_pill_amber // offline, or rows still queued
        },
    )
    // The operator shows as Cell when its key is missing.
    setText(R.id.topCarrierSub, if (cell == null) "No carrier" else "${cell.optString("operator", "Cell")} · $tech")
    setText(R.id.heroRsrp, "${rsrp.label()} dBm")
    setText(R.id.heroTechBand, if (cell == null) "No service" else "$tech · ARFCN ${cell.num("arfcn").label()}")
    // At -95 dBm the grade is Fair and the bar below gets 45*100/96 = 46 by integer division. -44
    // gives 100, and anything under -140 is clamped to 0.
    setText(R.id.heroGrade, signalGrade(rsrp))
    // -140 dBm (no signal) to -44 dBm (the strongest reported) fill the bar.
    findViewById<ProgressBar>(R.id.signalBar).progress = rsrp?.let { ((it + 140) * 100 / 96).coerceIn(0, 100) } ?: 0
    findViewById<SignalSparkView>(R.id.signalSparkView).setSamples(state.rsrpHistory)
    setText(R.id.metricRsrq, "RSRQ ${cell.num("rsrq").label(" dB")}")
    setText(R.id.metricRssi, "RSSI ${cell.num("rssi").label(" dBm")}")
    setText(R.id.metricSinr, "SINR ${cell.num("sinr").label(" dB")}")
    setText(R.id.towerEnbPci, "eNB ${cell.num("enb").label()} · PCI ${cell.num("pci").label()}")
    setText(R.id.towerTacArfcn, "TAC ${cell.num("tac").label()} · ARFCN ${cell.num("arfcn").label()}")
    setText(
        R.id.towerFooter,
        if (cell == null) "Waiting for cell info"
        else "MCC ${cell.num("mcc").label()} · MNC ${cell.num("mnc").label()} · CID ${cell.num("cid").label()} · TA ${cell.num("timingAdvance").label()}",
    )
    // Only the counts are shown here; a missing array counts as 0.
    val peers = cell?.optJSONArray("nearbyPeers")?.length() ?: 0
    val alerts = cell?.optJSONArray("nearbyDriverAlerts")?.length() ?: 0
    setText(R.id.relayStatusText, if (cell == null) "Safety relay —" else "Safety relay: $peers peers · $alerts alerts nearby")
    // Three cases. An active log file shows its name and row count. A stopped stream with the
    // switch on shows CSV on, since startStream passes the switch to the next Start. Otherwise it
    // shows CSV off.
    val csv = if (state.csvLoggingEnabled && state.activeCsvFilename.isNotEmpty()) {
        "CSV ${state.activeCsvFilename} · ${state.csvRecordCount} rows"
    } else if (!state.isRunning && findViewById<CheckBox>(R.id.csvRecordCheckbox).isChecked) {
        "CSV on"
    } else {
        "CSV off"
    }
    setText(R.id.logMetaText, "$csv · queue ${state.offlineQueueCount}")
    // Idle (at start and once a stream stops) the saved logs are complete.
    if (!state.isRunning) refreshSavedCsvList()
    // Empty telemetry JSON shows a dash.
    setText(R.id.telemetryText, state.telemetryJson.ifEmpty { "—" })

    val gnss = cell?.optJSONObject("gnssDiag")
    val accel = cell?.optJSONObject("accel")
    val lat = cell.num("lat")?.toDouble()
    val lon = cell.num("lon")?.toDouble()
    // Speed rounds to whole km/h and is 0 when absent; for example, 47.6 shows 48 km/h.
    setText(R.id.homeSpeedValue, "${cell.num("speedKmh")?.toDouble()?.roundToInt() ?: 0} km/h")
    setText(R.id.homeSignalStat, "Signal ${rsrp.label(" dBm")}")
    // Accuracy rounds to whole metres here (4.4 shows ±4 m), while gpsAccValue below shows the raw
    // number.
    setText(R.id.homeGpsStat, "GPS ${cell.num("gpsAccuracyM")?.let { "±${it.toDouble().roundToInt()} m" } ?: "—"}")
    setText(R.id.homeModeStat, "Mode ${accel?.optString("state", null) ?: "—"}")

    // Both coordinates are needed. Locale.US keeps a decimal point whatever the phone's locale, at
    // 5 places.
    setText(R.id.gpsCoordsValue, if (lat == null || lon == null) "Position —" else String.format(Locale.US, "%.5f, %.5f", lat, lon))
    // The fusion mode is appended only when it is non-empty.
    setText(
        R.id.gpsAccValue,
        "Accuracy ${cell.num("gpsAccuracyM").label(" m")}" + (cell?.optString("gpsFusionMode", "")?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""),
    )
    // Satellite counts read used/visible, and each shows a dash when missing.
    setText(
        R.id.gpsSatsValue,
        "Satellites ${gnss.num("satellitesUsed").label()}/${gnss.num("satellitesVisible").label()} · " +
            "CN0 ${gnss.num("maxCn0").label(" dB-Hz")} · ${gnss?.optString("constellations", "")?.ifEmpty { "—" } ?: "—"}",
    )
    // removePrefix keeps the A-GPS label from appearing twice when the status text already starts
    // with it.
    setText(
        R.id.gnssHardwareText,
        if (gnss == null) "GNSS hardware —"
        else "${gnss.optString("hardwareModel")} · raw ${if (gnss.optBoolean("rawMeasurementsSupported")) "yes" else "no"} · A-GPS ${gnss.optString("aGpsStatus").removePrefix("A-GPS ")}",
    )
    // optInt gives 0 and optBoolean gives false for missing keys, so these fields show 0 and no
    // rather than a dash.
    setText(
        R.id.gnssBandsText,
        if (gnss == null) "Bands —"
        else "L1 ${gnss.optInt("l1Count")} · L5 ${gnss.optInt("l5Count")} · dual band ${if (gnss.optBoolean("dualBand")) "yes" else "no"} · " +
            "SBAS ${gnss.optInt("sbasVisible")} · NavIC ${gnss.optInt("navicCount")}",
    )
    val compass = cell?.optJSONObject("compass")
    val heading = compass.num("headingDeg")?.toFloat()
    // setHeadingDeg is called only when a heading exists; otherwise the dial is only told that
    // there is none.
    findViewById<CompassDialView>(R.id.compassDialView).apply {
        setHasHeading(heading != null)
        if (heading != null) setHeadingDeg(heading)
    }
    // The heading prints as the raw float, followed by the cardinal string from the compass
    // object.
    setText(R.id.compassHeadingText, if (heading == null) "Heading —" else "Heading $heading° ${compass?.optString("cardinal")}")
    setText(
        R.id.compassFieldText,
        if (compass == null) "Field —"
        else "Field ${compass.num("fieldStrengthUt").label(" µT")} · declination ${compass.num("declinationDeg").label("°")} · ${compass.optString("magAccuracy")}",
    )
    // The step count is read from the cell itself, not from the accel object.
    setText(
        R.id.motionSummaryText,
        if (accel == null) "—"
        else "${accel.optString("state")} · ${accel.num("gForce").label(" g")} · pitch ${accel.num("pitchDeg").label("°")} · " +
            "roll ${accel.num("rollDeg").label("°")} · ${cell.num("stepsCount").label()} steps",
    )
    val neighbors = cell?.optJSONArray("neighbors")
    setText(R.id.neighborsHeaderText, "Neighbour cells (${neighbors?.length() ?: 0})")
    // SIM defaults to 1, and a registered cell gets a trailing dot.
    setText(R.id.neighborsListText, neighbors.lines {
        "SIM${it.optInt("sim", 1)} ${it.optString("tech")} PCI ${it.num("pci").label()} ARFCN ${it.num("arfcn").label()} ${it.num("rsrp").label(" dBm")}" +
            if (it.optBoolean("registered")) " ●" else ""
    })
    val ble = cell?.optJSONArray("bleBeacons")
    // The BLE status is appended to the header only when it is non-empty.
    setText(R.id.bleHeaderText, "Bluetooth LE (${ble?.length() ?: 0})" + (cell?.optString("bleStatus", "")?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""))
    // A beacon without a name is listed by its MAC.
    setText(R.id.bleListText, ble.lines {
        "${it.optString("name").ifEmpty { it.optString("mac") }} ${it.num("rssi").label(" dBm")} ~${it.num("distanceM").label(" m")}"
    })
}
