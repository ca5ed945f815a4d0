/*
 * Runs a twenty-second countdown that beeps and refreshes the dialog text each second, then closes
 * the dialog and has the activity dispatch the SOS.
 */
package com.zenmetor.bridge

import android.app.AlertDialog
import android.media.ToneGenerator
import android.os.CountDownTimer

/** 20-second countdown, beeping each second, before dispatching the emergency SOS. */
class CrashCountdownTimer(
    private val tone: ToneGenerator?,
    private val dialog: AlertDialog,
    private val impactG: Double,
    private val preSpeedKmh: Double,
    private val locTxt: String,
    private val medLine: String,
    private val activity: MainActivity,
    private val contact: String
) : CountDownTimer(20_000, 1000) {
    override fun onTick(ms: Long) {
        // Integer division floors, so adding one rounds up: 19,400 ms left shows 20s.
        val s = ms / 1000 + 1
        try {
            // Beep failures are swallowed so the message still updates.
            tone?.startTone(
                ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
                220
            )
        } catch (_: Exception) {
        }
        dialog.setMessage(
            "Impact: ${impactG}g (after $preSpeedKmh km/h)\n" +
                    "Location: $locTxt$medLine\n\n" +
                    "Dispatching SOS in ${s}s..."
        )
    }

    override fun onFinish() {
        tone?.release()
        // Dismissed only if still showing, since it may already be closed.
        if (dialog.isShowing) dialog.dismiss()
        activity.dispatchEmergencySos(impactG, preSpeedKmh, contact)
    }
}
