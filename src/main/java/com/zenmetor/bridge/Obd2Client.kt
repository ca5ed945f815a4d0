package com.zenmetor.bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Minimal ELM327-over-Classic-Bluetooth (SPP) client.
 *
 * Android's Bluetooth APIs are synchronous and live in the legacy `BluetoothSocket`
 * world — there is no `suspend` socket API. The sanctioned way to use blocking I/O
 * in coroutines is this: every blocking call is confined to a coroutine dispatched
 * on `Dispatchers.IO` (see `scope` below), so it never runs on — and never blocks —
 * the main thread. [Obd2Snapshot] is exposed as a StateFlow the UI collects safely.
 */
class Obd2Client(private val context: Context) {

    private val _state = MutableStateFlow(Obd2Snapshot())
    val state: StateFlow<Obd2Snapshot> = _state

    // Blocking socket work runs here, off the main thread — the coroutine analogue of
    // wrapping it in `withContext(Dispatchers.IO)`. SupervisorJob so a failed poll
    // loop doesn't cancel future reconnects.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var pollJob: Job? = null
    private var socket: BluetoothSocket? = null

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); earlier versions
     * count as granted.
     */
    private fun hasBtConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Bonded (paired) classic-Bluetooth devices, sorted by name. */
    fun listBondedDevices(): List<Pair<String, String>> {
        // Pairs are (name, address); unnamed devices show as "BT Device", and no permission or any
        // error yields an empty list.
        if (!hasBtConnectPermission()) return emptyList()
        return try {
            adapter()?.bondedDevices
                ?.map { (it.name ?: "BT Device") to it.address }
                ?.sortedBy { it.first }
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun sendAtCommand(
        output: OutputStream,
        input: InputStream,
        command: String,
        timeoutMs: Long,
    ): String {
        output.write((command + "\r").toByteArray())
        output.flush()

        // Allows 600 ms beyond the given timeout and returns early at the ELM327 ">" prompt;
        // without a prompt, whatever arrived is returned, possibly empty.
        val endTime = System.currentTimeMillis() + timeoutMs + 600L
        val data = StringBuilder()
        val buffer = ByteArray(128)

        while (System.currentTimeMillis() < endTime) {
            // Polls available() with short sleeps instead of blocking in read(), so a silent
            // adapter cannot hold the loop past endTime.
            val available = input.available()
            if (available <= 0) {
                Thread.sleep(25L)
                continue
            }
            val read = input.read(buffer)
            if (read > 0) {
                data.append(String(buffer, 0, read))
                if (data.contains(">")) break
            }
        }

        // Strips the prompt and turns line breaks into spaces, e.g. "41 0D 32\r\r>" becomes "41 0D
        // 32".
        return data.toString()
            .replace(">", "")
            .replace("\r", " ")
            .replace("\n", " ")
            .trim()
    }

    /**
     * Finds the reply header (e.g. "410C") and reads hex pairs after it until a non-hex pair: "41
     * 0C 1A F8" gives [26, 248]. Null when the header is absent, empty when no data follows.
     */
    internal fun parsePidBytes(response: String, expectedTag: String): List<Int>? {
        val clean = response.replace(" ", "").uppercase()
        val idx = clean.indexOf(expectedTag)
        if (idx < 0) return null
        val dataStr = clean.substring(idx + expectedTag.length)
        val bytes = mutableListOf<Int>()
        var i = 0
        while (i + 1 < dataStr.length) {
            val s = dataStr.substring(i, i + 2)
            val b = s.toIntOrNull(16) ?: break
            bytes.add(b)
            i += 2
        }
        return bytes
    }

    /**
     * Each code is four hex digits after the first "43"; the top two bits of the first digit pick
     * P/C/B/U and the next two become its first digit: "0133" is P0133, "4123" is C0123. "0000"
     * filler is skipped.
     */
    internal fun parseDtcs(response: String): List<String> {
        // A K-line car sends one "43" line per three codes; the "43" heading each later line, after
        // the space that joins it to a line of codes, is a header and goes with that space.
        val clean = response.uppercase().replace(Regex("(?<=[0-9A-F]{4}) 43(?=[0-9A-F]{4})"), "").replace(" ", "")
        val start = clean.indexOf("43")
        if (start < 0) return emptyList()
        // On CAN the first byte after "43" counts the codes, e.g. "43 02 01 33 41 23"; it leaves an
        // odd number of bytes and is not part of a code.
        val data = clean.substring(start + 2).let { if (it.length % 4 == 2) it.substring(2) else it }
        val prefixes = arrayOf("P", "C", "B", "U")
        val codes = mutableListOf<String>()
        var i = 0
        while (i + 3 < data.length) {
            val code = data.substring(i, i + 4)
            if (code != "0000") {
                val hi = code.substring(0, 1).toIntOrNull(16)
                if (hi != null) {
                    val prefix = prefixes[hi shr 2 and 3]
                    val firstDigit = (hi and 3).toString()
                    codes.add(prefix + firstDigit + code.substring(1))
                }
            }
            i += 4
        }
        return codes.toList()
    }

    /**
     * Connects to the device with the given MAC address and polls speed, RPM, coolant
     * temperature, battery voltage and trouble codes until disconnected.
     */
    fun connect(macAddress: String) {
        // Ends any earlier session so only one poll loop and socket exist.
        disconnect()
        if (!hasBtConnectPermission()) {
            _state.value = Obd2Snapshot(status = "Bluetooth permission required")
            return
        }

        val bt = adapter()
        if (bt == null || !bt.isEnabled) {
            _state.value = Obd2Snapshot(status = "Bluetooth is OFF")
            return
        }

        pollJob = scope.launch {
            var s: BluetoothSocket? = null
            try {
                val device = bt.getRemoteDevice(macAddress)
                // Reading the name can throw SecurityException; the MAC is shown instead.
                val deviceName = try { device.name ?: macAddress } catch (_: SecurityException) { macAddress }

                _state.value = Obd2Snapshot(deviceName = deviceName, status = "Connecting to $deviceName...")

                s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Kept in the field so disconnect() can close it from another thread.
                socket = s

                // Stop discovery before connecting.
                try {
                    if (bt.isDiscovering) bt.cancelDiscovery()
                } catch (_: SecurityException) { /* best-effort */ }

                s.connect()

                val out = s.outputStream
                val inStream = s.inputStream

                // Configure the chip; responses are discarded.
                sendAtCommand(out, inStream, "ATZ", 900L)
                // ATZ resets the chip, hence its longer wait; these turn off echo, linefeeds and
                // spaces, and ATSP0 lets the chip choose the protocol.
                sendAtCommand(out, inStream, "ATE0", 250L)
                sendAtCommand(out, inStream, "ATL0", 250L)
                sendAtCommand(out, inStream, "ATS0", 250L)
                sendAtCommand(out, inStream, "ATSP0", 250L)

                var dtcCodes: List<String> = emptyList()
                var count = 0

                // Cancellation is seen here and at delay(); a command already sent may run its own
                // timeout loop first.
                while (isActive && s.isConnected) {
                    val speedRaw = sendAtCommand(out, inStream, "010D", 250L)
                    val rpmRaw = sendAtCommand(out, inStream, "010C", 250L)
                    val coolantRaw = sendAtCommand(out, inStream, "0105", 250L)
                    val voltRaw = sendAtCommand(out, inStream, "ATRV", 250L)

                    // Read DTCs only every ~15 seconds (10 cycles of 1.5s)
                    if (count % 10 == 0) {
                        // count starts at 0, so codes are also read on the first cycle.
                        val dtcRaw = sendAtCommand(out, inStream, "03", 450L)
                        dtcCodes = parseDtcs(dtcRaw)
                    }
                    count++

                    val speed = parsePidBytes(speedRaw, "410D")?.getOrNull(0)
                    val rpmBytes = parsePidBytes(rpmRaw, "410C")
                    // e.g. [26, 248] gives (26 * 256 + 248) / 4 = 1726 rpm.
                    val rpm = if (rpmBytes != null && rpmBytes.size >= 2) {
                        ((rpmBytes[0] * 256) + rpmBytes[1]) / 4
                    } else null
                    // Offset by 40: a byte of 123 reads as 83 °C.
                    val coolant = parsePidBytes(coolantRaw, "4105")?.getOrNull(0)?.minus(40)

                    // Matches text like "12.4V"; a bare "12.4" gets "V" appended, and no match
                    // keeps the previous reading.
                    val batteryMatch = Regex("\\d+\\.\\d+\\s*V?").find(voltRaw)
                    val batteryStr = batteryMatch?.value?.let { if (it.endsWith("V")) it else "${it}V" }
                        ?: _state.value.batteryV

                    ensureActive()
                    _state.value = Obd2Snapshot(
                        connected = true,
                        deviceName = deviceName,
                        speedKmh = speed,
                        rpm = rpm,
                        coolantC = coolant,
                        batteryV = batteryStr,
                        dtcCodes = dtcCodes,
                        status = "Connected · $deviceName"
                    )

                    delay(1_500L)
                }
            } catch (e: SecurityException) {
                _state.value = Obd2Snapshot(status = "Bluetooth permission denied")
            } catch (e: Exception) {
                // disconnect() cancels this loop and has already shown "Disconnected".
                if (isActive) _state.value = Obd2Snapshot(status = "OBD error: ${e.message ?: "disconnected"}")
            } finally {
                // Runs on normal exit, error and cancellation alike. Closes this session's own socket;
                // the field is cleared only while it still holds it, not a newer connect()'s.
                try { s?.close() } catch (_: Exception) {}
                if (socket === s) socket = null
            }
        }
    }

    // Closes the current socket, ignoring any error.
    private fun closeSocketQuietly() {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }

    fun disconnect() {
        pollJob?.cancel()
        pollJob = null
        closeSocketQuietly()
        // connect() calls this first, so this status shows briefly before the new attempt's own.
        _state.value = Obd2Snapshot(status = "Disconnected")
    }

    companion object {
        /** Standard Serial Port Profile UUID used by ELM327 clones. */
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
