package com.zenmetor.bridge

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.zenmetor.bridge.stubs.BridgeStandInServer
import com.zenmetor.bridge.stubs.MapServicesStandInServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (Maven profile `start`, not part of the test run): starts the
 * stand-in servers of stubs/server (the bridge and safety relay on 127.0.0.1:8787, the bridge URL
 * the app starts with; the map services on 443 for their hostnames), launches MainActivity in
 * Robolectric on this machine, taps the views named by -Dstart.click (view ids,
 * comma-separated, e.g. gateSkipButton,nav_live), runs it for -Dstart.seconds (default 10), then
 * saves the screen as -Dstart.png (default target/start-screen.png). It plays the phone's part:
 * the user grants the permissions, the system runs the services the app starts, and the modem and
 * GNSS report an LTE cell with a neighbour and a fix moving east along a street each second, the
 * motion sensors a phone lying flat with its top to the east.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        val bridge = BridgeStandInServer()
        val bridgePort = bridge.start(8787)
        MapServicesStandInServer().start(443, "target/standin/standin.p12", "standin")
        RuntimeEnvironment.getApplication().getSharedPreferences("zenmetor_prefs", 0).edit()
            .putString("safety_relay_url", "http://127.0.0.1:$bridgePort")
            .apply()
        simulateDevice(23.2224, 82.2155)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in (System.getProperty("start.click") ?: "").split(',').filter { it.isNotBlank() }) {
            activity.findViewById<View>(activity.resources.getIdentifier(name.trim(), "id", activity.packageName)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "10").toLong() * 1000
        var service: ServiceController<ZenmeTorForegroundService>? = null
        var step = 0
        while (System.currentTimeMillis() < end) {
            while (true) {
                val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
                if (intent.component?.className != ZenmeTorForegroundService::class.java.name) continue
                service = service?.withIntent(intent) ?: Robolectric.buildService(ZenmeTorForegroundService::class.java, intent).create()
                service.startCommand(0, 1)
            }
            if (++step % 10 == 0) simulateDevice(23.2224, 82.2155 + step * 0.00001)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        val width = root.resources.displayMetrics.widthPixels
        val height = root.resources.displayMetrics.heightPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.png") ?: "target/start-screen.png")
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: saved ${out.absolutePath} (${width}x$height)")
        println("start: the bridge stand-in stored ${bridge.rows().size} rows")
    }
}

/** What a phone reports: the stream's permissions granted, an LTE cell and a neighbour, a GNSS fix at lat/lon, motion sensors. */
internal fun simulateDevice(lat: Double, lon: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )
    val cells = listOf(true to 123, false to 7).map { (registered, pci) ->
        CellInfoLteBuilder.newBuilder()
            .setRegistered(registered)
            .setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("404").setMnc("45").setCi(2559887 + pci).setPci(pci).setTac(7)
                    .setEarfcn(1300).setLongOperatorName("Stand-in Mobile").build(),
            )
            .setCellSignalStrength(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(if (registered) -95 else -103).setRsrq(-10).setRssnr(12)
                    .setRssi(-65).setTimingAdvance(3).build(),
            )
            .build()
    }
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    telephony.setAllCellInfo(cells)
    telephony.setCallbackCellInfos(cells)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 4f
        speed = 10f
        bearing = 90f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val location = shadowOf(app.getSystemService(LocationManager::class.java))
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    location.simulateLocation(fix)
    val sensors = app.getSystemService(SensorManager::class.java)
    // Gravity along z, the magnetic field's north along -x: flat, top of the phone to the east.
    mapOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0.1f, 0.2f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(-30f, 0f, -40f))
        .forEach { (type, values) ->
            val sensor = sensors.getDefaultSensor(type) ?: ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
            )
        }
}
