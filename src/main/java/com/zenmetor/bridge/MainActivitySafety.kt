/*
 * Drives the safety features from the activity. renderSafetyState turns each service state into at
 * most one crash countdown and one alert banner, then refreshes the trip list and the home safety
 * card. SafetyUi remembers timestamps, the last payload and hazard ids, so each event is shown
 * once. The crash dialog ends in an SMS, the dialler, or a cancel. Hazard reports and settings
 * changes are written to prefs and reach ZenmeTorForegroundService as intent actions through
 * sendSafetyAction. Trip history is a JSON array stored as a string in prefs and is parsed again
 * on each render.
 */
package com.zenmetor.bridge

import android.Manifest
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Rational
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zenmetor.bridge.car.HudNavigationStateBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** What the safety screens keep between renders: the running crash countdown and the alerts already shown. */
class SafetyUi(activity: MainActivity) {
    /**
     * Set while a countdown runs; showCrashCountdown cancels it before starting a new one, and
     * stopCrashCountdown clears it.
     */
    var crashCountdown: CrashCountdownTimer? = null
    /**
     * The newest crash and warning timestamps already handled; an event is acted on only when its
     * timestamp is greater.
     */
    var lastCrashTs = 0L
    var lastWarnTs = 0L
    /**
     * The payload last processed, compared by identity so the same object is not scanned twice.
     */
    var lastPayload: JSONObject? = null
    /**
     * Ids of hazards already alerted. The set only grows, so each id alerts once for as long as
     * this SafetyUi lives.
     */
    val seenHazardIds = HashSet<String>()
    /**
     * Posted on the banner with a 10 s delay by showDangerAlert, and removed before each new post.
     */
    val dismissBanner = ActivityRunnable2(activity, 1)
}

/**
 * Events older than 20 s at render time are marked handled but not shown. For example, a crash
 * stamped 25 s earlier on the first render updates lastCrashTs without opening a countdown.
 */
private const val ALERT_FRESH_MS = 20_000L

/**
 * Pairs of the service's hazard type and its label; the report dialog's item index picks the pair.
 */
private val HAZARD_TYPES = listOf(
    "accident" to "Accident", "police" to "Police", "road_works" to "Road works", "pothole" to "Pothole",
    "traffic_jam" to "Traffic jam", "road_closed" to "Road closed", "hazard" to "Other hazard",
)

private fun MainActivity.granted(permission: String) =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * startService throws IllegalStateException when the app may not start a service from the
 * background; the action is then dropped.
 */
internal fun MainActivity.sendSafetyAction(intent: Intent) {
    try {
        startService(intent.setClass(this, ZenmeTorForegroundService::class.java))
    } catch (_: IllegalStateException) {
    }
}

private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

/**
 * Creating a ToneGenerator can throw when audio is unavailable; callers then go without the tone.
 */
private fun newTone(): ToneGenerator? = try {
    ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
} catch (_: RuntimeException) {
    null
}

/**
 * For example, road_works becomes Road works.
 */
private fun typeTitle(type: String) = type.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The position of the latest payload, or null before the first fix. */
private fun lastPosition(): Pair<Double, Double>? {
    val p = ZenmeTorForegroundService.state.value.latestCell ?: return null
    if (!p.has("lat") || p.isNull("lat") || !p.has("lon") || p.isNull("lon")) return null
    return p.optDouble("lat") to p.optDouble("lon")
}

/** Fills the settings block and the home card from the saved preferences; runs before the listeners are bound. */
internal fun MainActivity.loadSafetySettings() {
    findViewById<EditText>(R.id.sosContactInput).setText(prefs.getString("sos_contact", ""))
    findViewById<EditText>(R.id.medicalNoteInput).setText(prefs.getString("sos_medical_note", ""))
    // The stored limit defaults to 60 km/h. Crash detection and nearby alerts default to on, and
    // the other switches default to off.
    findViewById<EditText>(R.id.speedLimitInput).setText(prefs.getInt("speed_limit_kmh", 60).toString())
    findViewById<TextView>(R.id.homeSpeedLimitBadge).text = "Limit ${prefs.getInt("speed_limit_kmh", 60)}"
    findViewById<CompoundButton>(R.id.crashDetectCheckbox).isChecked = prefs.getBoolean("crash_detection_enabled", true)
    findViewById<CompoundButton>(R.id.nearbyAlertsCheckbox).isChecked = prefs.getBoolean("nearby_alerts_enabled", true)
    findViewById<CompoundButton>(R.id.dynamicSpeedLimitCheckbox).isChecked = prefs.getBoolean("dynamic_speed_limit_enabled", false)
    findViewById<CompoundButton>(R.id.autoNightCheckbox).isChecked = prefs.getBoolean("auto_night_enabled", false)
    findViewById<CompoundButton>(R.id.pipEnabledCheckbox).isChecked = prefs.getBoolean("pip_enabled", false)
    renderTrips()
    refreshSafetyCard()
}

internal fun MainActivity.renderSafetyState(state: BridgeLiveState) {
    val now = System.currentTimeMillis()
    // The timestamp is recorded before the freshness check, so a stale crash is skipped once and
    // not on every later render.
    if (state.crashEventTimestamp > safety.lastCrashTs) {
        safety.lastCrashTs = state.crashEventTimestamp
        if (now - state.crashEventTimestamp < ALERT_FRESH_MS) showCrashCountdown(state.crashImpactG, state.crashPreSpeedKmh)
    }
    // The most urgent alert of this state is the one shown: nearby hazard < flagged driver < own warning < wrong-way vehicle.
    var alert: Triple<String, String, String>? = null
    // A state whose latestCell is the same object as last time skips the hazard scan and the
    // driver stats.
    val payload = state.latestCell?.takeIf { it !== safety.lastPayload }
    if (payload != null) {
        safety.lastPayload = payload
        val hazards = payload.optJSONArray("nearbyDriverAlerts") ?: JSONArray()
        // Walks from the last hazard to the first, and each new one replaces alert. Among new
        // hazards, the one at the lowest index wins: new A at 0 and new B at 1 shows A.
        for (i in hazards.length() - 1 downTo 0) {
            val h = hazards.optJSONObject(i) ?: continue
            val id = h.optString("id").ifEmpty { "${h.optString("type")}@${h.optDouble("lat")},${h.optDouble("lon")}" }
            // add returns false for an id already seen, so a hazard repeated in later payloads
            // alerts only once.
            if (safety.seenHazardIds.add(id)) {
                alert = Triple("warning", "${typeTitle(h.optString("type", "hazard"))} ahead",
                    "${h.optString("message")} · ~${h.optDouble("distanceM").toInt()} m")
            }
        }
        payload.optJSONObject("flaggedDriverWarning")?.let { alert = Triple("warning", "Risky driver nearby", it.optString("message")) }
        renderDriverStats(payload.optJSONObject("driverBehavior"))
    }
    if (state.safetyWarnTimestamp > safety.lastWarnTs) {
        safety.lastWarnTs = state.safetyWarnTimestamp
        if (now - state.safetyWarnTimestamp < ALERT_FRESH_MS) {
            alert = Triple("warning", typeTitle(state.safetyWarnType), state.safetyWarnMessage)
        }
    }
    payload?.optJSONObject("peerWrongSideWarning")?.let { alert = Triple("danger", "Wrong-way vehicle", it.optString("message")) }
    // At most one banner is shown per render, carrying the alert that won.
    alert?.let { showDangerAlert(it.first, it.second, it.third) }
    renderTrips()
    refreshSafetyCard()
}

// ---- Crash and SOS ----

internal fun MainActivity.showCrashCountdown(impactG: Double, preSpeedKmh: Double) {
    // Cancelling first keeps a second crash from leaving two timers running.
    safety.crashCountdown?.cancel()
    val contact = prefs.getString("sos_contact", "")?.trim().orEmpty()
    val note = prefs.getString("sos_medical_note", "")?.trim().orEmpty()
    val medLine = if (note.isEmpty()) "" else "\nMedical: $note"
    // The position is fixed into the countdown text now, and reads unknown before the first fix.
    val locTxt = lastPosition()?.let { String.format(Locale.US, "%.5f, %.5f", it.first, it.second) } ?: "unknown"
    val tone = newTone()
    // The dialog is not cancelable, so only its buttons or the timer end it. An impactG of 0 or
    // less gives the Emergency SOS title.
    val dialog = AlertDialog.Builder(this)
        .setTitle(if (impactG > 0) "Crash detected" else "Emergency SOS")
        .setMessage("Dispatching SOS in 20s...")
        .setCancelable(false)
        .setPositiveButton("Send SOS now", ToneDialogClickListener(this, tone, impactG, preSpeedKmh, contact))
        .setNegativeButton("I'm OK", DialogClickDispatcher(this, tone, 0))
        .setNeutralButton("Call contact", DialogClickDispatcher(this, tone, 1))
        .show()
    // The timer receives the tone, the dialog and the SOS text parts; it is started here and
    // stored so it can be cancelled.
    safety.crashCountdown = CrashCountdownTimer(tone, dialog, impactG, preSpeedKmh, locTxt, medLine, this, contact)
        .also { it.start() }
}

internal fun MainActivity.stopCrashCountdown(tone: ToneGenerator?) {
    safety.crashCountdown?.cancel()
    safety.crashCountdown = null
    // Releasing an already released generator can throw; that error is ignored.
    try {
        tone?.release()
    } catch (_: RuntimeException) {
    }
}

internal fun MainActivity.callSosContact() {
    val contact = prefs.getString("sos_contact", "")?.trim().orEmpty()
    // toast returns Unit, so this line shows the message and ends the method when no contact is
    // stored.
    if (contact.isEmpty()) return toast(this, "No SOS contact saved")
    try {
        // ACTION_DIAL only fills in the dialler, so no call permission is needed. Uri.encode turns
        // +1 555 into %2B1%20555, so the plus sign and space survive.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(contact))))
    } catch (_: ActivityNotFoundException) {
        toast(this, "No phone app to call $contact")
    }
}

/** Texts the SOS to the contact and keeps the dashcam clip; the service reports an engine crash to the relay itself. */
internal fun MainActivity.sendEmergencySos(impactG: Double, preSpeedKmh: Double, contact: String) {
    // The clip is locked before the contact check, so it is kept even when no message goes out.
    dashcamRecorder.lockCurrentEvent(if (impactG > 0) "crash" else "sos")
    if (contact.isBlank()) return toast(this, "No SOS contact saved: nothing was sent. Add one in Settings.")
    val where = lastPosition()?.let {
        // An OpenStreetMap link at 6 decimals, with the marker and a zoom-17 view on the same
        // point.
        String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=17/%.6f/%.6f", it.first, it.second, it.first, it.second)
    } ?: "unknown"
    val what = if (impactG > 0) {
        // For example, 3.46 g at 52.7 km/h reads impact 3.5g at 53 km/h.
        String.format(Locale.US, "possible crash, impact %.1fg at %.0f km/h", impactG, preSpeedKmh)
    } else {
        "I need help"
    }
    val note = prefs.getString("sos_medical_note", "")?.trim().orEmpty()
    val text = "SOS from ZenmeTor: $what. Location: $where" + if (note.isEmpty()) "" else ". Medical: $note"
    // Without SEND_SMS the messaging app opens with the text filled in and the user sends it. A
    // phone without such an app gets a toast instead.
    if (!granted(Manifest.permission.SEND_SMS)) {
        try {
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(contact))).putExtra("sms_body", text))
        } catch (_: ActivityNotFoundException) {
            toast(this, "SOS not sent: no SMS permission")
        }
        return
    }
    try {
        // Uses the default SMS SIM on multi-SIM phones, and the deprecated default manager when
        // there is none.
        val subId = SmsManager.getDefaultSmsSubscriptionId()
        @Suppress("DEPRECATION")
        val sms = if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) SmsManager.getDefault()
        else SmsManager.getSmsManagerForSubscriptionId(subId)
        // divideMessage splits text longer than one SMS, and more than one part goes out as a
        // multipart message.
        val parts = sms.divideMessage(text)
        if (parts.size > 1) sms.sendMultipartTextMessage(contact, null, parts, null, null)
        else sms.sendTextMessage(contact, null, text, null, null)
        // No sent or delivery intents are passed, so this toast reports the handover to
        // SmsManager, not delivery.
        toast(this, "SOS sent to $contact")
    } catch (e: RuntimeException) {
        toast(this, "SOS failed: ${e.message}")
    }
}

// ---- Alerts and hazard reports ----

internal fun MainActivity.showDangerAlert(severity: String, title: String, detail: String) {
    findViewById<TextView>(R.id.globalDangerTitle).text = title
    findViewById<TextView>(R.id.globalDangerDetail).text = detail
    val banner = findViewById<View>(R.id.globalDangerBanner)
    banner.visibility = View.VISIBLE
    // Removing the pending dismiss first gives each new alert a full 10 s on screen.
    banner.removeCallbacks(safety.dismissBanner)
    banner.postDelayed(safety.dismissBanner, 10_000L)
    // A fresh tone generator is made for each alert and handed to a runnable posted on the banner;
    // there is none when creation fails.
    newTone()?.let { banner.post(ActivityRunnable2(it, 2)) }
    // The same alert goes to the HUD through HudNavigationStateBus.
    HudNavigationStateBus.publishAlert(severity, title, detail)
}

internal fun playSafetyTone(tone: ToneGenerator) {
    try {
        // The tone plays for 700 ms. The release posted for 900 ms later lets it finish, and it
        // runs even when startTone threw.
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 700)
    } catch (_: RuntimeException) {
    }
    Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 900L)
}

internal fun MainActivity.showReportHazardDialog() {
    AlertDialog.Builder(this)
        .setTitle("Report a hazard")
        .setItems(HAZARD_TYPES.map { it.second }.toTypedArray()) { _, which ->
            val (type, label) = HAZARD_TYPES[which]
            sendSafetyAction(
                Intent(ZenmeTorForegroundService.ACTION_REPORT_HAZARD)
                    .putExtra(ZenmeTorForegroundService.EXTRA_HAZARD_TYPE, type)
                    .putExtra(ZenmeTorForegroundService.EXTRA_HAZARD_MESSAGE, "$label reported by a driver"),
            )
            toast(this, "Reported: $label")
        }
        .setNegativeButton("Cancel", null)
        .show()
}

// ---- Trips and driver score ----

private fun MainActivity.loadTrips(): JSONArray = try {
    // A missing or unparsable history reads as an empty array.
    JSONArray(prefs.getString("trip_history_json", "[]") ?: "[]")
} catch (_: Exception) {
    JSONArray()
}

/**
 * For example, distanceM 12345 and durationS 1500 give 12.3 km · 25 min; minutes truncate, and a
 * missing score shows 100.
 */
private fun formatTrip(t: JSONObject): String =
    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(t.optLong("ts"))) + String.format(
        Locale.US, " · %.1f km · %d min · avg %.0f km/h · max %.0f km/h · score %d",
        t.optDouble("distanceM", 0.0) / 1000.0, t.optInt("durationS") / 60,
        t.optDouble("avgSpeedKmh", 0.0), t.optDouble("maxSpeedKmh", 0.0), t.optInt("score", 100),
    )

internal fun MainActivity.renderTrips() {
    val trips = loadTrips()
    findViewById<TextView>(R.id.recentTripsText).text =
        if (trips.length() == 0) "No trips" else (0 until trips.length()).joinToString("\n") { formatTrip(trips.getJSONObject(it)) }
}

internal fun MainActivity.shareNewestTrip() {
    // Shares entry 0 of the stored array, or toasts and returns when the array is empty.
    val trip = loadTrips().optJSONObject(0) ?: return toast(this, "No trips yet")
    val text = "My ZenmeTor trip: " + formatTrip(trip) + String.format(
        Locale.US, " · overspeed %d · harsh brakes %d · swerves %d",
        trip.optInt("overspeedCount"), trip.optInt("harshBrakeCount"), trip.optInt("sharpSwerveCount"),
    )
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(send, "Share trip"))
}

internal fun MainActivity.confirmClearTrips() {
    AlertDialog.Builder(this)
        .setTitle("Clear trips")
        .setMessage("Delete all saved trips?")
        .setPositiveButton("Clear") { _, _ ->
            prefs.edit().remove("trip_history_json").apply()
            renderTrips()
        }
        .setNegativeButton("Cancel", null)
        .show()
}

private fun MainActivity.renderDriverStats(db: JSONObject?) {
    // A payload without driverBehavior leaves the stats shown last.
    db ?: return
    val score = db.optInt("score", 100)
    // The payload's limit wins, then the stored limit, then 60.
    val limit = db.optInt("speedLimitKmh", prefs.getInt("speed_limit_kmh", 60))
    findViewById<TextView>(R.id.driverScoreText).text = "Score $score · ${db.optString("behaviourLabel", "Smooth")}"
    findViewById<TextView>(R.id.driverSpeedText).text = String.format(
        Locale.US, "Max %.1f km/h · avg %.1f km/h · limit %d km/h",
        db.optDouble("maxSpeedKmh", 0.0), db.optDouble("avgSpeedKmh", 0.0), limit,
    )
    findViewById<TextView>(R.id.driverEventsText).text = String.format(
        Locale.US, "Overspeed %d · harsh brakes %d · swerves %d · rash %d · erratic %d · %d min",
        db.optInt("overspeedCount"), db.optInt("harshBrakeCount"), db.optInt("sharpSwerveCount"),
        db.optInt("rashDrivingCount"), db.optInt("erraticDrivingCount"), db.optInt("driveMinutes"),
    )
    findViewById<TextView>(R.id.homeScoreBadge).text = "Score $score"
    // This overwrites the badge set by loadSafetySettings and saveSafetySettings.
    findViewById<TextView>(R.id.homeSpeedLimitBadge).text = "Limit $limit"
}

// ---- Safety settings ----

internal fun MainActivity.saveSafetySettings(holder: AuthResultFunction) {
    val contact = findViewById<EditText>(R.id.sosContactInput).text.toString().trim()
    val note = findViewById<EditText>(R.id.medicalNoteInput).text.toString().trim()
    val limit = findViewById<EditText>(R.id.speedLimitInput).text.toString().trim().toIntOrNull()
    // The range is inclusive: 15 and 180 pass, while 200 or non-numeric text toasts and nothing is
    // stored.
    if (limit == null || limit !in 15..180) return toast(this, "Speed limit must be 15 to 180 km/h")
    prefs.edit()
        .putString("sos_contact", contact)
        .putString("sos_medical_note", note)
        .putInt("speed_limit_kmh", limit)
        .apply()
    findViewById<TextView>(R.id.homeSpeedLimitBadge).text = "Limit $limit"
    // The holder is invoked with false, where resetTripScore passes true.
    holder.invoke(false)
    toast(this, "Safety settings saved")
    // SMS permission is asked for only once there is a contact to text.
    if (contact.isNotEmpty() && !granted(Manifest.permission.SEND_SMS)) {
        permissionsLauncher.launch(arrayOf(Manifest.permission.SEND_SMS))
    }
}

internal fun MainActivity.resetTripScore(holder: AuthResultFunction) {
    holder.invoke(true)
    toast(this, "Trip score reset")
}

/** Crash detection and nearby alerts: the service keeps them off while signed out, whatever is stored. */
internal fun MainActivity.setSafetyFeature(holder: AuthResultFunction, prefs: SharedPreferences, key: String, on: Boolean) {
    // The choice is stored even while signed out.
    prefs.edit().putBoolean(key, on).apply()
    if (on && !authManager.currentState(this).isSignedIn) toast(this, "Sign in to turn this on; it stays off until then")
    holder.invoke(false)
}

internal fun MainActivity.applySafetySettings(resetDriverStats: Boolean) {
    sendSafetyAction(
        Intent(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY)
            .putExtra(ZenmeTorForegroundService.EXTRA_RESET_DRIVER_STATS, resetDriverStats),
    )
    // Each apply also pushes the profile to the cloud through authManager.
    authManager.syncProfileToCloud(this, TripleFunctionAdapter(this, 0))
    refreshSafetyCard()
}

internal fun MainActivity.setDynamicSpeedLimit(prefs: SharedPreferences, on: Boolean) {
    prefs.edit().putBoolean("dynamic_speed_limit_enabled", on).apply()
    // Off: a limit of 0 makes the service fall back to the stored limit.
    if (!on) {
        sendSafetyAction(Intent(ZenmeTorForegroundService.ACTION_SET_DYNAMIC_LIMIT).putExtra(ZenmeTorForegroundService.EXTRA_DYNAMIC_LIMIT, 0))
    }
}

internal fun MainActivity.setAutoNight(prefs: SharedPreferences, on: Boolean) {
    prefs.edit().putBoolean("auto_night_enabled", on).apply()
    nativeMapController.applyAutoNight()
}

internal fun MainActivity.setPipEnabled(prefs: SharedPreferences, on: Boolean) {
    prefs.edit().putBoolean("pip_enabled", on).apply()
    // The choice is kept even where picture-in-picture is unsupported; enterPipIfNavigating checks
    // the feature again.
    if (on && !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
        toast(this, "Picture-in-picture is not supported on this device")
    }
}

internal fun MainActivity.enterPipIfNavigating() {
    // Needs both the pip setting and immersive navigation; a null from isNavImmersiveActive counts
    // as not navigating.
    if (!prefs.getBoolean("pip_enabled", false) || MainActivity.isNavImmersiveActive(this) != true) return
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
    try {
        // Uses a portrait 9:16 window; an IllegalStateException from a refused request is ignored.
        enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
    } catch (_: IllegalStateException) {
    }
}

// ---- Home safety card ----

private fun MainActivity.missingSafetyPermissions(): List<String> =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.CAMERA)
        .filterNot { granted(it) }

private fun MainActivity.safetyLines(): List<String> {
    val signedIn = authManager.currentState(this).isSignedIn
    val location = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    // Checks run in order: signed out, then switched off (the stored default is on), then no
    // location, then the extra note. Signed in, with crash detection on, location granted and no
    // contact, this gives on, no SOS contact.
    fun feature(key: String, extra: String?) = when {
        !signedIn -> "sign in to turn on"
        !prefs.getBoolean(key, true) -> "off"
        !location -> "needs location permission"
        extra != null -> "on, $extra"
        else -> "on"
    }
    // Null when a contact exists and SEND_SMS is granted, which leaves crash detection plainly on.
    val sos = when {
        prefs.getString("sos_contact", "").isNullOrBlank() -> "no SOS contact"
        !granted(Manifest.permission.SEND_SMS) -> "SOS needs SMS permission"
        else -> null
    }
    return listOf(
        "Crash detection: " + feature("crash_detection_enabled", sos),
        "Danger alerts: " + feature("nearby_alerts_enabled", null),
        "Dashcam: " + if (granted(Manifest.permission.CAMERA)) "ready" else "needs camera permission",
        "Live sharing: " + if (location) "ready" else "needs location permission",
    )
}

internal fun MainActivity.refreshSafetyCard() {
    val lines = safetyLines()
    // The four status lines are handed to a task run on the UI thread.
    runOnUiThread(RunnableTask(this, lines[0], lines[1], lines[2], lines[3]))
    val signedIn = authManager.currentState(this).isSignedIn
    // Only lines ending exactly in : on count, so on, no SOS contact does not. With danger alerts
    // on, that makes 1 and PARTIAL.
    val on = lines.take(2).count { it.endsWith(": on") }
    findViewById<TextView>(R.id.homeShieldBadge).text = when (on) {
        2 -> "ON"
        0 -> "OFF"
        else -> "PARTIAL"
    }
    findViewById<TextView>(R.id.homeUnlockSafetyButton).text = if (signedIn) "SOS contact" else "Sign in to unlock"
    // The protected actions are dimmed to half opacity while signed out.
    findViewById<View>(R.id.homeProtectedActionsRow).alpha = if (signedIn) 1f else 0.5f
}

internal fun MainActivity.onSafetyShieldTapped() {
    val missing = missingSafetyPermissions()
    // The dialog shows only once location, SMS and camera are all granted; otherwise this tap only
    // requests the missing ones.
    if (missing.isNotEmpty()) return permissionsLauncher.launch(missing.toTypedArray())
    val contact = prefs.getString("sos_contact", "")?.trim().orEmpty().ifEmpty { "none" }
    AlertDialog.Builder(this)
        .setTitle("Safety shield")
        .setMessage((safetyLines() + "SOS contact: $contact").joinToString("\n"))
        .setPositiveButton("OK", null)
        .show()
}

internal fun MainActivity.onUnlockSafetyTapped() {
    // Signed out, the tap opens the sign-in gate instead of settings.
    if (!authManager.currentState(this).isSignedIn) return refreshAuthGate(true)
    setSettingsOpen(true)
    findViewById<View>(R.id.sosContactInput).requestFocus()
}
