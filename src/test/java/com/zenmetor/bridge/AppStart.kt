package com.zenmetor.bridge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (Maven profile `start`, not part of the test run): starts the
 * stand-in servers of stubs/server (the bridge and safety relay on 127.0.0.1:8787, the bridge URL
 * the app starts with; the map services on 443 for their hostnames), launches MainActivity in
 * Robolectric on this machine, taps the views named by -Dstart.click (view ids,
 * comma-separated, e.g. gateSkipButton,nav_live), runs it for -Dstart.seconds (default 10), then
 * saves the screen as -Dstart.png (default target/start-screen.png).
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in (System.getProperty("start.click") ?: "").split(',').filter { it.isNotBlank() }) {
            activity.findViewById<View>(activity.resources.getIdentifier(name.trim(), "id", activity.packageName)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "10").toLong() * 1000
        while (System.currentTimeMillis() < end) {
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
    }
}
