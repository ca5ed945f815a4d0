/*
 * Runs a location-typed foreground service that, roughly every two seconds, takes a cell/GNSS
 * payload array from ZenmeTorEngine, posts it to the bridge URL, enriches the first object with
 * trip statistics, recent hazards and relay data, optionally appends it to a CSV log, and
 * publishes the result through the companion StateFlows. onStartCommand handles control actions in
 * place and returns early; any other or missing action stores the URL and CSV flag and starts the
 * loop, which startStreamLoop keeps to a single instance. Trip figures build up in applyTripSample
 * and are saved to shared preferences before every reset. Failed uploads go to an offline queue
 * persisted as JSON lines, and stopAllAndFinish saves trip, queue and CSV state before releasing
 * sensors, the wake lock and the notification.
 */
package com.zenmetor.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * Per-run state lives in plain fields that the main-dispatcher loop reads and writes; the offline
 * queue is the only field accessed under a lock.
 */
class ZenmeTorForegroundService : Service() {

    /**
     * The flows live in the companion, so screens can collect them without binding, since onBind
     * returns null, and their last values remain readable after the service stops.
     */
    companion object {
        private val _state = MutableStateFlow(BridgeLiveState())
        val state: StateFlow<BridgeLiveState> = _state
        /**
         * An empty string means no live share is active; stopAllAndFinish and
         * ACTION_STOP_LIVE_SHARE both set it back to empty.
         */
        private val _activeLiveShareToken = MutableStateFlow("")
        val activeLiveShareToken: StateFlow<String> = _activeLiveShareToken

        /**
         * Extra keys read by onStartCommand: EXTRA_URL and EXTRA_CSV_LOG only count on the start
         * path, and each of the others is read only with its matching action.
         */
        const val EXTRA_URL = "bridge_url"
        const val EXTRA_CSV_LOG = "csv_logging"
        const val EXTRA_DYNAMIC_LIMIT = "dynamic_limit_kmh"
        const val EXTRA_NAV_MODE = "nav_mode"
        const val EXTRA_HAZARD_TYPE = "hazard_type"
        const val EXTRA_HAZARD_MESSAGE = "hazard_message"
        const val EXTRA_LIVE_TOKEN = "live_token"
        const val EXTRA_LIVE_DEST = "live_dest"
        const val EXTRA_RESET_AGPS = "reset_agps"
        /**
         * onStartCommand has no branch for ACTION_START; it falls through to the start path, as a
         * null intent or any unknown action does.
         */
        const val ACTION_START = "com.zenmetor.bridge.START"
        const val ACTION_STOP = "com.zenmetor.bridge.STOP"
        const val ACTION_UPDATE_SAFETY = "com.zenmetor.bridge.UPDATE_SAFETY"
        const val ACTION_REFRESH_AGPS = "com.zenmetor.bridge.REFRESH_AGPS"
        const val ACTION_ENSURE_LOCATION = "com.zenmetor.bridge.ENSURE_LOCATION"
        const val ACTION_SET_DYNAMIC_LIMIT = "com.zenmetor.bridge.SET_DYNAMIC_LIMIT"
        const val ACTION_SET_NAV_MODE = "com.zenmetor.bridge.SET_NAV_MODE"
        const val ACTION_REPORT_HAZARD = "com.zenmetor.bridge.REPORT_HAZARD"
        const val ACTION_START_LIVE_SHARE = "com.zenmetor.bridge.START_LIVE_SHARE"
        const val ACTION_STOP_LIVE_SHARE = "com.zenmetor.bridge.STOP_LIVE_SHARE"
        const val EXTRA_RESET_DRIVER_STATS = "reset_driver_stats"
        /**
         * One id serves both startForeground and notify, so each later notify replaces the
         * foreground notification rather than adding a second one.
         */
        private const val NOTIF_ID = 8787
        private const val CHANNEL_ID = "zenmetor_live_channel"   
        /**
         * Caps both the in-memory queue and the number of trailing lines loaded from disk; with
         * 120 entries queued, a new enqueue first drops the oldest one.
         */
        private const val MAX_OFFLINE_QUEUE = 120
        
        /** Builds the offline queue file; the [queueFile] lazy runs it through ContextSupplier. */
        @JvmStatic
        fun queueFileFor(service: ZenmeTorForegroundService): File = File(service.filesDir, "offline_queue.jsonl")

        /**
         * 27 columns ending in a newline; appendPayloadToCsv must write its fields in exactly this
         * order. The header is written only when a new file is created.
         */
        private const val CSV_HEADER = "timestamp,technology,operator,mcc,mnc,cid,enb,tac,pci,arfcn,rsrp,rsrq,sinr,rssi,timingAdvance,lat,lon,gpsAccuracyM,gpsProvider,headingDeg,accelState,bleCount,speedKmh,driverScore,gForce,gpsSatellitesUsed,tripDistanceM\n"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Assigned in onCreate; any onStartCommand branch that touches it relies on onCreate having
     * run first.
     */
    internal lateinit var engine: ZenmeTorEngine
    /**
     * Throttles disk writes in enqueueOffline to one every 30 seconds.
     */
    private var lastQueuePersistMs = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    private var streamJob: Job? = null
    /**
     * Loopback default; only a non-empty EXTRA_URL on the start path replaces it.
     */
    var targetUrl = "http://localhost:8787/api/ingest"
    private var csvLoggingEnabled = true
    /**
     * Together with lastCoarseGeoMs this throttles coarse geolocation: a new request goes out only
     * when the serving cell changes or 20 seconds have passed.
     */
    private var lastCoarseCellKey = ""
    private var lastCoarseGeoMs = 0L
    /**
     * Attached to the first payload object on every cycle while non-empty and nearby alerts are
     * on; ACTION_UPDATE_SAFETY empties them when alerts are switched off.
     */
    var cachedNearbyAlerts = JSONArray()
    var cachedNearbyPeers = JSONArray()
    /** Pending peer wrong-side warning, attached to the next payload and then cleared. */
    var pendingPeerWrongSide: JSONObject? = null
    /** Pending flagged-driver warning, attached to the next payload and then cleared. */
    var pendingFlaggedDriver: JSONObject? = null
    /**
     * SET_NAV_MODE replaces it; a missing extra gives "driving", but an extra that trims to empty
     * stays empty.
     */
    var activeNavMode = "driving"  
    /**
     * Loaded from preferences, or generated and stored once, in startStreamLoop; requests sent
     * before that carry the empty value.
     */
    private var deviceId = ""
    private var nearbyAlertsEnabled = true
    /**
     * Time of the last beacon poll; the loop polls every 4 s while moving and every 15 s
     * otherwise.
     */
    private var lastNearbyPollMs = 0L

    // Duplicate notification prevention
    private var lastNotifText = ""
    /**
     * Together with lastNotifText this drives the throttle in updateNotification.
     */
    private var lastNotifUpdateMs = 0L

    // Trip statistics
    private var tripStartLat: Double? = null
    private var tripStartLon: Double? = null
    private var lastTripLat: Double? = null
    private var lastTripLon: Double? = null
    /**
     * Builds up only from steps that pass the plausibility check in applyTripSample.
     */
    private var tripDistanceM = 0.0
    /**
     * Zero means no trip has begun; the start path resets counters only in that case, so repeated
     * start intents keep the running trip.
     */
    private var tripStartMs = 0L
    /**
     * Time of the last fix accurate enough to move the track; used to work out the elapsed seconds
     * between steps.
     */
    private var lastTripFixMs = 0L
    /**
     * Last time speed was at least 4 km/h; three idle minutes after this can close the trip.
     */
    private var lastTripMovingMs = 0L
    private var tripMaxSpeedKmh = 0.0
    /**
     * Sum and count of speeds of 2 km/h or more, used for the average speed to one decimal place.
     */
    private var tripSpeedSumKmh = 0.0
    private var tripSpeedSamples = 0
    /**
     * Last driverBehavior object seen; the trip history entry takes its score and counters from
     * it.
     */
    private var lastTripDriverBehavior: JSONObject? = null
    /**
     * Zero forces a live-share update on the next located cycle.
     */
    private var lastLiveShareMs = 0L
    private var liveShareToken = ""
    private var liveShareDest = ""
    // CSV recording and locally detected hazards
    private var activeCsvFile: File? = null
    /**
     * Rows written to the current CSV file; a stop with zero rows deletes the file.
     */
    private var csvRowsCount = 0
    /**
     * Hazards in insertion order, capped at 15 entries and pruned to 15 minutes in the loop, so
     * the oldest always sit at the front.
     */
    private val localAutoHazards = ArrayDeque<JSONObject>()
    /**
     * Limits dead-zone reports to one a minute.
     */
    private var lastDeadZoneReportMs = 0L
    /**
     * Start of the current continuous weak-signal stretch; zero means the device is not in one.
     */
    private var lowSignalSinceMs = 0L

    /**
     * Holds serialized payload strings, oldest first.
     */
    val offlineQueue = ArrayDeque<String>()
    /**
     * The 40 most recent primary-cell RSRP readings, published in the state flow.
     */
    private val rsrpHistoryBuffer = ArrayDeque<Int>()

    // File backing the offline queue
    @Suppress("UNCHECKED_CAST")
    private val queueFile: File by lazy(ContextSupplier(this, 10)) as Lazy<File>

    /**
     * Every request in the service goes through this client. Each phase times out after 3 s, so a
     * stalled server holds up one loop cycle for a few seconds at most per call, since the loop
     * waits for each call.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Not bindable; control goes through intents and results come out through the companion flows.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The engine is created before the channel and queue so that any later onStartCommand can use
     * it.
     */
    override fun onCreate() {
        super.onCreate()
        engine = ZenmeTorEngine(this)
        createNotificationChannel()
        loadOfflineQueue()
    }

    /**
     * Repeats the teardown of stopAllAndFinish without the trip, queue and CSV bookkeeping;
     * releaseWakeLock and cancel are harmless when already done.
     */
    override fun onDestroy() {
        super.onDestroy()
        streamJob?.cancel()
        engine.stopSensors()
        releaseWakeLock()
        scope.cancel()
    }

    /**
     * Control actions return early, so they never call startForeground or start the loop; only the
     * fall-through path does both.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopAllAndFinish()
                return START_NOT_STICKY
            }
            ACTION_REFRESH_AGPS -> {
                // The reset flag defaults to false; the engine's returned message becomes both the
                // status and the notification text.
                val reset = intent.getBooleanExtra(EXTRA_RESET_AGPS, false)
                val msg = engine.refreshAgps(reset)
                _state.value = _state.value.copy(lastStatus = msg)
                updateNotification(msg)
                return START_STICKY
            }
            ACTION_ENSURE_LOCATION -> {
                // The loop calls the same method with false on every cycle.
                engine.ensureLocationUpdatesActive(true)
                return START_STICKY
            }
            ACTION_SET_DYNAMIC_LIMIT -> {
                val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
                val limit = intent.getIntExtra(EXTRA_DYNAMIC_LIMIT, 0)
                // A limit outside 15..180 km/h, including 0 from a missing extra, falls back to
                // the stored preference (default 60); for example 200 gives the stored value and
                // 50 is applied. The new value is not written to preferences.
                val safeLimit = if (limit in 15..180) limit else prefs.getInt("speed_limit_kmh", 60)
                engine.setSpeedLimitKmh(safeLimit)
                return START_STICKY
            }
            ACTION_SET_NAV_MODE -> {
                activeNavMode = intent.getStringExtra(EXTRA_NAV_MODE)?.trim() ?: "driving"
                return START_STICKY
            }
            ACTION_REPORT_HAZARD -> {
                val hazardType = intent.getStringExtra(EXTRA_HAZARD_TYPE)?.trim() ?: "hazard"
                val hazardMsg = intent.getStringExtra(EXTRA_HAZARD_MESSAGE)?.trim() ?: "Road hazard detected"
                // Uses the last fix accurate to 30 m; until one exists the report is dropped, with
                // neither a local hazard nor a relay call.
                val lat = lastTripLat
                val lon = lastTripLon
                if (lat != null && lon != null) {
                    recordLocalAutoHazard(hazardType, hazardMsg, lat, lon)
                    if (nearbyAlertsEnabled) {
                        val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
                        // A stored relay URL is used only if it starts with "http"; otherwise the
                        // built-in default is used, so "relay.local" falls back.
                        val relay = (prefs.getString("safety_relay_url", "") ?: "")
                            .trim()
                            .takeIf { it.startsWith("http") }
                            ?: "https://safety-relay.example"
                        // postJson blocks, so the report runs on IO; its result is ignored.
                        scope.launch(Dispatchers.IO) {
                            reportNearbyHazard(relay, hazardType, hazardMsg, lat, lon, null, null)
                        }
                    }
                }
                return START_STICKY
            }
            ACTION_START_LIVE_SHARE -> {
                // Trimmed; an empty or missing token leaves the field empty, which keeps sharing
                // off.
                liveShareToken = intent.getStringExtra(EXTRA_LIVE_TOKEN)?.trim()?.ifEmpty { null } ?: ""
                liveShareDest = intent.getStringExtra(EXTRA_LIVE_DEST)?.trim() ?: ""
                _activeLiveShareToken.value = liveShareToken
                // Resetting the timestamp makes the first live update go out on the next located
                // cycle rather than up to 4 s later.
                lastLiveShareMs = 0L
                return START_STICKY
            }
            ACTION_STOP_LIVE_SHARE -> {
                liveShareToken = ""
                liveShareDest = ""
                _activeLiveShareToken.value = ""
                return START_STICKY
            }
            ACTION_UPDATE_SAFETY -> {
                val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
                // Signed-out users get crash detection and nearby alerts switched off whatever the
                // preferences say.
                val signedIn = isUserSignedIn()
                engine.setCrashDetectionEnabled(
                    signedIn && prefs.getBoolean("crash_detection_enabled", true)
                )
                engine.setSpeedLimitKmh(prefs.getInt("speed_limit_kmh", 60))
                nearbyAlertsEnabled = signedIn && prefs.getBoolean("nearby_alerts_enabled", true)
                // Clearing the caches means nothing gathered before the switch is attached when
                // alerts are turned back on.
                if (!nearbyAlertsEnabled) {
                    cachedNearbyAlerts = JSONArray()
                    cachedNearbyPeers = JSONArray()
                    pendingPeerWrongSide = null
                    pendingFlaggedDriver = null
                }
                // Saves the trip before the resets for the same reason as the idle-end path in
                // applyTripSample.
                if (intent.getBooleanExtra(EXTRA_RESET_DRIVER_STATS, false)) {
                    saveCompletedTripIfMeaningful()
                    engine.resetDriverStats()
                    resetTripCounters()
                }
                return START_STICKY
            }
        }

        // With a null intent, as on a sticky restart, the previous targetUrl stays, but
        // csvLoggingEnabled goes back to true.
        val url = intent?.getStringExtra(EXTRA_URL)?.trim() ?: ""
        if (url.isNotEmpty()) {
            targetUrl = url
        }
        csvLoggingEnabled = intent?.getBooleanExtra(EXTRA_CSV_LOG, true) ?: true
        
        // Only the first start creates a trip; later starts leave tripStartMs non-zero.
        if (tripStartMs == 0L) resetTripCounters()

        // Must come before the loop; from Android Q the location service type is declared.
        startForegroundSafe()
        startStreamLoop()
        return START_STICKY
    }

    private fun startForegroundSafe() {
        val notif = buildNotification("Starting ZenmeTor telemetry...")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    /**
     * The lock is not reference-counted, so a single release frees it, and it expires by itself
     * after 12 hours. If acquiring fails the loop still runs, without a wake lock.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ZenmeTor::LiveTelemetry"
            )
            wl.setReferenceCounted(false)
            wl.acquire(12 * 60 * 60 * 1000L)   // max 12h
            wakeLock = wl
        } catch (_: Exception) {}
    }

    /**
     * Safe to call twice: the field is null after the first call.
     */
    private fun releaseWakeLock() {
        try { 
            wakeLock?.let { if (it.isHeld) it.release() } 
        } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * The guard stops repeated start intents from creating a second loop. Settings applied below,
     * and the CSV file opening, happen only when a new loop begins; a CSV flag changed by a later
     * start only decides whether appends are attempted.
     */
    private fun startStreamLoop() {
        if (streamJob?.isActive == true) return

        acquireWakeLock()
        prepareCsvFile()
        val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
        val signedIn = isUserSignedIn()
        engine.setCrashDetectionEnabled(
            signedIn && prefs.getBoolean("crash_detection_enabled", true)
        )
        engine.setSpeedLimitKmh(prefs.getInt("speed_limit_kmh", 60))
        nearbyAlertsEnabled = signedIn && prefs.getBoolean("nearby_alerts_enabled", true)
        // apply writes the new id in the background, and the field is used right away.
        deviceId = prefs.getString("zenmetor_device_id", null) ?: run {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("zenmetor_device_id", id).apply()
            id
        }

        // Sensors start before the first snapshot is taken.
        engine.startSensors()

        _state.value = _state.value.copy(
            isRunning = true,
            lastStatus = "Foreground service active -> $targetUrl",
            csvLoggingEnabled = csvLoggingEnabled,
            activeCsvFilename = activeCsvFile?.name ?: "",
            csvRecordCount = csvRowsCount,
            offlineQueueCount = offlineQueue.size
        )

        // Runs on the main dispatcher; blocking work inside the body is moved to Default or IO.
        streamJob = scope.launch { streamLoopBody() }
    }

    /**
     * Each cycle snapshots, optionally replaces the payload with one holding a coarse fix, posts
     * it, enriches the first object, logs it and publishes state, then waits 2 s. Cancelling
     * streamJob ends it at the next suspension point.
     */
    private suspend fun streamLoopBody() {
        while (coroutineContext.isActive) {
            engine.ensureLocationUpdatesActive(false)
            // A var because a successful coarse fix replaces the whole array below.
            var payloadArray = withContext(Dispatchers.Default) {
                captureStreamSnapshot()
            }

            if (payloadArray.length() > 0) {
                if (engine.needsCoarseFallback()) {
                    val primaryCell = payloadArray.optJSONObject(0)
                    if (primaryCell != null) {
                        // Missing fields come out as "null" in the key, e.g. "1-2-null-4", which
                        // still compares consistently.
                        val cellKey = "${primaryCell.opt("mcc")}-${primaryCell.opt("mnc")}-${primaryCell.opt("tac")}-${primaryCell.opt("cid")}"
                        val now = System.currentTimeMillis()
                        // Example: same cell, 12 s since the last request, no request; same cell
                        // after 21 s, or a new cell at once, sends one.
                        if (cellKey != lastCoarseCellKey || now - lastCoarseGeoMs >= 20_000L) {
                            // The key and time are stored before the request, so a failed lookup
                            // still waits 20 s before retrying on the same cell.
                            lastCoarseCellKey = cellKey
                            lastCoarseGeoMs = now
                            val coarse = withContext(Dispatchers.IO) {
                                requestCoarseGeo(primaryCell)
                            }
                            if (coarse != null && coarse.optBoolean("ok", false)) {
                                val lat = coarse.optDouble("lat", Double.NaN)
                                val lon = coarse.optDouble("lon", Double.NaN)
                                val acc = coarse.optDouble("accuracyM", 300.0)
                                val src = coarse.optString("source", "beacondb")
                                // Null when the response lacks the field or sets it to JSON null.
                                val taDist = if (coarse.has("taDistanceM") && !coarse.isNull("taDistanceM")) coarse.optInt("taDistanceM") else null
                                val towers = coarse.optInt("towerCount", 1)
                                val wifiCount = coarse.optInt("wifiCount", 0)
                                // The payload is rebuilt only when both coordinates are numbers
                                // and the engine accepts the fix.
                                if (!lat.isNaN() && !lon.isNaN() && engine.applyCoarseFallbackFix(lat, lon, acc, src, taDist, towers, wifiCount)
                                ) {
                                    // Rebuild the payload so it carries the coarse fix
                                    payloadArray = withContext(Dispatchers.Default) {
                                        captureStreamPayload()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            val locSummary = engine.getLocationSummary()
            // An empty snapshot skips posting, trip statistics, CSV and the full state update;
            // only the status and notification change.
            if (payloadArray.length() == 0) {
                val waitingText = "Waiting for modem cells · $locSummary"
                _state.value = _state.value.copy(
                    lastStatus = waitingText
                )
                updateNotification(waitingText)
                delay(2000L)
                continue
            }
            
            // Serialized before the enrichment below, so the posted body lacks safetyWarning,
            // trip, hazard and relay fields; those reach only the CSV and the state flow.
            val payloadJsonStr = payloadArray.toString()

            // Post to the bridge; failed payloads are queued unless the bridge is local
            val posted = withContext(Dispatchers.IO) {
                postStreamJson(payloadJsonStr)
            }

            val first = payloadArray.optJSONObject(0)
            val modem = first?.optString("operator", "Cell") ?: "Cell"
            val technology = first?.optString("technology", "") ?: ""
            val rsrpValue = if (first != null && first.has("rsrp") && !first.isNull("rsrp")) first.optInt("rsrp") else null
            val rsrpText = if (rsrpValue != null) "$rsrpValue dBm" else "\u2014"
            if (rsrpValue != null) {
                // Keeps at most 40 readings by dropping the oldest before adding.
                if (rsrpHistoryBuffer.size >= 40) rsrpHistoryBuffer.removeFirst()
                rsrpHistoryBuffer.addLast(rsrpValue)
            }

            // The queue size is read after the post, so it includes a payload queued just now.
            val statusText = if (posted) {
                "Live OK · $locSummary"
            } else {
                "Offline Recording (queued ${offlineQueue.size}) · $locSummary"
            }
            // Both are taken on every cycle; when the first object has no latitude they still
            // reach the state flow, but no hazard is recorded and nothing is reported.
            val crash = engine.consumePendingCrashEvent()
            val warning = engine.consumePendingSafetyWarning()
            if (warning != null && first != null) {
                first.put(
                    "safetyWarning",
                    JSONObject()
                        .put("type", warning.type)
                        .put("message", warning.message)
                        .put("timestampMs", warning.timestampMs)
                )
            }

            if (first != null && first.has("lat") && !first.isNull("lat")) {
                val lat = first.optDouble("lat")
                val lon = first.optDouble("lon")
                // The speed returned here drives the dead-zone, polling and live-share thresholds
                // below.
                val speedKmh = applyTripSample(first, lat, lon)

                val now = System.currentTimeMillis()
                val relay = (getSharedPreferences("zenmetor_prefs", MODE_PRIVATE).getString("safety_relay_url", "") ?: "")
                    .trim()
                    .takeIf { it.startsWith("http") }
                    ?: "https://safety-relay.example"

                // Weak-signal zone detection while moving
                val zoneRsrp = if (first.has("rsrp") && !first.isNull("rsrp")) first.optInt("rsrp", -90) else -90
                // Example: -120 dBm at 30 km/h starts the timer; after 10 s, and if the last
                // report is at least 60 s old, one is made; it then repeats at most once a minute.
                // Better signal or a speed under 8 km/h resets the timer.
                if (zoneRsrp <= -118 && speedKmh >= 8.0) {
                    if (lowSignalSinceMs == 0L) lowSignalSinceMs = now
                    if (now - lowSignalSinceMs >= 10_000L && now - lastDeadZoneReportMs >= 60_000L) {
                        lastDeadZoneReportMs = now
                        recordLocalAutoHazard("dead_zone", "Weak signal zone ($zoneRsrp dBm)", lat, lon)
                        if (nearbyAlertsEnabled) {
                            withContext(Dispatchers.IO) {
                                reportDeadZone(relay, zoneRsrp, lat, lon, speedKmh)
                            }
                        }
                    }
                } else {
                    lowSignalSinceMs = 0L
                }

                // A crash takes precedence: a warning from the same cycle is then neither recorded
                // nor reported, and fatigue warnings never are. Event coordinates fall back to the
                // current fix.
                if (crash != null) {
                    val crashMsg = "Possible accident (${crash.gForce}g)"
                    recordLocalAutoHazard("crash", crashMsg, crash.lat ?: lat, crash.lon ?: lon)
                    if (nearbyAlertsEnabled) {
                        withContext(Dispatchers.IO) {
                            reportCrashAhead(relay, crash, lat, lon, first)
                        }
                    }
                } else if (warning != null && warning.type != "fatigue") {
                    recordLocalAutoHazard(warning.type, warning.message, warning.lat ?: lat, warning.lon ?: lon)
                    if (nearbyAlertsEnabled) {
                        withContext(Dispatchers.IO) {
                            reportSafetyWarning(relay, warning, lat, lon, first)
                        }
                    }
                }

                // Keep only hazards from the last 15 minutes
                if (localAutoHazards.isNotEmpty()) {
                    val cutoffMs = now - 900_000L
                    // Entries are ordered by time, so pruning stops at the first recent one; if
                    // all have expired an empty array is still attached.
                    while (localAutoHazards.isNotEmpty() && localAutoHazards.first().optLong("ts") < cutoffMs) {
                        localAutoHazards.removeFirst()
                    }
                    val hazards = JSONArray()
                    for (hazard in localAutoHazards) hazards.put(hazard)
                    first.put("autoDetectedHazards", hazards)
                }

                if (nearbyAlertsEnabled) {
                    val pollNow = System.currentTimeMillis()
                    // Example: at 10 km/h a poll goes out after 4 s; when parked, after 15 s.
                    val pollIntervalMs = if (speedKmh >= 2.0) 4000L else 15000L
                    if (pollNow - lastNearbyPollMs >= pollIntervalMs) {
                        lastNearbyPollMs = pollNow
                        // GPS bearing is preferred and compass heading is the fallback; with
                        // neither the heading is null.
                        val heading: Double? = if (first.has("gpsBearing") && !first.isNull("gpsBearing")) {
                            first.optDouble("gpsBearing")
                        } else {
                            first.optJSONObject("compass")?.let { compass ->
                                if (compass.has("headingDeg") && !compass.isNull("headingDeg")) compass.optDouble("headingDeg") else null
                            }
                        }
                        val driverBehavior = first.optJSONObject("driverBehavior")
                        // Without driverBehavior the beacon reports score 100 and label "Smooth".
                        val score = driverBehavior?.optInt("score", 100) ?: 100
                        val label = driverBehavior?.optString("behaviourLabel", "Smooth") ?: "Smooth"
                        withContext(Dispatchers.IO) {
                            sendBeaconAndCache(relay, lat, lon, speedKmh, heading, score, label)
                        }
                    }
                    // The cached arrays are attached on every cycle, even when no poll ran this
                    // time.
                    if (cachedNearbyAlerts.length() > 0) {
                        first.put("nearbyDriverAlerts", cachedNearbyAlerts)
                    }
                    if (cachedNearbyPeers.length() > 0) {
                        first.put("nearbyPeers", cachedNearbyPeers)
                    }
                    // Each pending warning is attached once and then cleared.
                    pendingPeerWrongSide?.let {
                        first.put("peerWrongSideWarning", it)
                        pendingPeerWrongSide = null
                    }
                    pendingFlaggedDriver?.let {
                        first.put("flaggedDriverWarning", it)
                        pendingFlaggedDriver = null
                    }
                }

                if (liveShareToken.isNotEmpty()) {
                    val shareNow = System.currentTimeMillis()
                    // Live updates go out at most every 4 s, and only on located cycles.
                    if (shareNow - lastLiveShareMs >= 4000L) {
                        lastLiveShareMs = shareNow
                        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                        val batteryPct = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        // Unlike the beacon, this uses compass heading alone.
                        val heading = first.optJSONObject("compass")?.let { compass ->
                            if (compass.has("headingDeg") && !compass.isNull("headingDeg")) compass.optDouble("headingDeg") else null
                        }
                        // Falls back from the stored name to the device model, then to a fixed
                        // label.
                        val driverName = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
                            .getString("auth_name", "")
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                            ?: Build.MODEL
                            ?: "ZenmeTor Driver"
                        val liveBody = JSONObject()
                            .put("token", liveShareToken)
                            .put("name", driverName)
                            .put("lat", lat)
                            .put("lon", lon)
                            .put("speedKmh", speedKmh)
                            .put("destLabel", liveShareDest)
                        if (heading != null) liveBody.put("headingDeg", heading)
                        if (rsrpValue != null) liveBody.put("rsrp", rsrpValue)
                        // Any battery value outside 0..100 is left out.
                        if (batteryPct != null && batteryPct in 0..100) liveBody.put("batteryPct", batteryPct)
                        withContext(Dispatchers.IO) {
                            postLiveUpdate(relay, liveBody)
                        }
                    }
                }
            }

            // Appends the enriched array, so CSV rows include tripDistanceM, which the posted body
            // does not.
            if (csvLoggingEnabled) {
                withContext(Dispatchers.IO) {
                    appendStreamPayload(payloadArray)
                }
            }

            val prev = _state.value
            // Arguments are positional and must follow BridgeLiveState's parameter order. Crash
            // and warning fields keep their previous values when nothing new came in, so the last
            // event stays visible.
            _state.value = BridgeLiveState(
                true,
                statusText,
                payloadArray.toString(2),
                first,
                rsrpHistoryBuffer.toList(),
                csvLoggingEnabled,
                activeCsvFile?.name ?: "",
                csvRowsCount,
                offlineQueue.size,
                posted,
                crash?.timestampMs ?: prev.crashEventTimestamp,
                crash?.gForce ?: prev.crashImpactG,
                crash?.preSpeedKmh ?: prev.crashPreSpeedKmh,
                warning?.timestampMs ?: prev.safetyWarnTimestamp,
                warning?.type ?: prev.safetyWarnType,
                warning?.message ?: prev.safetyWarnMessage
            )
            // updateNotification may drop this text; see its throttle.
            updateNotification("$modem $technology ($rsrpText) · $locSummary")
            delay(2000L)
        }
    }

    /**
     * True only for a 2xx response; any exception, bad URL included, gives false. use closes the
     * response.
     */
    internal fun postJson(targetUrl: String, payloadJsonStr: String): Boolean {
        return try {
            val body = payloadJsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(targetUrl).post(body).build()
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Capped at 15 entries; a sixteenth drops the oldest.
     */
    private fun recordLocalAutoHazard(type: String, message: String, lat: Double, lon: Double) {
        val hazard = JSONObject()
            .put("type", type)
            .put("message", message)
            .put("lat", lat)
            .put("lon", lon)
            .put("ts", System.currentTimeMillis())
        localAutoHazards.addLast(hazard)
        while (localAutoHazards.size > 15) {
            localAutoHazards.removeFirst()
        }
    }

    /**
     * Opens at most one file per run: local time to the second, under the external files dir or
     * internal storage if that is missing. On any failure the file stays null and appends silently
     * do nothing.
     */
    private fun prepareCsvFile() {
        if (!csvLoggingEnabled) {
            activeCsvFile = null
            return
        }
        if (activeCsvFile != null) return
        try {
            val baseDir = getExternalFilesDir(null) ?: filesDir
            val logDir = File(baseDir, "zenmetor_logs")
            logDir.mkdirs()
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(logDir, "zenmetor_$stamp.csv")
            if (!file.exists()) {
                file.writeText(CSV_HEADER)
            }
            activeCsvFile = file
            // A new file starts the row count at zero; a file kept from a previous start keeps its
            // count.
            csvRowsCount = 0
        } catch (_: Exception) {
            activeCsvFile = null
        }
    }

    /**
     * One row per JSON object, with non-object entries skipped; all rows in a call share one UTC
     * timestamp, while the file name uses local time.
     */
    internal fun appendPayloadToCsv(payloadArray: JSONArray) {
        val file = activeCsvFile ?: return
        // Created per call, so no SimpleDateFormat instance is ever shared between calls.
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = format.format(Date())
        val sb = StringBuilder()
        // Rows count as saved only once the append succeeds.
        var rows = 0
        for (i in 0 until payloadArray.length()) {
            val row = payloadArray.optJSONObject(i) ?: continue
            val compass = row.optJSONObject("compass")
            val accel = row.optJSONObject("accel")
            val driverBehavior = row.optJSONObject("driverBehavior")
            val ble = row.optJSONArray("bleBeacons")
            sb.append(timestamp).append(',')
            sb.append(csvSafe(row.optString("technology", ""))).append(',')
            sb.append(csvSafe(row.optString("operator", ""))).append(',')
            sb.append(optNum(row, "mcc")).append(',')
            sb.append(optNum(row, "mnc")).append(',')
            sb.append(optNum(row, "cid")).append(',')
            sb.append(optNum(row, "enb")).append(',')
            sb.append(optNum(row, "tac")).append(',')
            sb.append(optNum(row, "pci")).append(',')
            sb.append(optNum(row, "arfcn")).append(',')
            sb.append(optNum(row, "rsrp")).append(',')
            sb.append(optNum(row, "rsrq")).append(',')
            sb.append(optNum(row, "sinr")).append(',')
            sb.append(optNum(row, "rssi")).append(',')
            sb.append(optNum(row, "timingAdvance")).append(',')
            sb.append(optNum(row, "lat")).append(',')
            sb.append(optNum(row, "lon")).append(',')
            sb.append(optNum(row, "gpsAccuracyM")).append(',')
            sb.append(csvSafe(row.optString("gpsProvider", ""))).append(',')
            sb.append(if (compass != null) optNum(compass, "headingDeg") else "").append(',')
            sb.append(if (accel != null) csvSafe(accel.optString("state", "")) else "").append(',')
            // Writes 0 when bleBeacons is missing.
            sb.append(ble?.length() ?: 0).append(',')
            sb.append(optNum(row, "speedKmh")).append(',')
            sb.append(if (driverBehavior != null) optNum(driverBehavior, "score") else "").append(',')
            sb.append(if (accel != null) optNum(accel, "gForce") else "").append(',')
            sb.append(optNum(row, "gpsSatellitesUsed")).append(',')
            sb.append(optNum(row, "tripDistanceM")).append('\n')
            rows++
        }
        try {
            file.appendText(sb.toString())
            // Counted rows are added only after the append succeeds, so the count matches what was
            // written.
            csvRowsCount += rows
        } catch (_: Exception) {}
    }

    /**
     * Replaces commas and newlines with spaces, then trims; "A,B\n" becomes "A B".
     */
    private fun csvSafe(value: String) = value.replace(",", " ").replace("\n", " ").trim()

    /**
     * A missing key or JSON null gives an empty cell; any other value is written with toString,
     * numeric or not.
     */
    private fun optNum(obj: JSONObject, key: String): String {
        if (obj.has(key) && !obj.isNull(key)) {
            return obj.opt(key)?.toString() ?: ""
        }
        return ""
    }

    /**
     * Skips a trip that never started, or one both under 80 m and below 8 km/h at its peak; for
     * example 60 m with a 10 km/h peak is saved. Unreadable stored history is replaced by an empty
     * list, and any other failure is swallowed.
     */
    private fun saveCompletedTripIfMeaningful() {
        if (tripStartMs <= 0L) return
        val durationS = ((System.currentTimeMillis() - tripStartMs) / 1000L).toInt()
        if (tripDistanceM < 80.0 && tripMaxSpeedKmh < 8.0) return
        try {
            val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
            val history = try {
                JSONArray(prefs.getString("trip_history_json", "[]") ?: "[]")
            } catch (_: Exception) {
                JSONArray()
            }
            val driverBehavior = lastTripDriverBehavior
            val avgKmh = if (tripSpeedSamples > 0) {
                Math.round((tripSpeedSumKmh / tripSpeedSamples) * 10.0) / 10.0
            } else {
                0.0
            }
            val trip = JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("startTs", tripStartMs)
                .put("durationS", durationS)
                .put("distanceM", Math.round(tripDistanceM))
                .put("maxSpeedKmh", Math.round(tripMaxSpeedKmh * 10.0) / 10.0)
                .put("avgSpeedKmh", avgKmh)
                .put("score", driverBehavior?.optInt("score", 100) ?: 100)
                .put("overspeedCount", driverBehavior?.optInt("overspeedCount", 0) ?: 0)
                .put("harshBrakeCount", driverBehavior?.optInt("harshBrakeCount", 0) ?: 0)
                .put("sharpSwerveCount", driverBehavior?.optInt("sharpSwerveCount", 0) ?: 0)
                .put("rashDrivingCount", driverBehavior?.optInt("rashDrivingCount", 0) ?: 0)
            if (tripStartLat != null && tripStartLon != null) {
                trip.put("startLat", tripStartLat).put("startLon", tripStartLon)
            }
            if (lastTripLat != null && lastTripLon != null) {
                trip.put("endLat", lastTripLat).put("endLon", lastTripLon)
            }
            // Newest trip first, keeping at most 25 entries
            val updated = JSONArray().put(trip)
            // Up to 24 old entries plus the new one gives at most 25.
            val keep = Math.min(history.length(), 24)
            for (i in 0 until keep) {
                updated.put(history.get(i))
            }
            prefs.edit().putString("trip_history_json", updated.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Blocks on postJson, which is why onStartCommand runs it on IO; the result is ignored. NaN or
     * null speed and heading are left out, and userId is sent only when signed in.
     */
    fun reportNearbyHazard(safetyBaseUrl: String, type: String, message: String, lat: Double, lon: Double, speedKmh: Double?, headingDeg: Double?) {
        try {
            val userId = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE).getString("auth_uid", "")?.trim() ?: ""
            val report = JSONObject()
                .put("deviceId", deviceId)
                .put("type", type)
                .put("message", message)
                .put("lat", lat)
                .put("lon", lon)
            if (userId.isNotEmpty()) report.put("userId", userId)
            if (speedKmh != null && !speedKmh.isNaN()) report.put("speedKmh", speedKmh)
            if (headingDeg != null && !headingDeg.isNaN()) report.put("headingDeg", headingDeg)
            postJson("$safetyBaseUrl/api/safety/report", report.toString())
        } catch (_: Exception) {}
    }

    internal fun requestCoarseGeolocation(targetUrl: String, primaryCell: JSONObject?): JSONObject? {
        if (primaryCell == null) return null
        return try {
            val base = targetUrl.substringBefore("/api/", "http://localhost:8787")
            val body = JSONObject()
            body.put("technology", primaryCell.optString("technology", "LTE"))
            for (key in arrayOf("mcc", "mnc", "tac", "cid", "rsrp", "timingAdvance")) {
                if (primaryCell.has(key) && !primaryCell.isNull(key)) {
                    body.put(key, primaryCell.opt(key))
                }
            }
            primaryCell.optJSONArray("neighbors")?.let { body.put("neighbors", it) }
            primaryCell.optJSONArray("wifiAps")?.let { body.put("wifiAps", it) }
            val request = Request.Builder()
                .url("$base/api/nav/geolocate")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body ?: return@use null
                JSONObject(responseBody.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the stored bridge_url, since targetUrl is not set yet during onCreate. For a loopback
     * bridge the queue is cleared and its file deleted; otherwise the last 120 non-blank lines are
     * loaded.
     */
    private fun loadOfflineQueue() {
        try {
            val url = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
                .getString("bridge_url", "http://localhost:8787/api/ingest")
            if (isLoopbackBridgeUrl(url ?: "http://localhost:8787/api/ingest")) {
                offlineQueue.clear()
                if (queueFile.exists()) queueFile.delete()
                return
            }
            if (!queueFile.exists()) return
            for (line in queueFile.readLines().takeLast(MAX_OFFLINE_QUEUE)) {
                if (line.isNotBlank()) offlineQueue.addLast(line)
            }
        } catch (_: Exception) {}
    }

    private fun persistOfflineQueue() {
        try {
            // The stream's IO thread changes the queue while a stop persists it on the main thread.
            queueFile.writeText(synchronized(offlineQueue) { offlineQueue.joinToString("\n") })
        } catch (_: Exception) {}
    }

    /**
     * The oldest entry is dropped at the cap. Disk writes happen at most every 30 s, so newer
     * entries stay only in memory until the next write, a flush or a stop.
     */
    internal fun enqueueOffline(payloadJsonStr: String) {
        synchronized(offlineQueue) {
            if (offlineQueue.size >= MAX_OFFLINE_QUEUE) offlineQueue.removeFirstOrNull()
            offlineQueue.addLast(payloadJsonStr)
        }
        val now = System.currentTimeMillis()
        if (now - lastQueuePersistMs >= 30_000L) {
            lastQueuePersistMs = now
            persistOfflineQueue()
        }
    }

    /**
     * Sends up to 20 entries, oldest first, and stops at the first failure so order is kept; the
     * file is rewritten only if something was sent.
     */
    internal fun flushOfflineQueue(targetUrl: String) {
        var sent = 0
        while (offlineQueue.isNotEmpty() && sent < 20 && postJson(targetUrl, offlineQueue.first())) {
            synchronized(offlineQueue) { offlineQueue.removeFirst() }
            sent++
        }
        if (sent > 0) {
            lastQueuePersistMs = System.currentTimeMillis()
            persistOfflineQueue()
        }
    }

    internal fun isLoopbackBridgeUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.US)
        return lower.contains("://localhost") || lower.contains("://127.0.0.1")
    }

    /**
     * Signed in means a non-blank auth_uid.
     */
    private fun isUserSignedIn(): Boolean {
        val prefs = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE)
        return !prefs.getString("auth_uid", "").isNullOrBlank()
    }

    /**
     * Asks for alerts within 1500 m, excluding this device. A non-2xx status, a missing body, a
     * missing "alerts" field or any exception all give null.
     */
    internal fun fetchNearbyHazards(relay: String, lat: Double, lon: Double): JSONArray? {
        return try {
            val url = "$relay/api/safety/nearby?lat=$lat&lon=$lon&radiusM=1500&excludeDeviceId=" +
                URLEncoder.encode(deviceId, "UTF-8")
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body ?: return@use null
                JSONObject(body.string()).optJSONArray("alerts")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the parsed response, or null on a non-2xx status, missing body or exception.
     * org.json drops a key put with a null value, so a null label is left out.
     */
    internal fun sendPeerBeacon(safetyBaseUrl: String, lat: Double, lon: Double, speedKmh: Double, headingDeg: Double?, navMode: String, drivingScore: Int, drivingLabel: String?): JSONObject? {
        return try {
            val userId = getSharedPreferences("zenmetor_prefs", MODE_PRIVATE).getString("auth_uid", "")?.trim() ?: ""
            val beacon = JSONObject()
                .put("deviceId", deviceId)
                .put("lat", lat)
                .put("lon", lon)
                .put("speedKmh", speedKmh)
                .put("mode", navMode)
                .put("driverScore", drivingScore)
                .put("behaviourLabel", drivingLabel)
            if (userId.isNotEmpty()) beacon.put("userId", userId)
            if (headingDeg != null && !headingDeg.isNaN()) beacon.put("headingDeg", headingDeg)
            val request = Request.Builder()
                .url("$safetyBaseUrl/api/safety/beacon")
                .post(beacon.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body ?: return@use null
                JSONObject(body.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Also stamps tripStartMs with the current time, so a new, empty trip starts at once.
     */
    private fun resetTripCounters() {
        tripStartMs = System.currentTimeMillis()
        tripDistanceM = 0.0
        tripStartLat = null
        tripStartLon = null
        lastTripLat = null
        lastTripLon = null
        lastTripFixMs = 0L
        lastTripMovingMs = 0L
        tripMaxSpeedKmh = 0.0
        tripSpeedSumKmh = 0.0
        tripSpeedSamples = 0
        lastTripDriverBehavior = null
    }

    /** Updates trip statistics from a located payload and returns its speed in km/h. */
    private fun applyTripSample(payload: JSONObject, lat: Double, lon: Double): Double {
        // A missing accuracy counts as 999 m, so such fixes never move the track.
        val accuracyM = payload.optDouble("gpsAccuracyM", 999.0)
        val speedKmh = if (payload.has("speedKmh") && !payload.isNull("speedKmh")) {
            payload.optDouble("speedKmh", 0.0)
        } else {
            0.0
        }
        if (speedKmh > tripMaxSpeedKmh) tripMaxSpeedKmh = speedKmh
        if (speedKmh >= 2.0) {
            tripSpeedSumKmh += speedKmh
            tripSpeedSamples++
        }
        // Only accurate fixes move the trip track
        if (accuracyM <= 30.0) {
            val fixMs = System.currentTimeMillis()
            // The first accurate fix after a reset becomes the trip start.
            if (tripStartLat == null) {
                tripStartLat = lat
                tripStartLon = lon
            }
            val prevLat = lastTripLat
            val prevLon = lastTripLon
            if (prevLat != null && prevLon != null) {
                val res = FloatArray(1)
                Location.distanceBetween(prevLat, prevLon, lat, lon, res)
                // Elapsed time is at least 1 s; the first step after a reset assumes 2 s.
                val dtSec = if (lastTripFixMs > 0) {
                    Math.max(1.0, (fixMs - lastTripFixMs) / 1000.0)
                } else {
                    2.0
                }
                // Example: 36 km/h is 10 m/s, over 2 s that gives 10*2*1.8+12 = 48 m; at rest 12
                // is raised to 20, and a very fast value is capped at 120 m.
                val maxPlausibleM = (((speedKmh / 3.6) * dtSec * 1.8) + 12.0).toFloat().coerceIn(20f, 120f)
                // A step counts only at 3.5 km/h or more and between 3 m and the limit; rejected
                // steps still move the last position forward.
                if (speedKmh >= 3.5 && res[0] in 3f..maxPlausibleM) {
                    tripDistanceM += res[0]
                }
            }
            lastTripLat = lat
            lastTripLon = lon
            lastTripFixMs = fixMs
        }
        val nowMs = System.currentTimeMillis()
        if (speedKmh >= 4.0) {
            lastTripMovingMs = nowMs
        }
        val idleEndMs = 3 * 60 * 1000L
        // Example: after 2 km of driving, 3 minutes under 4 km/h closes the trip. Trips under 150
        // m never close this way.
        if (tripDistanceM >= 150.0 && lastTripMovingMs > 0L && nowMs - lastTripMovingMs >= idleEndMs) {
            // Save runs before resetTripCounters, which clears the distance, speeds and lastTripDriverBehavior
            // that the save reads.
            saveCompletedTripIfMeaningful()
            engine.resetDriverStats()
            resetTripCounters()
        }
        val driverBehavior = payload.optJSONObject("driverBehavior")
        // Read after any reset, so a new trip starts with the current behaviour snapshot.
        if (driverBehavior != null) lastTripDriverBehavior = driverBehavior
        val durationS = if (tripStartMs > 0L) ((System.currentTimeMillis() - tripStartMs) / 1000L).toInt() else 0
        val avgKmh = if (tripSpeedSamples > 0) {
            Math.round((tripSpeedSumKmh / tripSpeedSamples) * 10.0) / 10.0
        } else {
            0.0
        }
        // Distance is rounded to whole metres and the speeds to one decimal place.
        payload.put("tripDistanceM", Math.round(tripDistanceM))
        payload.put("tripDurationS", durationS)
        payload.put("tripMaxSpeedKmh", Math.round(tripMaxSpeedKmh * 10.0) / 10.0)
        payload.put("tripAvgSpeedKmh", avgKmh)
        if (tripStartLat != null && tripStartLon != null) {
            payload.put("tripStartLat", tripStartLat)
            payload.put("tripStartLon", tripStartLon)
        }
        return speedKmh
    }

    /**
     * Saves the trip and resets it before the queue and CSV bookkeeping, then cancels the loop
     * before stopping sensors.
     */
    private fun stopAllAndFinish() {
        saveCompletedTripIfMeaningful()
        resetTripCounters()
        // Persist remaining queue
        if (offlineQueue.isNotEmpty() && !isLoopbackBridgeUrl(targetUrl)) {
            persistOfflineQueue()
        } else if (isLoopbackBridgeUrl(targetUrl) && queueFile.exists()) {
            try { queueFile.delete() } catch (_: Exception) {}
        }

        var fName = "none"
        // A CSV file with no rows is deleted and reported as "none".
        if (csvRowsCount == 0) {
            try { activeCsvFile?.delete() } catch (_: Exception) {}
            activeCsvFile = null
        } else {
            fName = activeCsvFile?.name ?: "none"
        }

        streamJob?.cancel()
        streamJob = null
        // A live share ends with the stream that carries it.
        _activeLiveShareToken.value = ""
        engine.stopSensors()
        releaseWakeLock()

        _state.value = _state.value.copy(
            isRunning = false,
            lastStatus = "Stopped · Saved $fName ($csvRowsCount rows)"
        )

        // stopSelf then leads to onDestroy, which repeats the teardown.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Tapping opens MainActivity; the Stop action sends ACTION_STOP to this service. Request codes
     * 0 and 1 keep the two PendingIntents apart.
     */
    private fun buildNotification(contentText: String): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        val pi = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, ZenmeTorForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPi = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ZenmeTor Bridge Active")
            .setContentText(contentText)
            .setOngoing(true)
            .setContentIntent(pi)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPi)
            .build()
    }

    private fun updateNotification(contentText: String) {
        val now = System.currentTimeMillis()
        // Throttle: max 1 update/10s, only when text changes
        if (contentText == lastNotifText) return
        if (lastNotifUpdateMs > 0 && now - lastNotifUpdateMs < 10_000L) return
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(contentText))
            lastNotifText = contentText
            lastNotifUpdateMs = now
        } catch (_: Exception) {}
    }

    /**
     * Low importance; with the same id, later calls keep the existing channel rather than adding
     * one.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ZenmeTor Live Telemetry",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Background RF, GNSS, BLE & offline CSV telemetry logging"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
