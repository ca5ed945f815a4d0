/*
 * Handles the dashcam and OBD2 buttons. The dashcam toggle stops, starts or asks for CAMERA. The
 * OBD2 button disconnects, asks for BLUETOOTH_CONNECT, or lists the paired devices in a dialog,
 * whose choice comes back through connectObdDevice with the list and the picked index.
 */
package com.zenmetor.bridge

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** dashcamToggleButton and homeQuickDashcamBtn: stops a running dashcam, else starts it once CAMERA is granted. */
internal fun MainActivity.toggleDashcam() {
    when {
        dashcamRecorder.state.value.recording -> dashcamRecorder.stop()
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ->
            dashcamRecorder.start()
        else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/** obdConnectButton: disconnects a connected adapter, else lists the paired devices to pick one from. */
internal fun MainActivity.onObdButton() {
    if (obd2Client.state.value.connected) {
        obd2Client.disconnect()
        return
    }
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older devices
    // skip this check; when it is requested, this tap ends there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
        permissionsLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
        return
    }
    val devices = obd2Client.listBondedDevices()
    if (devices.isEmpty()) {
        obdStatusText.text = "No paired Bluetooth devices"
        return
    }
    AlertDialog.Builder(this)
        .setTitle("Select OBD2 adapter")
        .setItems(devices.map { "${it.first} (${it.second})" }.toTypedArray(), DialogClickAction(this, devices, 1))
        .setNegativeButton("Cancel", null)
        .show()
}

internal fun MainActivity.connectObdDevice(devices: List<*>, which: Int) {
    // The index picks a pair whose second item is the address. An index outside the list, or an
    // entry that is not such a pair, connects nothing.
    val address = (devices.getOrNull(which) as? Pair<*, *>)?.second as? String ?: return
    obd2Client.connect(address)
}
