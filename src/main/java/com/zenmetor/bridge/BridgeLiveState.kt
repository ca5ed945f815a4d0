/*
 * Immutable snapshot of the bridge's run state, telemetry, CSV logging, offline queue,
 * reachability, crash and safety-warning fields. Every property has a default, so
 * `BridgeLiveState()` starts not running with status "Idle", and `copy()` changes single fields.
 */
package com.zenmetor.bridge

import org.json.JSONObject

data class BridgeLiveState(
    val isRunning: Boolean = false,
    val lastStatus: String = "Idle",
    val telemetryJson: String = "",
    val latestCell: JSONObject? = null,
    val rsrpHistory: List<Int> = emptyList(),
    val csvLoggingEnabled: Boolean = true,
    val activeCsvFilename: String = "",
    val csvRecordCount: Int = 0,
    val offlineQueueCount: Int = 0,
    val bridgeReachable: Boolean = false,
    val crashEventTimestamp: Long = 0L,
    val crashImpactG: Double = 0.0,
    val crashPreSpeedKmh: Double = 0.0,
    val safetyWarnTimestamp: Long = 0L,
    val safetyWarnType: String = "",
    val safetyWarnMessage: String = "",
)
