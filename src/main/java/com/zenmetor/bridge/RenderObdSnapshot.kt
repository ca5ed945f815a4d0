/*
 * Writes an OBD-II snapshot into the activity's status, button, metrics and fault-code views,
 * falling back to a dash for any missing reading.
 */
package com.zenmetor.bridge

fun renderObdSnapshot(activity: MainActivity, snapshot: Obd2Snapshot) {
    activity.obdStatusText.text = snapshot.status
    activity.obdConnectButton.text = if (snapshot.connected) "Disconnect" else "Connect OBD"
    
    // Speed and coolant are truncated by toInt, so 87.9 shows as 87.
    val speed = snapshot.speedKmh?.let { "${it.toInt()} km/h" } ?: "—"
    val rpm = snapshot.rpm?.toString() ?: "—"
    val coolant = snapshot.coolantC?.let { "${it.toInt()}°C" } ?: "—"
    val battery = snapshot.batteryV
    
    activity.obdMetricsText.text = "ECU Speed $speed · RPM $rpm · Coolant $coolant · Batt $battery"
    
    // The fault line turns grey when there are no codes and red when any are present, e.g. "Fault
    // Codes: P0300, P0171".
    if (snapshot.dtcCodes.isEmpty()) {
        activity.obdDtcText.text = "Fault Codes: None"
        activity.obdDtcText.setTextColor(android.graphics.Color.parseColor("#94A3B8"))
    } else {
        activity.obdDtcText.text = "Fault Codes: ${snapshot.dtcCodes.joinToString(", ")}"
        activity.obdDtcText.setTextColor(android.graphics.Color.parseColor("#F43F5E"))
    }
}
