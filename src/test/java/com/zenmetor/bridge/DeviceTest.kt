package com.zenmetor.bridge

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Environment
import android.os.Looper
import com.zenmetor.bridge.stubs.Elm327StandIn
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun skipGate() {
        // Runs before every test, so each activity built afterwards already finds the gate flag
        // set; commit writes synchronously, so the flag is in place before the activity reads it.
        app.getSharedPreferences("zenmetor_prefs", 0).edit().putBoolean("auth_gate_skipped", true).commit()
    }

    @Test
    fun obdButtonConnectsToPickedAdapterShowsReadingsAndDisconnects() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(device).setName("OBDII")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val car = Elm327StandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        car.speedKmh = 64
        car.rpm = 2100
        car.coolantC = 90
        car.batteryV = 13.9
        car.troubleCodes += listOf("P0133", "C0123")
        car.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.click(R.id.obdConnectButton)
        // Item 0 is the only bonded device, the adapter named OBDII.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The connection runs off the main thread, so the test waits for the status text instead
        // of asserting at once.
        waitFor { activity.obdStatusText.text.toString() == "Connected · OBDII" }
        assertEquals("ECU Speed 64 km/h · RPM 2100 · Coolant 90°C · Batt 13.9V", activity.obdMetricsText.text.toString())
        assertEquals("Fault Codes: P0133, C0123", activity.obdDtcText.text.toString())
        assertEquals("Disconnect", activity.obdConnectButton.text.toString())

        activity.click(R.id.obdConnectButton)
        // Disconnecting closes the socket off the main thread; the sleep lets that finish, and the
        // idle runs the status update it posts.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Disconnected", activity.obdStatusText.text.toString())
        assertEquals("Connect OBD", activity.obdConnectButton.text.toString())
        assertFalse(socket.isConnected)
        car.stop()
    }

    @Test
    fun aConnectionOutlivesTheEarlierSessionItReplaces() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val client = Obd2Client(app)
        // The first adapter never answers, so its session is still in its set-up when replaced.
        client.connect("00:1D:A5:68:98:8B")
        // Gives the first session time to begin before the second connect replaces it.
        Thread.sleep(200)

        // Robolectric hands every device one shared socket; the second adapter gets a socket of its own.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val second = adapter.getRemoteDevice("00:1D:A5:68:98:8C").apply { shadowOf(this).setName("OBD-B") }
        val socket = second.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val car = Elm327StandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder).apply { start() }
        client.connect(second.address)
        waitFor { client.state.value.status == "Connected · OBD-B" }
        // The long wait gives the stalled first session time to end. The asserts below then check
        // that its ending neither closed the second socket nor rewrote the status.
        Thread.sleep(5_500)
        assertTrue(socket.isConnected)
        assertEquals("Connected · OBD-B", client.state.value.status)
        client.disconnect()
        car.stop()
    }

    @Test
    fun pidAndDtcParsersReadRecordedAnswers() {
        val client = Obd2Client(app)
        // The echoed command 010C is skipped and spaces are ignored, so only the two bytes after
        // the 410C header come back.
        assertEquals(listOf(0x1A, 0xF8), client.parsePidBytes("010C 41 0C 1A F8", "410C"))
        assertEquals(listOf(0x7B), client.parsePidBytes("SEARCHING... 41057B", "4105"))
        // A header with no data bytes gives an empty list, while an answer with no header at all
        // gives null.
        assertEquals(emptyList<Int>(), client.parsePidBytes("41 0D", "410D"))
        assertNull(client.parsePidBytes("NO DATA", "410D"))
        // Each code is two bytes, and the top two bits of the first byte pick the letter: 0x01 has
        // bits 00, so P0133; 0x92 has bits 10, so B1234; 0xC1 has bits 11, so U0100.
        assertEquals(listOf("P0133", "B1234", "U0100"), client.parseDtcs("43 01 33 92 34 C1 00"))
        // Pairs of zero bytes are padding and yield no code.
        assertEquals(listOf("C0123"), client.parseDtcs("4341230000 0000"))
        // Here the byte after 43 is a count of two codes, while in the two-frame answer below the
        // 03 is read as the start of P0301; the asserts pin both readings.
        assertEquals(listOf("P0133", "C0123"), client.parseDtcs("43 02 01 33 41 23"))
        // Two frames, each with its own 43 header, are joined: the second frame gives U0073, and
        // its trailing zero pairs are dropped.
        assertEquals(listOf("P0301", "P0420", "B1318", "U0073"), client.parseDtcs("43030104209318 43C07300000000"))
        assertEquals(emptyList<String>(), client.parseDtcs("43 00 00 00 00 00 00"))
        assertEquals(emptyList<String>(), client.parseDtcs("NO DATA"))
    }

    @Test
    fun dashcamAsksForCameraThenReportsRefusalOrNoCamera() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.dashcamToggleButton)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Denying the camera permission must leave the dashcam off and say why in the status text.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Camera permission needed · 0 locked clips", activity.dashcamStatusText.text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The home shortcut takes the same start path as the dashcam tab. With the permission
        // granted but no camera registered, the status reports it and the toggle still offers
        // Start.
        activity.click(R.id.homeQuickDashcamBtn)
        assertEquals("No camera found · 0 locked clips", activity.dashcamStatusText.text.toString())
        assertEquals("Start Dashcam", activity.dashcamToggleButton.text.toString())
    }

    @Test
    fun lockCopiesTheNewestBufferClipIntoEvents() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Registers one back-facing camera, so starting the dashcam can succeed.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.dashcamToggleButton)
        waitFor { activity.dashcamToggleButton.text.toString() == "Stop Dashcam" }

        val root = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "zenmetor_dashcam")
        File(root, "buffer/buf_1.mp4").apply { writeBytes(ByteArray(4096) { 1 }); setLastModified(1_000_000) }
        File(root, "buffer/buf_2.mp4").apply { writeBytes(ByteArray(4096) { 2 }); setLastModified(2_000_000) }
        // buf_3 is the newest file but holds only 100 bytes; the assert on byte value 2 below
        // shows that the lock copies buf_2 and passes over the short newest file.
        File(root, "buffer/buf_3.mp4").apply { writeBytes(ByteArray(100) { 3 }); setLastModified(3_000_000) }
        activity.click(R.id.dashcamLockButton)

        // A manual lock must leave exactly one file in events.
        val events = File(root, "events").listFiles().orEmpty()
        assertEquals(1, events.size)
        assertTrue(events[0].name.startsWith("event_manual_"))
        assertTrue(events[0].readBytes().all { it == 2.toByte() })
        assertEquals("Saved event clip (manual) · 1 locked clips", activity.dashcamStatusText.text.toString())
        activity.click(R.id.dashcamToggleButton)
        // Stopping keeps the locked count, because the event clip stays on disk.
        assertEquals("Idle · 1 locked clips", activity.dashcamStatusText.text.toString())
    }
}
