package com.zenmetor.bridge

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the paused main looper, where background work posts its results, until [condition] holds; fails after 20 s.
 * Each round also moves the clock on by [step], for posts that wait.
 */
internal fun waitFor(step: Duration = Duration.ZERO, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}

internal fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
