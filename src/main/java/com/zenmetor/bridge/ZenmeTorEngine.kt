/*
 * Gathers phone telemetry and folds it into one JSON row per captureSnapshot call: serving and
 * neighbour cells from every active SIM, Wi-Fi access points, BLE advertisers, GNSS status and
 * raw-measurement counts, and accelerometer, gyroscope, magnetometer and rotation-vector readings.
 * startSensors registers the listeners and scans. Sensor events pass through onSensorChanged,
 * which keeps heading, yaw rate, pedestrian steps and crash or driving-safety detection current.
 * Location fixes pass through feedKalmanLocation, a scalar-variance Kalman filter whose position
 * can also be moved by PDR steps and by coarse cell/Wi-Fi fixes. The filter's position, variance,
 * provider and mode are shared under fusionLock, and most other state is volatile and written from
 * callback threads. Crash events and safety warnings wait in single slots until the consume
 * methods take them, and stopSensors undoes the registrations.
 */
package com.zenmetor.bridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.location.LocationRequest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Implements SensorEventListener so startSensors can register this instance directly. All sensor
 * types then arrive in the single onSensorChanged dispatcher, so any new sensor type needs a
 * branch there.
 */
class ZenmeTorEngine(context: Context) : SensorEventListener {

    // ── Crash / Safety Event Types ──────────────────────────────────────────────
    data class CrashEvent(
        val gForce: Double,
        val preSpeedKmh: Double,
        val lat: Double?,
        val lon: Double?,
        val timestampMs: Long
    )
    /**
     * Built by onSensorChanged, feedKalmanLocation and recordAggressiveEvent and held in the one
     * pendingSafetyWarning slot. A newer warning replaces one that consumePendingSafetyWarning has
     * not yet taken.
     */
    data class SafetyWarning(
        val type: String,          // erratic_driving, overspeed, fatigue, rash_driving, swerve, bump, brake
        val message: String,
        val lat: Double?,
        val lon: Double?,
        val timestampMs: Long
    )

    /**
     * The application context outlives any screen that created the engine. Every system service
     * and the location-mode receiver registration go through it.
     */
    private val appContext = context.applicationContext
    private val telephony: TelephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * A failed cast leaves this null. collectAllSimCells and triggerMultiSimCellRefresh then see
     * no subscriptions and fall back to the default TelephonyManager.
     */
    @Suppress("DEPRECATION")
    private val subscriptionManager: SubscriptionManager? =
        appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
    private val sensorManager: SensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager: LocationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val connectivityManager: ConnectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Nullable so that extractWifiApsJson and triggerWifiScanThrottled return early on devices
     * without a Wi-Fi service.
     */
    private val wifiManager: WifiManager? =
        @Suppress("DEPRECATION") appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    /**
     * GNSS status and measurement callbacks are registered on this handler, and
     * ensureLocationUpdatesActive posts its restart runnable here. Those callbacks therefore run
     * on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val locationModeReceiver = LocationModeReceiver(this)
    /**
     * Guards against registering the receiver twice in startSensors, and against unregistering it
     * when it was never registered in stopSensors.
     */
    @Volatile private var locationReceiverRegistered = false
    /**
     * A single thread delivers every CellInfoCallback, so writes to freshCellsBySub from different
     * subscriptions never run in parallel.
     */
    private val cellExecutor = Executors.newSingleThreadExecutor()
    private val bluetoothManager: BluetoothManager? =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * BLE Phone-Identity Buffer
     * Caches scan entries, smoothes RSSI, and prevents device disappearance/flicker.
     */
    data class BleBeaconRecord(
        val mac: String,
        val name: String,
        val smoothedRssi: Double,
        val txPower: Int,
        val lastSeenMs: Long
    )
    /**
     * Keyed by lowercase MAC address. The scan callback writes it and extractBleBeaconsJson reads
     * and prunes it. ConcurrentHashMap lets that pruning iterator run while scan results keep
     * arriving.
     */
    private val bleBeaconsMap = ConcurrentHashMap<String, BleBeaconRecord>()

    /**
     * Human-readable scanner state copied straight into the snapshot; only startBleScanner,
     * stopBleScanner and onScanFailed change it.
     */
    @Volatile private var bleStatus: String = "Idle"
    private var activeBleScanner: BluetoothLeScanner? = null

    /**
     * Folds each advertisement into one smoothed record per MAC. Readings that fail the RSSI
     * filter or lack a device or address are dropped before the map is touched.
     */
    private val bleScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val mac = device.address?.lowercase(Locale.ROOT) ?: return
            val currentRssi = result.rssi

            // 1. Noise filter: keep readings between -110 and -10 dBm
            if (currentRssi > -10 || currentRssi < -110) return

            // 2. Name: advertised local name, then device name, else a MAC-derived tag
            val scanRecordName = result.scanRecord?.deviceName?.trim()
            // Reading the device name can throw SecurityException when the Bluetooth connect
            // permission is missing. That case is treated the same as having no name.
            val deviceName = try {
                device.name?.trim()
            } catch (_: SecurityException) {
                null
            }
            // Picks the first non-empty name. For example, with neither name present, MAC
            // aa:bb:cc:dd:ee:ff becomes "BLE-EE:FF".
            val name = scanRecordName?.takeIf { it.isNotEmpty() }
                ?: deviceName?.takeIf { it.isNotEmpty() }
                ?: ("BLE-" + mac.takeLast(5).uppercase(Locale.ROOT))

            // 3. Read factory broadcast power level (fallback to typical -59 beacon reference)
            val txPower = result.scanRecord?.txPowerLevel ?: Int.MIN_VALUE
            // An absent TX power reads as Int.MIN_VALUE, and any value outside -90..-20 dBm also
            // falls back to -59. A reading of -12, for instance, is stored as -59.
            val safeTxPower = if (txPower in -90..-20) txPower else -59

            val now = SystemClock.elapsedRealtime()
            // The previous record decides the smoothing. Within 10 s the new value is 0.35·current
            // + 0.65·previous, so -60 after -70 gives -66.5. An absent or older record restarts at
            // the raw reading.
            val existing = bleBeaconsMap[mac]

            // 4. Digital Signal Low-Pass Smoother (Exponential Moving Average)
            val smoothedRssi: Double = if (existing != null && now - existing.lastSeenMs < 10000L) {
                (currentRssi * 0.35) + (existing.smoothedRssi * 0.65)
            } else {
                currentRssi.toDouble()
            }

            // Persist existing name if current packet lacks specific brand text
            val finalName = if (existing != null && !existing.name.startsWith("BLE-") && name.startsWith("BLE-")) existing.name else name

            // The record is replaced whole. finalName keeps an earlier real name when this packet
            // only yields a "BLE-" fallback tag, so a device's label does not flicker between
            // packets.
            bleBeaconsMap[mac] = BleBeaconRecord(
                mac = mac,
                name = finalName,
                smoothedRssi = smoothedRssi,
                txPower = safeTxPower,
                lastSeenMs = now
            )
        }

        // Only the status text changes here; activeBleScanner stays set, so stopBleScanner still
        // issues stopScan.
        override fun onScanFailed(errorCode: Int) {
            bleStatus = "BLE scan err $errorCode"
        }
    }

    /**
     * Prunes records unseen for more than 15 s, then emits at most 15 of the rest in the order
     * given by BleBeaconDescendingComparator. Each entry gets a distance estimate from
     * 10^((txPower − rssi)/24) clamped to 0.2–50 m. With txPower -59, an RSSI of -83 gives 10^1 =
     * 10 m, and an RSSI of -35 gives 0.1 m, which is raised to 0.2 m.
     */
    private fun extractBleBeaconsJson(): JSONArray {
        val now = SystemClock.elapsedRealtime()
        val arr = JSONArray()

        // Clean up entries older than 15.0 seconds to avoid cluttering UI with out-of-range phones
        val activeBeacons = ArrayList<BleBeaconRecord>()
        // Pruning goes through the iterator so records are removed in the same pass that collects
        // the survivors.
        val itr = bleBeaconsMap.iterator()
        while (itr.hasNext()) {
            val entry = itr.next()
            if (now - entry.value.lastSeenMs > 15_000L) {
                itr.remove()
            } else {
                activeBeacons.add(entry.value)
            }
        }

        // Order neighbors by smoothed peak power (Closest dominant first) up to 15 entries
        for (b in activeBeacons.sortedWith(BleBeaconDescendingComparator()).take(15)) {
            // Log-distance path-loss model (meters) = 10 ^ ((TxPower - RSSI) / 24), clamped to 0.2–50 m
            val distance = 10.0.pow((b.txPower - b.smoothedRssi) / 24.0).coerceIn(0.20, 50.0)
            arr.put(
                JSONObject()
                    .put("mac", b.mac)
                    .put("name", b.name)
                    .put("rssi", round1(b.smoothedRssi))
                    .put("txPower", b.txPower)
                    .put("distanceM", round1(distance))
            )
        }
        return arr
    }

    /**
     * Each missing precondition (no adapter, Bluetooth off, no LE scanner) only records a status
     * and returns. A null filter list means every advertiser is reported, at low-latency scan
     * mode.
     */
    private fun startBleScanner() {
        try {
            val adapter = bluetoothManager?.adapter
            if (adapter == null) {
                bleStatus = "No BLE hardware"
                return
            }
            if (!adapter.isEnabled) {
                bleStatus = "Bluetooth OFF"
                return
            }
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                bleStatus = "BLE scanner unavailable"
                return
            }
            // A SecurityException from a missing scan permission lands in the first catch and sets
            // a permission status instead of propagating.
            scanner.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                bleScanCallback
            )
            // Stored only after startScan returns, so stopBleScanner stops the scan that actually
            // started.
            activeBleScanner = scanner
            bleStatus = "Scanning"
        } catch (_: SecurityException) {
            bleStatus = "BLE permission needed"
        } catch (e: Exception) {
            bleStatus = "BLE err: ${e.message ?: "failed"}"
        }
    }

    /**
     * Exceptions from stopScan are swallowed, and the scanner reference and "Idle" status are
     * reset in every case.
     */
    private fun stopBleScanner() {
        try {
            activeBleScanner?.stopScan(bleScanCallback)
        } catch (_: Exception) {
        }
        activeBleScanner = null
        bleStatus = "Idle"
    }

    /**
     * Cell lists from asynchronous refreshes, keyed by subscription id, with -1 used when no
     * subscription is listed. collectAllSimCells prefers these over a direct query.
     */
    private val freshCellsBySub = ConcurrentHashMap<Int, List<CellInfo>>()
    @Volatile private var lastCellRefreshMs = 0L

    /**
     * The elapsed-realtime instant of the last accepted Wi-Fi scan request; 0 lets the first call
     * through.
     */
    @Volatile private var lastWifiScanMs = 0L
    /**
     * Requests at most one Wi-Fi scan per 15 s. extractWifiApsJson reads whatever results the
     * system holds, so a snapshot may reflect an earlier scan.
     */
    private fun triggerWifiScanThrottled() {
        val wm = wifiManager ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - lastWifiScanMs < 15000L) return
        lastWifiScanMs = now
        try { @Suppress("DEPRECATION") wm.startScan() } catch (_: Exception) {}
    }

    // --- Sensor state ---
    @Volatile private var lastAccel = FloatArray(3)
    /**
     * Latest magnetometer vector in µT. updateHeadingFromAccelMag and buildCompassJson read it,
     * and it is replaced whole on each event rather than edited in place.
     */
    @Volatile private var lastMag = FloatArray(3)
    /**
     * Time of the last accelerometer-derived step; enforces the 420 ms gap between fallback steps.
     */
    private var lastAccelStepMs = 0L
    /**
     * Set in startSensors. When true, steps come only from TYPE_STEP_DETECTOR and the
     * accelerometer step fallback is skipped.
     */
    private var hasHardwareStepSensor = false
    @Volatile private var lastGyro = FloatArray(3)
    @Volatile private var lastGyroNs = 0L
    /**
     * Starts as the identity matrix. Before any orientation is known, the gyroscope branch's
     * projection onto row three reduces to the raw z-axis rate.
     */
    @Volatile private var lastRotMatrix = FloatArray(9).apply {
        this[0] = 1f; this[4] = 1f; this[8] = 1f
    }

    @Volatile private var hasAccel = false
    @Volatile private var hasMag = false
    @Volatile private var hasGyro = false
    @Volatile private var hasRotationVector = false
    @Volatile private var magInterference = false
    /**
     * Stays MEDIUM until onAccuracyChanged reports a magnetometer accuracy. An UNRELIABLE value
     * forces magInterference on the next magnetic reading.
     */
    @Volatile private var magAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    /**
     * Becomes true on the first raw measurement event. buildGnssDiagJson uses it when the
     * capability query is unavailable or throws.
     */
    @Volatile private var gnssRawSupported: Boolean = false

    /**
     * These GNSS status fields are internal and are read here by buildGnssDiagJson,
     * captureSnapshot, getLocationSummary and the coarse-fallback checks, where satellitesUsed
     * decides whether GPS counts as present.
     */
    @Volatile internal var maxCn0DbHz = 0.0
    @Volatile internal var gaganVisible = 0
    @Volatile internal var gaganUsed = 0
    @Volatile internal var sbasVisible = 0
    @Volatile internal var statusL5Sats = 0
    @Volatile internal var activeConstellations: String = ""
    @Volatile internal var gaganPrns: String = ""
    @Volatile internal var satellitesVisible = 0
    @Volatile internal var satellitesUsed = 0

    /**
     * Label of whichever heading source last updated smoothedHeadingDeg; reported in the compass
     * JSON.
     */
    @Volatile private var sensorFusionMode = "9-Axis Gyro+Mag"

    /**
     * Per-event counts that gnssMeasurementsCallback overwrites on every event, so they describe
     * only the latest measurement batch.
     */
    @Volatile private var measTotalCount = 0
    @Volatile private var measL1Count = 0
    @Volatile private var measL5Count = 0
    @Volatile private var measNavicCount = 0
    @Volatile private var measAdrValidCount = 0

    // --- Assisted GPS state ---
    @Volatile private var aGpsStatus = "Not requested"
    @Volatile internal var lastAutoAgpsMs = 0L
    @Volatile internal var zeroSatsSinceMs = 0L

    /**
     * Exponentially smoothed compass turn rate in °/s, positive clockwise. It feeds crash
     * thresholds, swerve detection and the rotation-vector smoothing factor.
     */
    @Volatile private var yawRateDegS = 0.0
    /**
     * Stays null until the first heading is computed. While null, buildCompassJson returns null
     * and applyPdrStep neither counts steps nor moves the position.
     */
    @Volatile private var smoothedHeadingDeg: Double? = null
    /**
     * Added to magnetic azimuth to give true heading; recomputed at most once a minute once a
     * fused position exists.
     */
    @Volatile private var declinationDeg = 0.0
    /**
     * At least 1, even when no subscription can be listed.
     */
    @Volatile private var activeSimCount = 1
    @Volatile private var lastDeclinationMs = 0L

    // --- Driver safety stats (thread-safe for background capture loop) ---
    @Volatile private var lastMotionDelta = 0.0
    /**
     * Trip statistics reset only by resetDriverStats. captureSnapshot derives the behaviour score,
     * label and averages from them.
     */
    @Volatile private var maxTripSpeedKmh = 0.0
    @Volatile private var movingSpeedSumKmh = 0.0
    @Volatile private var movingSpeedSamples = 0
    @Volatile private var overspeedCount = 0
    @Volatile private var harshBrakeCount = 0
    @Volatile private var sharpSwerveCount = 0
    @Volatile private var rashDrivingCount = 0
    @Volatile private var erraticDrivingCount = 0
    /**
     * Sum of gaps between consecutive moving speed samples that are at most 5 s apart, so pauses
     * in fixes do not count as driving.
     */
    @Volatile private var totalMovingDriveMs = 0L
    @Volatile private var lastMovingTickMs = 0L
    /**
     * Counts consecutive accelerometer samples that meet the swerve condition; any sample that
     * fails it resets the count to 0.
     */
    @Volatile private var swerveStreakCount = 0
    /**
     * The newest and previous GNSS speeds with their times. The accelerometer branch derives the
     * speed drop used in harsh-brake detection from them.
     */
    @Volatile private var liveSpeedKmh = 0.0
    @Volatile private var prevLiveSpeedKmh = 0.0
    @Volatile private var liveSpeedMs = 0L
    @Volatile private var prevLiveSpeedMs = 0L
    /**
     * Shared 20 s cooldown across swerve, bump and brake warnings, so one manoeuvre raises at most
     * one of them.
     */
    @Volatile private var lastSafetyWarnMs = 0L
    @Volatile private var lastOverspeedMs = 0L
    @Volatile private var lastRashDrivingMs = 0L
    @Volatile private var lastErraticDrivingMs = 0L
    /**
     * Overspeed checks run only while this is above 0, so setting 0 disables them.
     */
    @Volatile private var speedLimitKmh = 60
    /**
     * Times of swerve, brake and overspeed events. It is locked on itself because
     * recordAggressiveEvent is called from both sensor and location callbacks.
     */
    private val aggressiveEventTimesMs = ArrayDeque<Long>()
    // Rolling (timestamp, speed) samples used to detect erratic speed swings in the last 20s.
    private val speedSamples20s = ArrayDeque<Pair<Long, Double>>()
    /**
     * When false, the accelerometer branch skips crash, swerve, bump and brake checks entirely,
     * and staged impacts are never confirmed.
     */
    @Volatile private var crashDetectionEnabled = true
    /**
     * Single-slot mailbox; consumePendingCrashEvent returns the slot's content and clears it.
     */
    @Volatile private var pendingCrashEvent: CrashEvent? = null
    @Volatile private var pendingSafetyWarning: SafetyWarning? = null

    // Crash confirmation: g spike followed by speed collapse within a short window
    @Volatile private var pendingImpactAtMs = 0L
    /**
     * The staged soft impact. pendingImpactAtMs holds wall-clock time, 0 when nothing is staged,
     * because feedKalmanLocation measures the impact age with System.currentTimeMillis.
     */
    @Volatile private var pendingImpactPeakG = 0.0
    @Volatile private var pendingImpactPreSpeed = 0.0
    @Volatile private var pendingImpactLat: Double? = null
    @Volatile private var pendingImpactLon: Double? = null
    /**
     * Elapsed-realtime time of the last reported crash, giving both detection paths a 45 s
     * cooldown.
     */
    @Volatile private var lastCrashTriggerMs = 0L

    // Session fatigue tracker
    @Volatile private var continuousDriveStartMs = 0L
    /**
     * The last time speed was at least 15 km/h. Five minutes without that resets the
     * continuous-drive timer and the fatigue flag.
     */
    @Volatile private var lastMovingDriveMs = 0L
    @Volatile private var fatigueWarned = false

    // Pedestrian dead reckoning
    @Volatile private var stepsCount = 0
    /**
     * Smoothed walking speed from step intervals. captureSnapshot reports it only within 3.5 s of
     * the last step.
     */
    @Volatile private var pdrWalkingSpeedKmh = 0.0
    @Volatile private var lastPdrStepMs = 0L

    // Kalman fusion + admitted fix metadata
    private val fusionLock = Any()
    /**
     * Fused position in degrees. Writers take fusionLock so latitude, longitude and variance
     * change together.
     */
    @Volatile private var fusedLat: Double? = null
    @Volatile private var fusedLon: Double? = null
    /**
     * Position variance in m². -1 means the filter is unseeded, and the next fix initialises it.
     * sqrt gives the reported accuracy.
     */
    @Volatile private var fusedVarianceM2: Double = -1.0
    @Volatile private var fusedProvider: String = "fused"
    @Volatile private var fusionMode: String = "Initializing"

    /**
     * Internal and read by ensureLocationUpdatesActive; 0 or older than 15 s counts as stale.
     */
    @Volatile internal var lastLocationCallbackMs = 0L
    @Volatile private var lastLocationRegisterMs = 0L
    /**
     * The last raw fix accepted; captureSnapshot takes altitude, bearing, speed and age from it
     * even when the fused position is shown.
     */
    @Volatile internal var lastRawLocation: Location? = null

    // --- Helpers ---
    internal fun round1(d: Double): Double = (d * 10.0).roundToInt() / 10.0
    /**
     * Rounds to two decimals via integer rounding, e.g. 3.14159 → 314 → 3.14.
     */
    private fun round2(d: Double): Double = (d * 100.0).roundToInt() / 100.0

    /**
     * Fixed set of PRN numbers; a Set gives constant-time membership checks.
     */
    internal val gaganPrnSet = setOf(127, 128, 132)

    private val locationListener = EngineLocationListener(this)

    @Suppress("DEPRECATION")
    private val gnssCallback = GnssCallback(this)

    /**
     * Each batch is recounted from zero. Measurements with carrier frequency 1550–1620 MHz count
     * as L1 and 1164–1189 MHz as L5, while those with no frequency are assumed L1. For example,
     * 1575.42 MHz counts as L1, 1176.45 MHz as L5, and 1227.6 MHz as neither.
     */
    private val gnssMeasurementsCallback = object : GnssMeasurementsEvent.Callback() {
        override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
            gnssRawSupported = true
            var total = 0; var l1 = 0; var l5 = 0; var navic = 0; var adr = 0
            for (m in eventArgs.measurements) {
                total++
                if (m.constellationType == GnssStatus.CONSTELLATION_IRNSS) navic++
                if (m.hasCarrierFrequencyHz()) {
                    val mhz = m.carrierFrequencyHz / 1_000_000f
                    when {
                        mhz in 1550f..1620f -> l1++
                        mhz in 1164f..1189f -> l5++
                    }
                } else l1++
                if ((m.accumulatedDeltaRangeState and GnssMeasurement.ADR_STATE_VALID) != 0) adr++
            }
            // All five counters are assigned together after the loop, so readers never see a
            // half-counted batch value.
            measTotalCount = total; measL1Count = l1; measL5Count = l5; measNavicCount = navic; measAdrValidCount = adr
        }
    }

    /**
     * Unknown constellation types get the generic "GNSS" tag rather than failing.
     */
    internal fun constellationTag(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS     -> "GPS"
        GnssStatus.CONSTELLATION_GALILEO -> "GAL"
        GnssStatus.CONSTELLATION_GLONASS -> "GLO"
        GnssStatus.CONSTELLATION_BEIDOU  -> "BDS"
        GnssStatus.CONSTELLATION_QZSS    -> "QZSS"
        GnssStatus.CONSTELLATION_SBAS    -> "SBAS"
        GnssStatus.CONSTELLATION_IRNSS   -> "NavIC"
        else                             -> "GNSS"
    }

    /**
     * Returns an array holding at most one row, and no row when no cell info is available, so
     * location and sensors are then not reported either. The row combines cell parameters for the
     * preferred cell, neighbour, Wi-Fi and BLE lists, GNSS diagnostics, the fused position, motion
     * and compass state, and driver statistics.
     */
    fun captureSnapshot(): JSONArray {
        // Both refreshes are asynchronous and throttled, so their results reach later snapshots,
        // not necessarily this one.
        triggerMultiSimCellRefresh()
        triggerWifiScanThrottled()

        // 1. Collect operator and cell mapping data
        val operatorBase = telephony.networkOperatorName?.takeIf { it.isNotBlank() } ?: "Android Live"
        // Assigned only inside the technology branches; an unsupported cell type leaves it unused
        // and no technology key is written.
        var activeTech: String
        // Computed once per snapshot and used by both the NR and LTE branches.
        val has5GNsa = detectNrNsa(telephony)

        val allSims = collectAllSimCells()
        // The first registered cell across all SIMs is preferred; otherwise any cell, so a phone
        // with only neighbour info still produces a row.
        val activeCellPair = allSims.firstOrNull { it.second.isRegistered } ?: allSims.firstOrNull()

        val array = JSONArray()
        if (activeCellPair == null) return array

        val cell = activeCellPair.second
        // The serving cell's signature seeds the neighbour de-duplication, so it never appears in
        // its own neighbour list.
        val neighbors = extractNeighborsJson(allSims, cellSignatureKey(cell))
        val wifiAps = extractWifiApsJson()
        val bleBeacons = extractBleBeaconsJson()
        val gnssDiag = buildGnssDiagJson()

        // Snapshot thread-safe Kalman state references
        val bestLoc = lastRawLocation
        var bestLat: Double?
        var bestLon: Double?
        var bestAccuracy: Double?
        var fusedProvider: String
        var fusedMode: String

        // The fused fields are copied under the lock so the position, accuracy and mode in one row
        // come from the same filter state.
        synchronized(fusionLock) {
            bestLat = fusedLat
            bestLon = fusedLon
            // Accuracy is the standard deviation, e.g. variance 225 m² → 15.0 m. The unseeded -1
            // yields null so the raw fix's accuracy can be used instead.
            bestAccuracy = if (fusedVarianceM2 > 0.0) round1(sqrt(fusedVarianceM2)) else null
            // The local variable shadows the field, so this.fusedProvider is needed to read the
            // field.
            fusedProvider = this.fusedProvider
            fusedMode = this.fusionMode
        }

        // 3. Process MEMS Telemetry & Fused steps
        val accelObj = buildAccelJson()
        val compassObj = buildCompassJson()

        val row = JSONObject().apply {
            put("locationLabel", "ZenmeTor Android App")
            put("simCount", activeSimCount)
            put("gnssDiag", gnssDiag)
            put("bleStatus", bleStatus)
            if (neighbors.length() > 0) put("neighbors", neighbors)
            if (wifiAps.length() > 0) put("wifiAps", wifiAps)
            if (bleBeacons.length() > 0) put("bleBeacons", bleBeacons)

            // Falls back to the raw fix when the filter has no position yet.
            if (bestLat == null) bestLat = bestLoc?.latitude
            if (bestLon == null) bestLon = bestLoc?.longitude

            // All location keys, including GNSS counts and A-GPS status, are written only when
            // some coordinate exists.
            if (bestLat != null && bestLon != null) {
                put("lat", bestLat)
                put("lon", bestLon)
                if (bestAccuracy != null) {
                    put("gpsAccuracyM", bestAccuracy)
                } else if (bestLoc?.hasAccuracy() == true) {
                    put("gpsAccuracyM", round2(bestLoc.accuracy.toDouble()))
                }

                if (bestLoc != null) {
                    if (bestLoc.hasAltitude()) put("altitudeM", round2(bestLoc.altitude))
                    // Bearing is emitted only when moving faster than 2.5 m/s (9 km/h) on a fix
                    // younger than 10 s, because GNSS bearing at low speed is noise.
                    if (bestLoc.hasBearing() && bestLoc.speed > 2.5f && locationAgeSec(bestLoc) < 10) put(
                        "gpsBearing",
                        round1(bestLoc.bearing.toDouble())
                    )
                    put("gpsAgeSec", locationAgeSec(bestLoc))
                }

                // Walking speed velocity estimation
                val hasRecentPdr = SystemClock.elapsedRealtime() - lastPdrStepMs <= 3500L && pdrWalkingSpeedKmh > 0.5
                // The speed source is chosen in order: a fresh GNSS speed above 0.3 m/s, then
                // recent step-based walking speed, then any GNSS speed even if stale or near zero.
                if (bestLoc != null && bestLoc.hasSpeed() && bestLoc.speed > 0.3f && locationAgeSec(bestLoc) < 10) {
                    put("speedKmh", round2(bestLoc.speed * 3.6))
                    put("speedSource", "gnss")
                } else if (hasRecentPdr) {
                    put("speedKmh", round2(pdrWalkingSpeedKmh))
                    put("speedSource", "pdr-steps")
                } else if (bestLoc?.hasSpeed() == true) {
                    put("speedKmh", round2(bestLoc.speed * 3.6))
                    put("speedSource", "gnss")
                }

                put("gpsProvider", fusedProvider)
                put("gpsFusionMode", fusedMode)
                // Dual band is true when either the status counts or the latest raw measurements
                // saw L5 signals.
                put("gpsDualBand", maxOf(statusL5Sats, measL5Count) > 0)
                put("stepsCount", stepsCount)
                put("wifiApCount", wifiAps.length())
                put("gpsSatellitesUsed", satellitesUsed)
                put("gpsSatellitesVisible", satellitesVisible)

                put("gpsMaxCn0", maxCn0DbHz)
                if (activeConstellations.isNotEmpty()) put("gpsConstellations", activeConstellations)
                put("aGpsStatus", aGpsStatus)
            }

            accelObj?.let { put("accel", it) }
            compassObj?.let { put("compass", it) }

            // Average over samples at 5 km/h or more, so stops do not drag the average down; 0
            // before any such sample.
            val avgSpeed = if (movingSpeedSamples > 0) movingSpeedSumKmh / movingSpeedSamples else 0.0
            // Each event type costs fixed points, clamped to 0–100. For example, 2 overspeeds and
            // 1 harsh brake give 100 − 8 − 5 = 87.
            val behaviourScore = (100 - overspeedCount * 4 - harshBrakeCount * 5 - sharpSwerveCount * 5 -
                rashDrivingCount * 8 - erraticDrivingCount * 8).coerceIn(0, 100)
            // Conditions are checked in order. The example score of 87, with no rash or erratic
            // events, is neither below 75 nor at least 90, so it is labelled "Caution".
            val behaviourLabel = when {
                erraticDrivingCount > 0 && behaviourScore < 80 -> "Erratic"
                rashDrivingCount > 0 || behaviourScore < 75 -> "Rash"
                behaviourScore >= 90 -> "Smooth"
                else -> "Caution"
            }
            // Reports the larger of accumulated moving time and the current continuous-drive run,
            // in whole minutes.
            val sessionMin = maxOf((totalMovingDriveMs / 60_000L).toInt(), if (continuousDriveStartMs > 0) ((SystemClock.elapsedRealtime() - continuousDriveStartMs) / 60_000L).toInt() else 0)
            put("driverBehavior", JSONObject().apply {
                put("score", behaviourScore)
                put("behaviourLabel", behaviourLabel)
                put("maxSpeedKmh", round1(maxTripSpeedKmh))
                put("avgSpeedKmh", round1(avgSpeed))
                put("speedLimitKmh", speedLimitKmh)
                put("overspeedCount", overspeedCount)
                put("harshBrakeCount", harshBrakeCount)
                put("sharpSwerveCount", sharpSwerveCount)
                put("rashDrivingCount", rashDrivingCount)
                put("erraticDrivingCount", erraticDrivingCount)
                put("driveMinutes", sessionMin)
            })

            // Append technical cell parameters
            val registeredCellCount = allSims.count { it.second.isRegistered }
            // Starts as the network operator name so that a cell type with no branch below still
            // gets an operator value.
            var validIdentifiedNetworkName: String = operatorBase

            when {
                // CellInfoNr exposes its identity and strength as base types, so the casts are
                // needed to reach the NR-specific getters.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> {
                    val id = cell.cellIdentity as CellIdentityNr
                    val st = cell.cellSignalStrength as CellSignalStrengthNr
                    val mcc = id.mccString?.toIntOrNull()
                    val mnc = id.mncString?.toIntOrNull()
                    val opName = id.operatorAlphaLong?.toString()
                    val finalOpName = resolveOperatorName(opName, operatorBase, mcc, mnc)
                    activeTech = if (has5GNsa) "5G NSA" else "5G SA"

                    put("technology", activeTech)
                    put("mcc", mcc)
                    put("mnc", mnc)
                    val nci = validLong(id.nci)
                    put("cid", nci)
                    // The NR cell identity shifted right by 14 bits; for example, 81923 gives 5.
                    if (nci != null && nci > 0) put("enb", nci shr 14)
                    put("tac", validInt(id.tac))
                    put("pci", validInt(id.pci))
                    put("arfcn", validInt(id.nrarfcn))
                    put("rsrp", validInt(st.ssRsrp))
                    put("rsrq", validInt(st.ssRsrq))
                    put("sinr", validInt(st.ssSinr))
                    // Carrier-Aggregation-aware: register 5G as primary aggregate marker
                    put("carrierAggregation", true)
                    validIdentifiedNetworkName = finalOpName
                }
                cell is CellInfoLte -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val ci = validInt(id.ci)

                    val mccMnc = extractMccMnc(id)
                    val mcc = mccMnc.first
                    val mnc = mccMnc.second

                    val opName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.operatorAlphaLong?.toString() else null
                    val finalOpName = resolveOperatorName(opName, operatorBase, mcc, mnc)
                    // Carrier-Aggregation-aware LTE-A detection
                    activeTech = if (has5GNsa) "5G NSA" else if (registeredCellCount > 1) "LTE-A" else "LTE"

                    put("technology", activeTech)
                    put("mcc", mcc)
                    put("mnc", mnc)
                    put("cid", ci)
                    // Only cell identities above 65535 are split, e.g. 2593281 / 256 = 10130.
                    if (ci != null && ci > 65535) put("enb", ci / 256)
                    put("tac", validInt(id.tac))
                    put("pci", validInt(id.pci))
                    put("arfcn", validInt(id.earfcn))
                    put("rsrp", validInt(st.rsrp))
                    put("rsrq", validInt(st.rsrq))
                    put("sinr", validInt(st.rssnr))
                    // The LTE RSSI getter exists only from API 29, so older devices omit the key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put("rssi", validInt(st.rssi))
                    put("timingAdvance", validInt(st.timingAdvance))
                    // Reported as aggregated when an NSA connection is detected or more than one
                    // cell is registered across SIMs.
                    put("carrierAggregation", has5GNsa || registeredCellCount > 1)
                    validIdentifiedNetworkName = finalOpName
                }
                // WCDMA values go under the same keys as LTE (lac as tac, psc as pci, dBm as
                // rsrp), so consumers read one schema.
                cell is CellInfoWcdma -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val mccMnc = extractMccMnc(id)
                    val mcc = mccMnc.first
                    val mnc = mccMnc.second

                    val opName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.operatorAlphaLong?.toString() else null
                    val finalOpName = resolveOperatorName(opName, operatorBase, mcc, mnc)
                    activeTech = "3G"

                    put("technology", activeTech)
                    put("mcc", mcc)
                    put("mnc", mnc)
                    put("cid", validInt(id.cid))
                    put("tac", validInt(id.lac))
                    put("pci", validInt(id.psc))
                    put("arfcn", validInt(id.uarfcn))
                    put("rsrp", validInt(st.dbm))
                    put("carrierAggregation", false)
                    validIdentifiedNetworkName = finalOpName
                }
                // GSM reports signal only as dBm, so the same value fills both rssi and rsrp, and
                // bsic goes under pci.
                cell is CellInfoGsm -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val mccMnc = extractMccMnc(id)
                    val mcc = mccMnc.first
                    val mnc = mccMnc.second

                    val opName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.operatorAlphaLong?.toString() else null
                    val finalOpName = resolveOperatorName(opName, operatorBase, mcc, mnc)
                    activeTech = "2G"

                    put("technology", activeTech)
                    put("mcc", mcc)
                    put("mnc", mnc)
                    put("cid", validInt(id.cid))
                    put("tac", validInt(id.lac))
                    put("pci", validInt(id.bsic))
                    put("arfcn", validInt(id.arfcn))
                    put("rssi", validInt(st.dbm))
                    put("rsrp", validInt(st.dbm))
                    put("timingAdvance", validInt(st.timingAdvance))
                    put("carrierAggregation", false)
                    validIdentifiedNetworkName = finalOpName
                }
            }

            put("operator", validIdentifiedNetworkName)
        }
        array.put(row)
        return array
    }

    /**
     * A cell-reported name wins unless it is blank or the literal text "null". Otherwise the
     * network name is used, and only when that is empty or the "Android Live" placeholder is an
     * MCC 404/405 lookup tried. Neighbour calls pass an empty network name, so the lookup is their
     * only other source and an unknown MNC leaves them with no operator.
     */
    private fun resolveOperatorName(carrierName: String?, networkName: String, mcc: Int?, mnc: Int?): String {
        val cleanCarrier = carrierName?.trim()
        if (!cleanCarrier.isNullOrEmpty() && !cleanCarrier.equals("null", ignoreCase = true)) {
            return cleanCarrier
        }

        var cleanNetwork = networkName
        if (cleanNetwork.isEmpty() || cleanNetwork == "Android Live") {
            if (mcc == 404 || mcc == 405) {
                // Maps the MNC to one of four fixed operator labels. An MNC not listed keeps
                // cleanNetwork unchanged.
                cleanNetwork = when (mnc) {
                    2, 3, 10, 16, 31, 40, 45, 49, 70, 90, 92, 93, 94, 95, 96, 97, 98 -> "Airtel"
                    840, 854, 855, 856, 857, 858, 859, 860, 861, 862, 863, 864, 865, 866, 867, 868, 869, 870, 871, 872, 873, 874 -> "Jio"
                    4, 7, 11, 12, 13, 14, 15, 19, 20, 22, 24, 27, 30, 43, 44, 46, 56, 60, 78, 82, 84, 86, 87, 88, 89 -> "Vi"
                    34, 38, 51, 53, 54, 55, 57, 58, 59, 62, 64, 66, 71, 72, 73, 74, 75, 76, 77, 80, 81 -> "BSNL"
                    else -> cleanNetwork
                }
            }
        }
        return cleanNetwork
    }

    /**
     * On API 28+ the string getters are parsed, and a non-numeric value becomes null. Older
     * devices use the int getters, whose sentinel values validInt maps to null.
     */
    @Suppress("DEPRECATION")
    private fun extractMccMnc(id: CellIdentityLte): Pair<Int?, Int?> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull() to id.mncString?.toIntOrNull()
        } else {
            validInt(id.mcc) to validInt(id.mnc)
        }
    }

    @Suppress("DEPRECATION")
    private fun extractMccMnc(id: CellIdentityWcdma): Pair<Int?, Int?> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull() to id.mncString?.toIntOrNull()
        } else {
            validInt(id.mcc) to validInt(id.mnc)
        }
    }

    @Suppress("DEPRECATION")
    private fun extractMccMnc(id: CellIdentityGsm): Pair<Int?, Int?> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            id.mccString?.toIntOrNull() to id.mncString?.toIntOrNull()
        } else {
            validInt(id.mcc) to validInt(id.mnc)
        }
    }

    /** Checks whether the active network reports internet capability. */
    private fun hasInternetConnection(): Boolean {
        // Any failure, including a missing network-state permission, reads as no internet.
        return try {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    // ── Accel + Gyro + Mag + Rotation Vector Software Fusion ─────────────────────
    override fun onSensorChanged(event: SensorEvent) {
        // Runs on the thread the sensor manager delivers to. All shared fields it writes are
        // volatile except the step timestamp, which only this method touches.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                lastAccel = event.values.clone()
                hasAccel = true
                // Magnitude of acceleration including gravity; about 9.81 m/s² at rest, so
                // motionDelta measures deviation from rest.
                val scalarG = hypot(hypot(lastAccel[0].toDouble(), lastAccel[1].toDouble()), lastAccel[2].toDouble())
                val motionDelta = abs(scalarG - 9.80665)
                lastMotionDelta = motionDelta
                // Magnitude in g, e.g. 34.3 m/s² → 3.5 g.
                val gForce = scalarG / 9.80665
                val now = SystemClock.elapsedRealtime()
                // Uses the highest speed seen in the last 12 s, so an impact is judged against the
                // speed just before it rather than a collapsed post-impact reading.
                val fusedWithinFreshWindow = now - recentMaxSpeedMs <= recentSpeedWindowMs
                val fusedSpeed = if (fusedWithinFreshWindow) recentMaxSpeedKmh else 0.0

                // Crash detection: strong g-force impact (phone slam / forced impact)
                val hardSlam = gForce >= 6.0 || (gForce >= 3.2 && abs(yawRateDegS) >= 180.0)
                // A hard slam is 6 g, or 3.2 g while turning at 180 °/s or more. A soft impact is
                // 3.5 g, or 2.8 g at 140 °/s or more. Hard slams are checked first.
                val softImpact = gForce >= 3.5 || (gForce >= 2.8 && abs(yawRateDegS) >= 140.0)

                // A hard slam at 22 km/h or more reports immediately when 45 s have passed since
                // the last crash.
                if (crashDetectionEnabled && hardSlam && fusedSpeed >= 22.0 &&
                    now - lastCrashTriggerMs > 45_000L
                ) {
                    // Collision hard confirmed, clear previous staged state and report immediately
                    lastCrashTriggerMs = now
                    // Discards any staged soft impact so it cannot be confirmed again as a second
                    // crash.
                    pendingImpactAtMs = 0L
                    pendingCrashEvent = CrashEvent(
                        gForce = round2(gForce),
                        preSpeedKmh = round1(fusedSpeed),
                        lat = fusedLat,
                        lon = fusedLon,
                        timestampMs = System.currentTimeMillis()
                    )
                } else if (crashDetectionEnabled && softImpact && fusedSpeed >= 22.0 &&
                    now - lastCrashTriggerMs > 45_000L
                ) {
                    // Softer impact detected — arm the confirmation latch
                    if (pendingImpactAtMs == 0L) {
                        // The first soft impact stages position, speed and peak g.
                        // feedKalmanLocation confirms it only if speed collapses within 4 s.
                        pendingImpactAtMs = System.currentTimeMillis()
                        pendingImpactPeakG = gForce
                        pendingImpactPreSpeed = fusedSpeed
                        pendingImpactLat = fusedLat
                        pendingImpactLon = fusedLon
                    } else if (gForce > pendingImpactPeakG) {
                        pendingImpactPeakG = gForce
                    }
                } else if (crashDetectionEnabled) {
                    // A GNSS speed older than 4 s counts as 0, which keeps the manoeuvre checks
                    // below 18 km/h quiet.
                    val liveSpeed = if (now - liveSpeedMs <= 4_000L) liveSpeedKmh else 0.0
                    // ── Sharp swerve: sustained yaw rate at speed ──
                    val yawDegS = abs(yawRateDegS)
                    // Counts consecutive accelerometer samples with yaw of at least 65 °/s at 28
                    // km/h or more; two in a row trigger the swerve branch.
                    if (yawDegS >= 65.0 && liveSpeed >= 28.0) {
                        swerveStreakCount++
                    } else swerveStreakCount = 0

                    // The drop is taken only when the previous speed sample is at most 3.5 s old.
                    // A rise gives a negative drop, which never meets the brake threshold.
                    val speedDrop = if (now - prevLiveSpeedMs <= 3_500L) prevLiveSpeedKmh - liveSpeed else 0.0
                    // A strong brake needs both a 6.8 m/s² shock and at least an 8 km/h drop. An
                    // extreme shock of 9.5 m/s² or more qualifies alone.
                    val strongBrake = motionDelta >= 6.8 && speedDrop >= 8.0
                    val extremeBrake = motionDelta >= 9.5

                    // Branches are checked in order, so a sample below 18 km/h or within the 20 s
                    // cooldown raises nothing. Swerve is checked before bump, and bump before
                    // brake.
                    when {
                        liveSpeed < 18.0 -> Unit
                        now - lastSafetyWarnMs <= 20_000L -> Unit
                        swerveStreakCount >= 2 && liveSpeed >= 28.0 -> {
                            swerveStreakCount = 0
                            lastSafetyWarnMs = now
                            sharpSwerveCount++
                            if (!recordAggressiveEvent(now, liveSpeed)) {
                                // recordAggressiveEvent returns true when it has already posted a
                                // rash or erratic warning; the swerve warning is then skipped so
                                // it does not overwrite that one.
                                pendingSafetyWarning = SafetyWarning(
                                    type = "swerve",
                                    message = "Sharp swerve at ${round1(liveSpeed)} km/h — stay steady",
                                    lat = fusedLat,
                                    lon = fusedLon,
                                    timestampMs = System.currentTimeMillis()
                                )
                            }
                        }
                        // ── Speed bump / sharp road shock ──
                        motionDelta >= 8.2 -> {
                            // Bumps start the shared cooldown but touch no counter and are not
                            // recorded as aggressive events, so they never lower the behaviour
                            // score.
                            lastSafetyWarnMs = now
                            pendingSafetyWarning = SafetyWarning(
                                type = "bump",
                                message = "Rough road / bump tagged ahead",
                                lat = fusedLat,
                                lon = fusedLon,
                                timestampMs = System.currentTimeMillis()
                            )
                        }
                        // ── Harsh brake / violent shock ──
                        (liveSpeed >= 22.0 && (strongBrake || extremeBrake)) -> {
                            lastSafetyWarnMs = now
                            harshBrakeCount++
                            if (!recordAggressiveEvent(now, liveSpeed)) {
                                pendingSafetyWarning = SafetyWarning(
                                    type = "brake",
                                    message = "Harsh braking / shock (${round2(gForce)}g)",
                                    lat = fusedLat,
                                    lon = fusedLon,
                                    timestampMs = System.currentTimeMillis()
                                )
                            }
                        }
                        else -> Unit
                    }
                }

                // Fallback step counter when no hardware step detector is present
                if (!hasHardwareStepSensor) {
                    // Recomputed from the same magnitude, so it equals motionDelta above.
                    val peakMotionDelta = abs(scalarG - 9.80665)
                    // A deviation of 1.6–5.5 m/s² at least 420 ms after the previous accepted step
                    // counts as a step. Smaller values are treated as noise and larger ones as
                    // shocks.
                    if (peakMotionDelta in 1.6..5.5 && now - lastAccelStepMs > 420L) {
                        lastAccelStepMs = now
                        applyPdrStep(0.70) // Estimated stride length of 0.70 m
                    }
                }
            }

            // Hardware steps use a 0.72 m stride against 0.70 m for accelerometer-detected steps.
            Sensor.TYPE_STEP_DETECTOR -> {
                applyPdrStep(0.72) // Stride length of 0.72 m per detected step
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                lastMag = event.values.clone()
                hasMag = true
                // Earth's field strength falls inside 22–68 µT. Outside that range, or with
                // unreliable accuracy, magInterference switches the heading to gyro hold.
                val fieldUt = hypot(hypot(lastMag[0].toDouble(), lastMag[1].toDouble()), lastMag[2].toDouble())
                magInterference = fieldUt < 22.0 || fieldUt > 68.0 || magAccuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE
                // With a rotation-vector sensor, heading comes from that branch instead, and
                // magnetometer samples only refresh the interference flag.
                if (!hasRotationVector) {
                    updateHeadingFromAccelMag()
                }
            }

            // The rotation matrix is stored for the gyroscope projection even when interference
            // blocks the heading update.
            Sensor.TYPE_ROTATION_VECTOR -> {
                val R = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(R, event.values)
                lastRotMatrix = R
                // Under interference the heading is left to gyro hold, except for the very first
                // heading, which must come from somewhere.
                if (!magInterference || smoothedHeadingDeg == null) {
                    val rawHeading = extractTiltCompensatedAzimuth(R)
                    val corrected = applyMagneticDeclination(rawHeading)
                    // Smooths faster (0.32) while turning above 8 °/s so the heading keeps up, and
                    // slower (0.18) otherwise to damp jitter.
                    val alpha = if (abs(yawRateDegS) > 8.0) 0.32 else 0.18
                    smoothedHeadingDeg = smoothAngleDeg(smoothedHeadingDeg, corrected, alpha)
                    sensorFusionMode = if (magInterference) "9-Axis (Low Mag)" else "9-Axis Gyro+Mag"
                }
            }

            Sensor.TYPE_GYROSCOPE -> {
                lastGyro = event.values.clone()
                val prevNs = lastGyroNs
                lastGyroNs = event.timestamp
                // Row three of the rotation matrix is the world vertical axis in device
                // coordinates. Dotting the body rates with it gives the turn rate about vertical
                // in rad/s whatever the phone's tilt.
                val yawRate = (lastGyro[0] * lastRotMatrix[6] + lastGyro[1] * lastRotMatrix[7] + lastGyro[2] * lastRotMatrix[8]).toDouble()
                // TYPE_GYROSCOPE yaw positive is counter-clockwise — invert to standard compass turn rate.
                val compassYawRate = Math.toDegrees(-yawRate)
                // Exponential smoothing with weight 0.4 on the newest rate.
                yawRateDegS = 0.6 * yawRateDegS + 0.4 * compassYawRate
                // Gyro hold needs a previous timestamp, active interference and an existing
                // heading. It then integrates the turn rate instead of trusting the magnetometer.
                if (prevNs > 0L && magInterference && smoothedHeadingDeg != null) {
                    // Event timestamps are in nanoseconds. The step is clamped to 0.25 s so a long
                    // gap between samples cannot swing the heading.
                    val dtSec = ((event.timestamp - prevNs) / 1_000_000_000.0).coerceIn(0.0, 0.25)
                    val predicted = smoothedHeadingDeg!! + compassYawRate * dtSec
                    // Wraps into 0–360, e.g. a prediction of -3° becomes 357°.
                    smoothedHeadingDeg = (predicted % 360.0 + 360.0) % 360.0
                    sensorFusionMode = "Gyro Hold (Mag Interference)"
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only magnetometer accuracy is tracked; other sensors' accuracy changes are ignored.
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) magAccuracy = accuracy
    }

    /**
     * Heading source used only when no rotation-vector sensor exists. It needs both accelerometer
     * and magnetometer samples.
     */
    private fun updateHeadingFromAccelMag() {
        if (!hasAccel || !hasMag) return
        // Leaves the heading to gyro hold when interference is active, a heading exists and a
        // gyroscope is present.
        if (magInterference && smoothedHeadingDeg != null && hasGyro) return
        val R = FloatArray(9)
        val I = FloatArray(9)
        // getRotationMatrix returns false when the vectors cannot define an orientation, such as
        // near free fall; the previous heading is then kept.
        if (!SensorManager.getRotationMatrix(R, I, lastAccel, lastMag)) return
        lastRotMatrix = R
        val rawHeading = extractTiltCompensatedAzimuth(R)
        val corrected = applyMagneticDeclination(rawHeading)
        smoothedHeadingDeg = smoothAngleDeg(smoothedHeadingDeg, corrected, 0.22)
        sensorFusionMode = "Accel+Mag Tilt"
    }

    /**
     * Pitch comes from the accelerometer when available, otherwise from the matrix. Above 55° of
     * pitch, with the phone held upright, the axes are remapped before reading azimuth, because
     * plain azimuth becomes unstable as the device's y axis nears vertical.
     */
    private fun extractTiltCompensatedAzimuth(R: FloatArray): Double {
        val orientation = FloatArray(3)
        val pitchDeg = if (hasAccel) {
            Math.toDegrees(atan2(lastAccel[1].toDouble(), hypot(lastAccel[0].toDouble(), lastAccel[2].toDouble())))
        } else {
            SensorManager.getOrientation(R, orientation)
            Math.toDegrees(orientation[1].toDouble())
        }
        val azimuth = if (abs(pitchDeg) > 55.0) {
            val remapped = FloatArray(9)
            if (SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)) {
                SensorManager.getOrientation(remapped, orientation)
                Math.toDegrees(orientation[0].toDouble())
            } else {
                SensorManager.getOrientation(R, orientation)
                Math.toDegrees(orientation[0].toDouble())
            }
        } else {
            SensorManager.getOrientation(R, orientation)
            Math.toDegrees(orientation[0].toDouble())
        }
        // getOrientation gives -180..180; this maps it to 0–360, e.g. -90 → 270.
        return (azimuth + 360.0) % 360.0
    }

    /**
     * Declination needs a fused position and is refreshed at most once per 60 s. Altitude defaults
     * to 300 m without a raw fix, and a failed model evaluation keeps the previous value.
     */
    private fun applyMagneticDeclination(azimuth: Double): Double {
        val now = SystemClock.elapsedRealtime()
        val lat = fusedLat
        val lon = fusedLon
        if (lat != null && lon != null && now - lastDeclinationMs > 60_000L) {
            lastDeclinationMs = now
            val alt = lastRawLocation?.altitude ?: 300.0
            try {
                val geo = GeomagneticField(lat.toFloat(), lon.toFloat(), alt.toFloat(), System.currentTimeMillis())
                declinationDeg = geo.declination.toDouble()
            } catch (_: Exception) {
            }
        }
        // Adds the cached declination, which stays 0 until the first position, and wraps into
        // 0–360.
        return ((azimuth + declinationDeg) % 360.0 + 360.0) % 360.0
    }

    /**
     * Moves toward the new angle along the shortest arc. With prev 350, next 10 and alpha 0.25,
     * diff = (10 − 350 + 540) % 360 − 180 = 20, giving 355. Differences under 0.3° are ignored to
     * hold a steady reading.
     */
    private fun smoothAngleDeg(prev: Double?, next: Double, alpha: Double = 0.25): Double {
        if (prev == null) return (next % 360.0 + 360.0) % 360.0
        var diff = (next - prev + 540.0) % 360.0 - 180.0
        if (abs(diff) < 0.3) diff = 0.0
        return ((prev + alpha * diff) % 360.0 + 360.0) % 360.0
    }

    /**
     * Estimates walking speed from the gap since the previous step, then dead-reckons the fused
     * position one stride along the heading.
     */
    private fun applyPdrStep(strideM: Double = 0.72) {
        val now = SystemClock.elapsedRealtime()
        if (lastPdrStepMs > 0L) {
            val dt = now - lastPdrStepMs
            // Gaps of 250–2500 ms give speed = stride / gap, clamped to 1–12 km/h. For example,
            // 0.72 m in 600 ms is 4.32 km/h, blended 0.35 new to 0.65 old.
            if (dt in 250L..2500L) {
                val speedKmh = ((strideM / (dt / 1000.0)) * 3.6).coerceIn(1.0, 12.0)
                pdrWalkingSpeedKmh = if (pdrWalkingSpeedKmh > 0.0) {
                    0.35 * speedKmh + 0.65 * pdrWalkingSpeedKmh
                } else {
                    speedKmh
                }
            } else if (dt > 3500L) {
                pdrWalkingSpeedKmh = 0.0
            }
        }
        // Updated before the heading check, so speed estimation continues even when no heading
        // exists.
        lastPdrStepMs = now

        // Without a heading the step is neither counted nor applied to the position.
        val heading = smoothedHeadingDeg ?: return
        stepsCount++
        synchronized(fusionLock) {
            // Returning inside synchronized still releases the lock; with no fused position there
            // is nothing to move.
            val lat = fusedLat ?: return
            val lon = fusedLon ?: return
            val headingRad = Math.toRadians(heading)
            val dNorth = strideM * cos(headingRad)
            val dEast = strideM * sin(headingRad)
            // Uses 111,320 m per degree of latitude, with longitude scaled by cos(latitude)
            // floored at 0.2 to avoid huge jumps near the poles.
            val newLat = lat + dNorth / 111_320.0
            val newLon = lon + dEast / (111_320.0 * maxOf(0.2, cos(Math.toRadians(lat))))
            fusedLat = newLat
            fusedLon = newLon
            // Each step adds 0.09 m² (0.3 m standard deviation) of uncertainty, capped at 1600²
            // m².
            fusedVarianceM2 = minOf(1600.0 * 1600.0, fusedVarianceM2 + 0.09)
            pdrStepsSinceFix++
            stationaryFixCount = 0
            fusionMode = "Kalman+PDR ($pdrStepsSinceFix steps)"
        }
    }

    // ── Advanced Kalman Fusion & Noise Filter tracking ─────────────────────────
    @Volatile private var fusedLastTimeMs = 0L
    /**
     * Guarded by fusionLock in every shown write; counts consecutive stationary updates, capped at
     * 50.
     */
    private var stationaryFixCount = 0
    @Volatile private var pdrStepsSinceFix = 0
    /**
     * Time of the last GPS or fused-provider fix with accuracy of 25 m or better; used to suppress
     * network fixes for 20 s afterwards.
     */
    @Volatile private var lastFusedGoodProviderMs = 0L
    /**
     * Peak speed within the 12 s window; the crash checks use it as the pre-impact speed.
     */
    @Volatile private var recentMaxSpeedKmh = 0.0
    @Volatile private var recentMaxSpeedMs = 0L
    private val recentSpeedWindowMs = 12_000L

    /**
     * Runs speed-driven trip statistics and safety checks first, then a Kalman update of the fused
     * position. The update seeds, skips, absorbs or blends the fix depending on accuracy, jump
     * size and stationarity.
     */
    internal fun feedKalmanLocation(loc: Location) {
        val now = SystemClock.elapsedRealtime()

        // ── Update 20s speed window & trip aggression stats ──
        if (loc.hasSpeed()) {
            // Speed-based statistics run only for fixes that carry a speed.
            val spdKmh = loc.speed.toDouble() * 3.6
            prevLiveSpeedKmh = liveSpeedKmh
            prevLiveSpeedMs = liveSpeedMs
            liveSpeedKmh = spdKmh
            liveSpeedMs = now
            // Moving time accrues only between consecutive samples at 8 km/h or more, no more than
            // 5 s apart. Speeds of 5–8 km/h keep the tick without adding time, and speeds under 5
            // km/h break the chain.
            if (spdKmh >= 8.0) {
                if (lastMovingTickMs > 0L && now - lastMovingTickMs <= 5_000L) {
                    totalMovingDriveMs += now - lastMovingTickMs
                }
                lastMovingTickMs = now
            } else if (spdKmh < 5.0) {
                lastMovingTickMs = 0L
            }

            // Crash confirmation using impact cache + speed collapse within 4s
            if (pendingImpactAtMs > 0L) {
                // Wall-clock age, matching the clock the accelerometer branch used to stage the
                // impact.
                val impactAge = System.currentTimeMillis() - pendingImpactAtMs
                // Confirms when speed falls to 12 km/h or less, or drops at least 18 km/h from the
                // staged speed, within 4 s. Staged at 60 km/h, a fix at 40 km/h is a 20 km/h drop
                // and confirms the crash.
                if (crashDetectionEnabled && impactAge <= 4_000L &&
                    (spdKmh <= 12.0 || pendingImpactPreSpeed - spdKmh >= 18.0) &&
                    SystemClock.elapsedRealtime() - lastCrashTriggerMs > 45_000L
                ) {
                    // Impact confirmed by the speed collapse: report the staged impact
                    lastCrashTriggerMs = SystemClock.elapsedRealtime()
                    pendingCrashEvent = CrashEvent(
                        gForce = round2(pendingImpactPeakG),
                        preSpeedKmh = round1(pendingImpactPreSpeed),
                        lat = pendingImpactLat ?: loc.latitude,
                        lon = pendingImpactLon ?: loc.longitude,
                        timestampMs = System.currentTimeMillis()
                    )
                    pendingImpactAtMs = 0L
                } else if (impactAge > 4_000L) {
                    // An expired stage is discarded so a later fix cannot confirm it.
                    pendingImpactAtMs = 0L
                }
            }

            if (spdKmh > maxTripSpeedKmh) maxTripSpeedKmh = spdKmh
            // Only samples of 5 km/h or more feed the average.
            if (spdKmh >= 5.0) {
                movingSpeedSumKmh += spdKmh
                movingSpeedSamples++
            }

            // ── Erratic driving: 20s square wave swings + direction changes ──
            synchronized(speedSamples20s) {
                // Keeps only the last 20 s of speed samples; the lock matches resetDriverStats,
                // which clears the same deque.
                speedSamples20s.addLast(now to spdKmh)
                while (speedSamples20s.isNotEmpty() && now - speedSamples20s.first().first > 20_000L) {
                    speedSamples20s.removeFirst()
                }
                // Needs at least 8 samples, current speed of 20 km/h or more, and 45 s since the
                // last erratic warning.
                if (speedSamples20s.size >= 8 && spdKmh >= 20.0 &&
                    now - lastErraticDrivingMs > 45_000L) {
                    // Counts reversals between consecutive jumps larger than 5 km/h; smaller steps
                    // keep the last direction. For example, 40, 50, 38, 52, 36 has three
                    // reversals.
                    var mn = Double.MAX_VALUE; var mx = 0.0; var reversals = 0
                    var prev: Double? = null; var lastDir = 0
                    for ((_, s) in speedSamples20s) {
                        if (s < mn) mn = s
                        if (s > mx) mx = s
                        if (prev != null) {
                            val dir = when {
                                s - prev > 5.0 -> 1
                                s - prev < -5.0 -> -1
                                else -> 0
                            }
                            if (dir != 0 && lastDir != 0 && dir != lastDir) reversals++
                            if (dir != 0) lastDir = dir
                        }
                        prev = s
                    }
                    val swing = mx - mn
                    // Erratic requires a 35 km/h spread plus at least three reversals. The example
                    // above spans only 16 km/h, so it does not qualify.
                    if (swing >= 35.0 && reversals >= 3) {
                        lastErraticDrivingMs = now
                        erraticDrivingCount++
                        pendingSafetyWarning = SafetyWarning(
                            type = "erratic_driving",
                            message = "Erratic speed swings (${round1(mn)}–${round1(mx)} km/h)",
                            lat = fusedLat, lon = fusedLon, timestampMs = System.currentTimeMillis()
                        )
                    }
                }
            }

            // ── Overspeed alert ──
            if (speedLimitKmh > 0 && spdKmh > speedLimitKmh && now - lastOverspeedMs > 15_000L) {
                // While above the limit, an overspeed is counted at most once every 15 s.
                lastOverspeedMs = now
                overspeedCount++
                if (!recordAggressiveEvent(now, spdKmh)) {
                    pendingSafetyWarning = SafetyWarning(
                        type = "overspeed",
                        message = "Overspeed ${round1(spdKmh)} km/h (limit $speedLimitKmh km/h)",
                        lat = fusedLat, lon = fusedLon, timestampMs = System.currentTimeMillis()
                    )
                }
            }

            // Restarts the window with the current speed once 12 s have passed; otherwise it only
            // rises. For example, 50 then 40 km/h within 12 s keeps 50.
            if (now - recentMaxSpeedMs > recentSpeedWindowMs || spdKmh >= recentMaxSpeedKmh) {
                recentMaxSpeedKmh = spdKmh
                recentMaxSpeedMs = now
            }

            // ── Fatigue timer: continuous moving drive > 2h ──
            if (spdKmh >= 15.0) {
                // The continuous-drive clock starts at the first sample of 15 km/h or more.
                if (continuousDriveStartMs == 0L) continuousDriveStartMs = now
                lastMovingDriveMs = now
                val driveMin = (now - continuousDriveStartMs) / 60_000L
                // The fatigue warning fires once per continuous drive, after 120 minutes.
                if (driveMin >= 120 && !fatigueWarned) {
                    fatigueWarned = true
                    pendingSafetyWarning = SafetyWarning(
                        type = "fatigue",
                        message = "2h continuous driving — consider a short break",
                        lat = fusedLat, lon = fusedLon, timestampMs = System.currentTimeMillis()
                    )
                }
            } else if (lastMovingDriveMs > 0L && now - lastMovingDriveMs > 300_000L) {
                // Five minutes without 15 km/h ends the drive and re-arms the fatigue warning.
                continuousDriveStartMs = 0L
                fatigueWarned = false
            }
        } else if (now - recentMaxSpeedMs > recentSpeedWindowMs) {
            // Fixes without speed can still expire the recent peak once its window is over.
            recentMaxSpeedKmh = 0.0
        }

        // Accuracy is floored at 2 m so the measurement variance can never reach zero.
        val acc = max(2.0, loc.accuracy.toDouble())
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        // Moving means a recent live speed or this fix's speed of at least 3.5 km/h.
        val movingBySpeed = (now - liveSpeedMs <= 6_000L && liveSpeedKmh >= 3.5) || speedKmh >= 3.5
        // Stationary requires accelerometer data showing under 0.45 m/s² of motion and no speed
        // evidence.
        val sensitiveStationaryCandidate = hasAccel && lastMotionDelta < 0.45 && !movingBySpeed
        // The fused provider counts as GPS-grade for seeding and for the good-fix timestamp.
        val isGpsProvider = loc.provider == LocationManager.GPS_PROVIDER || loc.provider == LocationManager.FUSED_PROVIDER

        synchronized(fusionLock) {
            val currentLat = fusedLat
            val currentLon = fusedLon
            val varianceM2 = fusedVarianceM2

            // The first fix, or any fix after an unseeded variance, sets position and variance
            // directly from the fix's accuracy, e.g. 10 m → 100 m².
            if (currentLat == null || currentLon == null || varianceM2 < 0) {
                fusedLat = loc.latitude
                fusedLon = loc.longitude
                fusedVarianceM2 = acc * acc
                fusedLastTimeMs = now
                fusedProvider = loc.provider ?: "fused"
                if (isGpsProvider && acc <= 25.0) lastFusedGoodProviderMs = now
                stationaryFixCount = 1
                fusionMode = if (sensitiveStationaryCandidate) "Kalman Stationary" else "Kalman Live"
                pdrStepsSinceFix = 0
                return
            }

            // Network fixes are dropped for 20 s after a good GPS fix while the filter's standard
            // deviation is under 25 m.
            val isGoodGpsRecentlyLocked = loc.provider == LocationManager.NETWORK_PROVIDER &&
                lastFusedGoodProviderMs > 0L && (now - lastFusedGoodProviderMs < 20_000L) && varianceM2 < 25 * 25.0
            if (isGoodGpsRecentlyLocked) return

            // Elapsed time is floored at 0.2 s so back-to-back fixes still add some process noise.
            val dtSec = max(0.2, (now - fusedLastTimeMs) / 1000.0)
            val currentVarianceM = sqrt(varianceM2)
            val distJumpM = haversineMeters(currentLat, currentLon, loc.latitude, loc.longitude)

            // Reject only very inaccurate coarse network while GPS/fused is already tight.
            val isCoarseNetwork = acc > 80.0 && loc.provider != LocationManager.GPS_PROVIDER
            // A coarse non-GPS fix worse than 80 m is ignored while the filter is tighter than 35
            // m and was updated within the last minute.
            if (isCoarseNetwork && currentVarianceM < 35.0 && dtSec < 60.0) return

            // The allowed jump is (speed + 16 m/s) · dt · 2, floored at 45 m. At rest with dt 1 s
            // that gives 32 m, so 45 m applies. At 20 m/s with dt 2 s it is 144 m.
            val allowedJumpMeters = max(45.0, (max(liveSpeedKmh / 3.6, if (loc.hasSpeed()) loc.speed.toDouble() else 0.0) + 16.0) * dtSec * 2.0)
            // Jumps beyond that are rejected only from non-GPS providers, only while moving, and
            // only when fixes are at most 6 s apart.
            if (!sensitiveStationaryCandidate && dtSec <= 6.0 && distJumpM > allowedJumpMeters &&
                loc.provider != LocationManager.GPS_PROVIDER) return

            // While stationary and already tight, a fix within 3.5 m only advances the clock and
            // counter; the position stays put to avoid drift.
            if (sensitiveStationaryCandidate && currentVarianceM < 12.0 && distJumpM < 3.5) {
                stationaryFixCount = minOf(50, stationaryFixCount + 1)
                fusedLastTimeMs = now
                return
            }

            var measurementStdM = acc
            // Process noise in m/s: 0.04 when stationary, 1.4 otherwise, raised below according to
            // speed or motion.
            var processNoiseVarMps = if (sensitiveStationaryCandidate) 0.04 else 1.4
            if (sensitiveStationaryCandidate) {
                // A stationary fix that jumps far beyond its own accuracy while the filter is
                // tight is rejected outright.
                if (currentVarianceM < 25.0 && distJumpM > maxOf(40.0, acc * 1.6) && acc > currentVarianceM * 1.4) return
                // Large stationary jumps are kept but weighted less by inflating the measurement
                // noise 2.5 times.
                if (distJumpM > maxOf(18.0, currentVarianceM * 1.5)) measurementStdM = 2.5 * acc
                stationaryFixCount = minOf(50, stationaryFixCount + 1)
            } else {
                stationaryFixCount = 0
                // Moving noise follows speed (1.25 × m/s, capped at 35), or 4.0 when the
                // accelerometer shows motion without a speed.
                if (loc.hasSpeed() && loc.speed > 1f) processNoiseVarMps = minOf(35.0, loc.speed * 1.25)
                else if (lastMotionDelta >= 2.0) processNoiseVarMps = 4.0
            }

            // Worked case: variance 100, noise 1.4 and dt 1 give 101.96. A 10 m fix then yields
            // gain ≈ 0.505, moving about halfway to the fix, and a new variance of about 50.5.
            val predVarM2 = varianceM2 + (processNoiseVarMps * processNoiseVarMps) * dtSec
            val kalmanK = predVarM2 / (predVarM2 + measurementStdM * measurementStdM)

            fusedLat = currentLat + (loc.latitude - currentLat) * kalmanK
            fusedLon = currentLon + (loc.longitude - currentLon) * kalmanK
            // Variance is floored at 4 m² (2 m) so the filter never becomes so certain it ignores
            // fixes.
            fusedVarianceM2 = max(4.0, (1.0 - kalmanK) * predVarM2)
            fusedLastTimeMs = now
            fusedProvider = if (loc.provider == LocationManager.GPS_PROVIDER) "gps" else (loc.provider ?: fusedProvider)
            if (isGpsProvider && acc <= 25.0) lastFusedGoodProviderMs = now
            pdrStepsSinceFix = 0
            // The mode label reflects stationary averaging after 3 or more stationary updates,
            // then the provider type.
            fusionMode = when {
                sensitiveStationaryCandidate && stationaryFixCount >= 3 -> "Kalman Averaged (${stationaryFixCount}x)"
                sensitiveStationaryCandidate -> "Kalman Stationary"
                fusedProvider == "gps" -> "Kalman+GPS"
                else -> "Kalman+Fused"
            }
        }
    }

    /**
     * Great-circle distance on a 6,371 km sphere; it only needs to be good enough for the jump
     * checks.
     */
    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // 1 − a is floored at 0 so rounding cannot pass a negative value to sqrt.
        return 6_371_000.0 * 2.0 * atan2(sqrt(a), sqrt(max(0.0, 1.0 - a)))
    }

    /**
     * Records the event time and may escalate it. Returns true when it posted an erratic or rash
     * warning, so the caller skips its own, less severe warning.
     */
    private fun recordAggressiveEvent(now: Long, spdKmh: Double): Boolean {
        synchronized(aggressiveEventTimesMs) {
            aggressiveEventTimesMs.addLast(now)
            while (aggressiveEventTimesMs.isNotEmpty() && now - aggressiveEventTimesMs.first() > 60_000L) {
                aggressiveEventTimesMs.removeFirst()
            }
            // Counted after pruning, so only events from the last 45 s of the 60 s history
            // qualify.
            val recentCount = aggressiveEventTimesMs.count { now - it <= 45_000L }
            // ── Erratic driving: four or more aggressive events within a minute ──
            if (aggressiveEventTimesMs.size >= 4 && now - lastErraticDrivingMs > 45_000L) {
                lastErraticDrivingMs = now
                erraticDrivingCount++
                pendingSafetyWarning = SafetyWarning(
                    type = "erratic_driving",
                    message = "Erratic driving detected — steady speed & steering",
                    lat = fusedLat, lon = fusedLon, timestampMs = System.currentTimeMillis()
                )
                return true
            }
            // Three events within 45 s mark rash driving, at most once per 40 s.
            if (recentCount >= 3 && now - lastRashDrivingMs > 40_000L) {
                lastRashDrivingMs = now
                rashDrivingCount++
                pendingSafetyWarning = SafetyWarning(
                    type = "rash_driving",
                    message = "Rash driving detected (${round1(spdKmh)} km/h)",
                    lat = fusedLat, lon = fusedLon, timestampMs = System.currentTimeMillis()
                )
                return true
            }
            return false
        }
    }

    /**
     * Clears trip counters, speeds and the two event histories. The fatigue timer, cooldown
     * timestamps, staged impacts and pending events are left as they are.
     */
    fun resetDriverStats() {
        maxTripSpeedKmh = 0.0
        movingSpeedSumKmh = 0.0
        movingSpeedSamples = 0
        overspeedCount = 0
        harshBrakeCount = 0
        sharpSwerveCount = 0
        rashDrivingCount = 0
        erraticDrivingCount = 0
        totalMovingDriveMs = 0L
        lastMovingTickMs = 0L
        swerveStreakCount = 0
        liveSpeedKmh = 0.0
        prevLiveSpeedKmh = 0.0
        synchronized(aggressiveEventTimesMs) { aggressiveEventTimesMs.clear() }
        synchronized(speedSamples20s) { speedSamples20s.clear() }
    }

    /**
     * Negative or zero values disable overspeed checks, since feedKalmanLocation requires a limit
     * above 0.
     */
    fun setSpeedLimitKmh(value: Int) { speedLimitKmh = value }
    fun setCrashDetectionEnabled(enabled: Boolean) { crashDetectionEnabled = enabled }
    fun getSpeedLimitKmh() = speedLimitKmh
    fun getCrashDetectionEnabled() = crashDetectionEnabled
    /**
     * Polling accessors: each returns the pending item, or null, and empties the slot so the item
     * is delivered once.
     */
    fun consumePendingCrashEvent(): CrashEvent? { val e = pendingCrashEvent; pendingCrashEvent = null; return e }
    fun consumePendingSafetyWarning(): SafetyWarning? { val e = pendingSafetyWarning; pendingSafetyWarning = null; return e }

    /**
     * Age from elapsed-realtime timestamps, unaffected by wall-clock changes; clamped at 0.
     */
    private fun locationAgeSec(loc: Location): Long {
        val ageNs = SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos
        return (ageNs / 1_000_000_000L).coerceAtLeast(0L)
    }

    /**
     * Ranks a candidate fix against the current one by time and accuracy. The first rule keeps a
     * recent fix under 60 m from being replaced by a non-GPS fix worse than 100 m.
     */
    internal fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) return true
        val timeDelta = (location.elapsedRealtimeNanos - currentBestLocation.elapsedRealtimeNanos) / 1_000_000
        val isSignificantlyNewer = timeDelta > 15_000
        val isSignificantlyOlder = timeDelta < -15_000
        val isNewer = timeDelta > 0
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 100
        val isFromSameProvider = location.provider == currentBestLocation.provider
        val isGps = location.provider == LocationManager.GPS_PROVIDER
        val currentIsGps = currentBestLocation.provider == LocationManager.GPS_PROVIDER

        if (!isGps && currentIsGps && timeDelta < 30_000L &&
            currentBestLocation.accuracy < 60f && location.accuracy > 100f) return false
        // A newer GPS fix of 80 m or better always wins.
        if (isGps && isNewer && location.accuracy <= 80f) return true
        // After those rules, age dominates: 15 s newer wins and 15 s older loses regardless of
        // accuracy.
        if (isSignificantlyNewer) return true
        if (isSignificantlyOlder) return false
        if (isMoreAccurate) return true
        // A newer fix that is not more than 100 m worse wins only if it is from the same provider
        // or within 60 m.
        if (isNewer && !isSignificantlyLessAccurate && (isFromSameProvider || location.accuracy <= 60f)) return true
        return false
    }

    /**
     * Reads the NR state from ServiceState's text form; on API 30+ a data network type of NR means
     * standalone NR, so it is not NSA. Missing permission reads as false.
     */
    private fun detectNrNsa(manager: TelephonyManager): Boolean {
        // Missing permission reads as false, so the snapshot then reports LTE or 5G SA rather than
        // NSA.
        return try {
            val serviceState = manager.serviceState?.toString().orEmpty()
            (serviceState.contains("nrState=CONNECTED", true) || serviceState.contains("NR_NSA", true)) &&
                !(Build.VERSION.SDK_INT >= 30 && manager.dataNetworkType == TelephonyManager.NETWORK_TYPE_NR)
        } catch (_: SecurityException) { false }
    }

    /**
     * Each row pairs a 1-based SIM slot with a cell. Cached refresh results are used when
     * non-empty; otherwise each subscription is queried directly.
     */
    private fun collectAllSimCells(): List<Pair<Int, CellInfo>> {
        val rows = mutableListOf<Pair<Int, CellInfo>>()
        val subs = try { subscriptionManager?.activeSubscriptionInfoList.orEmpty() } catch (_: Exception) { emptyList<SubscriptionInfo>() }
        // Also updated here so the snapshot's simCount matches the subscriptions just listed.
        activeSimCount = maxOf(1, subs.size)
        if (subs.isNotEmpty()) {
            subs.forEach { sub ->
                val subId = sub.subscriptionId
                val slot = sub.simSlotIndex + 1
                val cells = freshCellsBySub[subId]?.takeIf { it.isNotEmpty() } ?: try {
                    telephony.createForSubscriptionId(subId).allCellInfo
                } catch (_: Exception) {
                    emptyList<CellInfo>()
                }.orEmpty()
                cells.forEach { rows.add(slot to it) }
            }
        }
        // With no subscription cells, falls back to the cache entry keyed -1 or the default
        // manager's cell list, all labelled slot 1.
        if (rows.isEmpty()) {
            val cells = freshCellsBySub[-1] ?: try {
                @Suppress("DEPRECATION")
                telephony.allCellInfo
            } catch (_: SecurityException) {
                emptyList<CellInfo>()
            }.orEmpty()
            rows.addAll(cells.map { 1 to it })
        }
        return rows
    }

    /**
     * Builds a key from technology, channel, physical id and cell id, so the same cell seen
     * through two SIMs is listed once. Missing fields print as "null", e.g. "LTE|1850|101|null".
     */
    private fun cellSignatureKey(cell: CellInfo): String = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> {
            val id = cell.cellIdentity as CellIdentityNr
            "NR|${validInt(id.nrarfcn)}|${validInt(id.pci)}|${validLong(id.nci)}"
        }
        cell is CellInfoLte -> {
            val id = cell.cellIdentity
            "LTE|${validInt(id.earfcn)}|${validInt(id.pci)}|${validInt(id.ci)}"
        }
        cell is CellInfoWcdma -> {
            val id = cell.cellIdentity
            "3G|${validInt(id.uarfcn)}|${validInt(id.psc)}|${validInt(id.cid)}"
        }
        cell is CellInfoGsm -> {
            val id = cell.cellIdentity
            "2G|${validInt(id.arfcn)}|${validInt(id.bsic)}|${validInt(id.cid)}"
        }
        else -> cell.hashCode().toString()
    }

    /**
     * Lists every non-serving cell once, skipping those with neither physical id nor signal. Each
     * gets a score and at most 20 entries are emitted in the order given by
     * NeighborDescendingComparator.
     */
    private fun extractNeighborsJson(all: List<Pair<Int, CellInfo>>, serving: String): JSONArray {
        val scored = mutableListOf<Pair<Int, JSONObject>>()
        // Seeded with the serving cell's key; add returns false for any key already present.
        val seen = mutableSetOf(serving)
        for ((slot, cell) in all) {
            val key = cellSignatureKey(cell)
            if (!seen.add(key)) continue
            val o = JSONObject().apply { put("sim", slot) }
            val rsrp: Int = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> {
                    val id = cell.cellIdentity as CellIdentityNr
                    val st = cell.cellSignalStrength as CellSignalStrengthNr
                    val pci = validInt(id.pci)
                    val arfcn = validInt(id.nrarfcn)
                    val v = validInt(st.ssRsrp)
                    if (pci == null && v == null) continue
                    val mcc = id.mccString?.toIntOrNull()
                    val mnc = id.mncString?.toIntOrNull()
                    val opName = id.operatorAlphaLong?.toString()
                    val finalOpName = resolveOperatorName(opName, "", mcc, mnc)
                    o.put("tech", "NR")
                    if (finalOpName.isNotEmpty()) o.put("operator", finalOpName)
                    o.put("pci", pci); o.put("arfcn", arfcn); o.put("rsrp", v)
                    o.put("rsrq", validInt(st.ssRsrq))
                    o.put("registered", cell.isRegistered)
                    v ?: -140
                }
                cell is CellInfoLte -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val pci = validInt(id.pci)
                    val arfcn = validInt(id.earfcn)
                    val v = validInt(st.rsrp)
                    if (pci == null && v == null) continue
                    val mccMnc = extractMccMnc(id)
                    val mcc = mccMnc.first
                    val mnc = mccMnc.second
                    val opName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) id.operatorAlphaLong?.toString() else null
                    val finalOpName = resolveOperatorName(opName, "", mcc, mnc)
                    val cid = validInt(id.ci)
                    o.put("tech", "LTE")
                    if (finalOpName.isNotEmpty()) o.put("operator", finalOpName)
                    o.put("pci", pci); o.put("arfcn", arfcn); o.put("rsrp", v)
                    o.put("rsrq", validInt(st.rsrq))
                    if (cid != null) {
                        o.put("cid", cid)
                        if (cid > 65535) o.put("enb", cid / 256)
                    }
                    o.put("registered", cell.isRegistered)
                    v ?: -140
                }
                cell is CellInfoWcdma -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val psc = validInt(id.psc)
                    val uarfcn = validInt(id.uarfcn)
                    val dbm = validInt(st.dbm)
                    if (psc == null && dbm == null) continue
                    o.put("tech", "3G")
                    o.put("pci", psc)
                    o.put("arfcn", uarfcn)
                    o.put("rsrp", dbm)
                    o.put("registered", cell.isRegistered)
                    dbm ?: -140
                }
                cell is CellInfoGsm -> {
                    val id = cell.cellIdentity
                    val st = cell.cellSignalStrength
                    val bsic = validInt(id.bsic)
                    val arfcn = validInt(id.arfcn)
                    val dbm = validInt(st.dbm)
                    if (bsic == null && dbm == null) continue
                    o.put("tech", "2G")
                    o.put("pci", bsic)
                    o.put("arfcn", arfcn)
                    o.put("rsrp", dbm)
                    o.put("registered", cell.isRegistered)
                    dbm ?: -140
                }
                else -> continue
            }
            // The score is signal plus 50 for registered cells, with an unknown signal counting as
            // -140. A registered cell at -95 scores -45 and an unregistered one at -60 scores -60.
            val score = rsrp + if (cell.isRegistered) 50 else 0
            scored.add(score to o)
        }
        return JSONArray().also { arr ->
            scored.sortedWith(NeighborDescendingComparator()).take(20).forEach { arr.put(it.second) }
        }
    }

    // Throttled request for fresh cell info per active subscription (API 29+).
    private fun triggerMultiSimCellRefresh() {
        val now = SystemClock.elapsedRealtime()
        // At most one refresh per 1.8 s, however often snapshots run.
        if (now - lastCellRefreshMs < 1_800L) return
        lastCellRefreshMs = now
        val subs = try {
            subscriptionManager?.activeSubscriptionInfoList.orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
        activeSimCount = maxOf(1, subs.size)
        // Below API 29 nothing is requested, and collectAllSimCells reads cell lists directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (subs.isEmpty()) {
                try {
                    telephony.requestCellInfoUpdate(cellExecutor, object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
                            // Runs on cellExecutor. An empty result is ignored so the previous
                            // cached list survives.
                            if (cellInfo.isNotEmpty()) freshCellsBySub[-1] = cellInfo.toList()
                        }
                    })
                } catch (_: Exception) { }
            } else {
                subs.forEach { sub ->
                    val subId = sub.subscriptionId
                    try {
                        telephony.createForSubscriptionId(subId).requestCellInfoUpdate(
                            cellExecutor,
                            object : TelephonyManager.CellInfoCallback() {
                                override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
                                    if (cellInfo.isNotEmpty()) freshCellsBySub[subId] = cellInfo.toList()
                                }
                            }
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    private fun extractWifiApsJson(): JSONArray {
        val arr = JSONArray()
        val wm = wifiManager ?: return arr
        val results = try {
            @Suppress("DEPRECATION")
            wm.scanResults
        } catch (_: Exception) {
            emptyList()
        }.orEmpty()
        // Drops entries with no BSSID or a level outside -110..-10 dBm, then keeps 15 in the order
        // given by WifiApDescendingComparator.
        for (ap in results
            .filter { !it.BSSID.isNullOrBlank() && it.level in -110..-10 }
            .sortedWith(WifiApDescendingComparator())
            .take(15)
        ) {
            arr.put(JSONObject().apply {
                put("bssid", ap.BSSID.lowercase(Locale.ROOT))
                put("rssi", ap.level)
                put("freqMhz", ap.frequency)
                // Marks access points that answer 802.11mc round-trip-time ranging.
                put("rtt", ap.is80211mcResponder())
            })
        }
        return arr
    }

    /**
     * Returns null before the first accelerometer sample. The movement state prefers a recent
     * speed of 8 km/h or more, then falls back to shake thresholds on deviation from gravity.
     */
    private fun buildAccelJson(): JSONObject? {
        if (!hasAccel) return null
        val x = lastAccel[0].toDouble()
        val y = lastAccel[1].toDouble()
        val z = lastAccel[2].toDouble()
        val g = hypot(hypot(x, y), z)
        val deltaG = abs(g - 9.80665)
        val now = SystemClock.elapsedRealtime()
        val movementState = when {
            now - liveSpeedMs <= 6_000L && liveSpeedKmh >= 8.0 -> "Driving"
            deltaG >= 2.2 -> "Moving / Shaking"
            deltaG >= 0.65 -> "Walking / Handling"
            else -> "Stationary"
        }
        return JSONObject().apply {
            put("x", round2(x)); put("y", round2(y)); put("z", round2(z))
            put("gForce", round2(g / 9.80665))
            put("motionDelta", round2(deltaG))
            // Pitch and roll come straight from the gravity direction; they are meaningful only
            // while the phone is not accelerating.
            put("pitchDeg", Math.toDegrees(atan2(y, hypot(x, z))).roundToInt())
            put("rollDeg", Math.toDegrees(atan2(-x, z)).roundToInt())
            put("state", movementState)
        }
    }

    /**
     * Returns null until a heading exists. The cardinal index rounds heading/45, wrapping 8 to 0,
     * so 350° → 7.78 → 8 → 0 → "N".
     */
    private fun buildCompassJson(): JSONObject? {
        val heading = smoothedHeadingDeg ?: return null
        val idx = (heading / 45.0).roundToInt() % 8
        val cardinal = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[idx]
        val fieldUt = if (hasMag) hypot(hypot(lastMag[0].toDouble(), lastMag[1].toDouble()), lastMag[2].toDouble()) else 0.0
        // Removes declination to recover the magnetic heading from the stored true heading.
        val magneticHeading = ((heading - declinationDeg) % 360.0 + 360.0) % 360.0
        val magLabel = when (magAccuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "High"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "Medium"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "Low"
            else -> "Unreliable"
        }
        return JSONObject().apply {
            put("headingDeg", round1(heading))
            put("magneticHeadingDeg", round1(magneticHeading))
            put("declinationDeg", round2(declinationDeg))
            put("cardinal", cardinal)
            put("fieldStrengthUt", round2(fieldUt))
            put("yawRateDegS", round1(yawRateDegS))
            put("magAccuracy", magLabel)
            put("magInterference", magInterference)
            put("sensorFusionMode", sensorFusionMode)
            put("mx", if (hasMag) round2(lastMag[0].toDouble()) else 0.0)
            put("my", if (hasMag) round2(lastMag[1].toDouble()) else 0.0)
            put("mz", if (hasMag) round2(lastMag[2].toDouble()) else 0.0)
        }
    }

    @SuppressLint("MissingPermission")
    private fun buildGnssDiagJson(): JSONObject {
        val hardwareModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.gnssHardwareModelName ?: "Unknown GNSS"
        } else "AOSP GNSS"

        // On API 31+ the capability flag is asked directly, falling back to whether measurement
        // events have arrived. Either source being true reports support.
        val hasRaw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                locationManager.gnssCapabilities.hasMeasurements()
            } catch (_: Exception) {
                gnssRawSupported
            }
        } else {
            gnssRawSupported
        }

        return JSONObject().apply {
            put("hardwareModel", hardwareModel)
            put("rawMeasurementsSupported", hasRaw || gnssRawSupported)
            put("l1Count", measL1Count)
            // Dual-Band parameters
            val l5Sats = maxOf(statusL5Sats, measL5Count)
            put("l5Count", l5Sats)

            // Indian Regional (IRNSS/NavIC) parameters
            put("navicCount", measNavicCount)

            // Anchor SBAS/GAGAN specifically
            put("sbasVisible", sbasVisible)
            put("gaganVisible", gaganVisible)
            put("gaganUsed", gaganUsed)
            put("gaganPrns", gaganPrns)

            put("adrValidCount", measAdrValidCount)
            put("rawTotal", measTotalCount)
            put("dualBand", l5Sats > 0)
            put("satellitesUsed", satellitesUsed)
            put("satellitesVisible", satellitesVisible)
            put("maxCn0", maxCn0DbHz)
            put("constellations", activeConstellations)
            put("aGpsStatus", aGpsStatus)
        }
    }

    /**
     * Sends the assistance commands whether or not internet is available, then writes a status
     * that captureSnapshot and buildGnssDiagJson report. The status is returned as well.
     */
    fun refreshAgps(force: Boolean = false): String {
        val hasInternet = hasInternetConnection()
        return try {
            // Forced refresh deletes the aiding data first (cold start)
            if (force) {
                // A forced refresh deletes existing aiding data first, so the receiver starts
                // cold.
                locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null)
            }

            // Request XTRA assistance data and time injection
            val xtraOk = locationManager.sendExtraCommand(
                LocationManager.GPS_PROVIDER,
                "force_xtra_injection",
                null
            )
            val timeOk = locationManager.sendExtraCommand(
                LocationManager.GPS_PROVIDER,
                "force_time_injection",
                null
            )
            // The status order is offline first, then forced reset, then injection results;
            // "managed by modem" means neither command returned true.
            aGpsStatus = if (!hasInternet) {
                "Offline (turn ON Mobile Data for A-GPS)"
            } else if (force) {
                "A-GPS Cold Reset · XTRA=${if (xtraOk) "OK" else "skip"} Time=${if (timeOk) "OK" else "skip"}"
            } else if (xtraOk || timeOk) {
                "A-GPS Injected (XTRA=${if (xtraOk) "OK" else "skip"}, Time=${if (timeOk) "OK" else "skip"})"
            } else {
                "A-GPS managed by modem"
            }
            aGpsStatus
        } catch (e: Exception) {
            aGpsStatus = "A-GPS unavailable: ${e.message ?: "unsupported"}"
            aGpsStatus
        }
    }

    /**
     * True when no position exists, or when no satellites are used and the fix is stale (20 s),
     * weak (over 45 m), or already coarse. Any used satellite with a fix of 45 m or better returns
     * false first.
     */
    fun needsCoarseFallback(): Boolean {
        val now = SystemClock.elapsedRealtime()
        synchronized(fusionLock) {
            val lat = fusedLat; val lon = fusedLon
            if (lat == null || lon == null) return true
            val gpsFixSufficient = satellitesUsed > 0 && fusedVarianceM2 > 0.0 &&
                sqrt(fusedVarianceM2) <= 45.0
            if (gpsFixSufficient) return false
            val stale = now - fusedLastTimeMs > 20_000L
            val weak = fusedVarianceM2 <= 0.0 || sqrt(fusedVarianceM2) > 45.0
            val wasCoarse = fusionMode == "Cell+WiFi Fallback"
            return satellitesUsed == 0 && (stale || weak || wasCoarse)
        }
    }

    /**
     * Overwrites the fused state with a cell/Wi-Fi position unless a strong GPS fix (3+
     * satellites, 40 m or better) is under 30 s old. Returns whether the fix was applied.
     */
    fun applyCoarseFallbackFix(
        lat: Double, lon: Double, accuracyM: Double,
        source: String, ta: Int?, towers: Int, wifiCount: Int
    ): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Accuracy is floored at 25 m so a coarse fix never looks tighter than that.
        val accMeters = max(25.0, accuracyM)
        synchronized(fusionLock) {
            val sinceLast = (now - fusedLastTimeMs) / 1000.0
            val gpsFixStrong = satellitesUsed >= 3 && fusedVarianceM2 > 0.0 &&
                sqrt(fusedVarianceM2) <= 40.0
            if (fusedLat != null && gpsFixStrong && sinceLast < 30.0) return false
            val edgeTag = if (ta != null && ta >= 0) "·TA~${ta}m" else ""
            // The source string, compared ignoring case, picks one of two provider labels.
            val srcBase = if (source.equals("google", ignoreCase = true)) "Google" else "BeaconDB"
            fusedLat = lat
            fusedLon = lon
            fusedVarianceM2 = accMeters * accMeters
            fusedLastTimeMs = now
            // With 3 towers, 5 Wi-Fi APs and TA 550 the provider reads "<label> 3T/5W·TA~550m".
            fusedProvider = "$srcBase ${towers}T/${wifiCount}W$edgeTag"
            fusionMode = "Cell+WiFi Fallback"
            stationaryFixCount = 0
            pdrStepsSinceFix = 0
        }
        // A synthetic Location so snapshot fields such as accuracy and age have a raw fix to read.
        val fakeLoc = Location("cell+wifi").apply {
            latitude = lat; longitude = lon; accuracy = accMeters.toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Replaces the raw fix only when none exists or no satellites are used, so a real GNSS fix
        // is kept.
        if (lastRawLocation == null || satellitesUsed == 0) lastRawLocation = fakeLoc
        return true
    }

    /**
     * One-line status text: waiting with satellite counts before any position exists, otherwise
     * mode, provider and accuracy plus GNSS detail.
     */
    fun getLocationSummary(): String {
        val cn0 = if (maxCn0DbHz > 0.0) " · ${maxCn0DbHz} dB-Hz" else ""

        val dualBand = maxOf(statusL5Sats, measL5Count)
        val nav = if (dualBand > 0) " · L1+L5($dualBand)" else if (measL1Count > 0) " · L1($measL1Count)" else ""
        val gagan = if (gaganVisible > 0) " · GAGAN($gaganUsed/$gaganVisible)" else ""

        return if (fusedLat == null) "Waiting GPS ($satellitesUsed/$satellitesVisible sats$cn0$nav$gagan)"
        else {
            val vDisplay = if (fusedVarianceM2 > 0.0) "±${round1(sqrt(fusedVarianceM2))}m" else "±?m"
            val sat = if (satellitesVisible > 0) " · $satellitesUsed/$satellitesVisible sats$cn0$nav$gagan" else ""
            "$fusionMode ($fusedProvider $vDisplay)$sat"
        }
    }

    /**
     * The telephony APIs use Int/Long MAX_VALUE, and here also MIN_VALUE, for unavailable values;
     * these become null so JSON omits them.
     */
    private fun validInt(v: Int): Int? = if (v == Int.MAX_VALUE || v == Int.MIN_VALUE) null else v
    private fun validLong(v: Long): Long? = if (v == Long.MAX_VALUE || v == Long.MIN_VALUE) null else v

    /**
     * Registers each available sensor, requests A-GPS aiding, kicks off cell, Wi-Fi and BLE scans,
     * then starts location updates and GNSS callbacks. Each registration failure is caught on its
     * own so the rest still run.
     */
    @SuppressLint("MissingPermission")
    fun startSensors() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            // Set before registration so updateHeadingFromAccelMag knows a gyroscope can hold the
            // heading.
            hasGyro = true
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            hasRotationVector = true
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        // Register the hardware step detector when available
        val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        if (stepSensor != null) {
            // Disables the accelerometer step fallback so steps are not counted twice.
            hasHardwareStepSensor = true
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST)
        } else {
            hasHardwareStepSensor = false
        }

        // Request A-GPS XTRA / time injection
        refreshAgps(force = false)

        // Discover neighbor cells from all subscriptions right on launch
        triggerMultiSimCellRefresh()
        triggerWifiScanThrottled()
        startBleScanner()

        if (!locationReceiverRegistered) {
            try {
                val filter = IntentFilter().apply {
                    addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                    addAction(LocationManager.MODE_CHANGED_ACTION)
                }
                // API 33+ requires an explicit export flag; the receiver is not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(locationModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    appContext.registerReceiver(locationModeReceiver, filter)
                }
                locationReceiverRegistered = true
            } catch (_: Exception) { }
        }
        registerLocationProviders()
        gnssCallback?.let {
            try {
                locationManager.registerGnssStatusCallback(it, mainHandler)
            } catch (_: SecurityException) {
            }
        }
        gnssMeasurementsCallback?.let {
            try {
                locationManager.registerGnssMeasurementsCallback(it, mainHandler)
            } catch (_: Exception) { }
        }
    }

    /**
     * When the query throws, location is assumed enabled so restarts are still attempted.
     */
    internal fun isSystemLocationEnabled(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) { true }
    }

    /**
     * Restarts updates when the last callback is over 15 s old, or when forced, but not more often
     * than every 12 s unless forced. The restart is posted to the main looper.
     */
    fun ensureLocationUpdatesActive(forceRestart: Boolean = false) {
        if (!isSystemLocationEnabled()) return
        val now = SystemClock.elapsedRealtime()
        val callbackStale = lastLocationCallbackMs == 0L || now - lastLocationCallbackMs > 15_000L
        val cooldownOk = forceRestart || now - lastLocationRegisterMs > 12_000L
        if ((forceRestart || callbackStale) && cooldownOk) {
            mainHandler.post(EngineRunnable(this, 0))
        }
    }

    /**
     * Re-registers the listener with each enabled provider at 1 s intervals and feeds a better
     * last-known fix straight into the filter. The time is stamped first for the restart cooldown.
     */
    @SuppressLint("MissingPermission")
    fun registerLocationProviders() {
        lastLocationRegisterMs = SystemClock.elapsedRealtime()
        try {
            // Removing first keeps repeated calls from stacking registrations of the same
            // listener.
            locationManager.removeUpdates(locationListener)
        } catch (_: Exception) { }

        val providers = mutableListOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the order becomes GPS, fused, network.
            providers.add(1, LocationManager.FUSED_PROVIDER)
        }
        for (provider in providers) {
            try {
                // Disabled providers are skipped; SecurityException and IllegalArgumentException
                // for one provider do not stop the others.
                if (!locationManager.isProviderEnabled(provider)) continue
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val cfg = LocationRequest.Builder(1000L)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateDistanceMeters(0f)
                        .build()
                    locationManager.requestLocationUpdates(provider, cfg, EngineExecutor(this), locationListener)
                } else {
                    @Suppress("DEPRECATION")
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
                }
                // Last known fixes seed the filter at once instead of waiting for the first
                // update; only one better than the fix held is fed, so a re-registration does not
                // count the same stale fix again.
                locationManager.getLastKnownLocation(provider)?.let {
                    if (lastRawLocation == null || isBetterLocation(it, lastRawLocation)) {
                        lastRawLocation = it
                        feedKalmanLocation(it)
                    }
                }
            } catch (_: SecurityException) { }
            catch (_: IllegalArgumentException) { }
        }
    }

    /**
     * Undoes the registrations made by startSensors. Every step swallows its own failure so
     * teardown always completes.
     */
    fun stopSensors() {
        sensorManager.unregisterListener(this)
        stopBleScanner()
        if (locationReceiverRegistered) {
            try { appContext.unregisterReceiver(locationModeReceiver) } catch (_: Exception) {}
            locationReceiverRegistered = false
        }
        try { locationManager.removeUpdates(locationListener) } catch (_: Exception) {}
        gnssCallback?.let { try { locationManager.unregisterGnssStatusCallback(it) } catch (_: Exception) {} }
        gnssMeasurementsCallback?.let { try { locationManager.unregisterGnssMeasurementsCallback(it) } catch (_: Exception) {} }
    }

    /**
     * Static entry points that reach the engine's main handler and provider registration from
     * callers holding an engine reference.
     */
    companion object {
        @JvmStatic
        fun postToMainHandler(engine: ZenmeTorEngine, r: Runnable) {
            engine.mainHandler.post(r)
        }

        @JvmStatic
        fun runRegisterLocationProviders(engine: ZenmeTorEngine) {
            engine.registerLocationProviders()
        }
    }
}
