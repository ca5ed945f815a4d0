/*
 * Reduces each GNSS status update to satellite statistics on `ZenmeTorEngine`: visible and used
 * counts, peak C/N0, SBAS and GAGAN counts, L5-band count and a slash-joined constellation list.
 * `onStarted` clears the main counters through the main handler, while updates write the fields
 * directly. Each update also runs a watchdog that calls `refreshAgps(false)` after ten continuous
 * seconds with no satellite used, at most once per minute.
 */
package com.zenmetor.bridge

import android.location.GnssStatus
import android.os.SystemClock

/**
 * پیاده‌سازی [GnssStatus.Callback] که وضعیت ماهواره‌های دریافتی را در [ZenmeTorEngine] ثبت می‌کند.
 */
class GnssCallback(
    private val engine: ZenmeTorEngine
) : GnssStatus.Callback() {

    override fun onStarted() {
        engine.mainHandler.post {
            engine.satellitesVisible = 0
            engine.satellitesUsed = 0
            engine.maxCn0DbHz = 0.0
            engine.activeConstellations = ""
        }
    }

    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val visible = status.satelliteCount
        var used = 0
        // Because the peak starts at 0.0, an update where no satellite reports a positive C/N0
        // stores 0.0.
        var maxCn0 = 0.0
        var sbasVisible = 0
        var gaganVisible = 0
        var gaganUsed = 0
        var l5Sats = 0
        val constellations = mutableSetOf<String>()
        val gaganPrns = mutableSetOf<Int>()
        
        for (i in 0 until visible) {
            val isUsed = status.usedInFix(i)
            if (isUsed) used++
            val cn0 = status.getCn0DbHz(i).toDouble()
            if (cn0 > maxCn0) maxCn0 = cn0
            val constellationType = status.getConstellationType(i)
            val prn = status.getSvid(i)
            
            if (constellationType == GnssStatus.CONSTELLATION_SBAS) {
                sbasVisible++
                if (prn in engine.gaganPrnSet) {
                    gaganVisible++
                    gaganPrns.add(prn)
                    if (isUsed) gaganUsed++
                }
            }
            // Only satellites with a positive C/N0 add a tag. The set removes duplicates, so each
            // constellation appears once in the joined string.
            if (cn0 > 0.0) {
                val isGagan = constellationType == GnssStatus.CONSTELLATION_SBAS && prn in engine.gaganPrnSet
                constellations.add(if (isGagan) "GAGAN" else engine.constellationTag(constellationType))
            }
            if (status.hasCarrierFrequencyHz(i)) {
                // Dividing Hz by 1,000,000 gives MHz, so 1,180,000,000 Hz becomes 1180 and is
                // counted.
                val freqMhz = status.getCarrierFrequencyHz(i) / 1_000_000f
                // This band covers the L5/E5a carrier near 1176.45 MHz, not L2 or E5b.
                if (freqMhz in 1164f..1189f) {
                    l5Sats++
                }
            }
        }
        
        engine.satellitesVisible = visible
        engine.satellitesUsed = used
        engine.maxCn0DbHz = engine.round1(maxCn0)
        engine.statusL5Sats = l5Sats
        engine.sbasVisible = sbasVisible
        engine.gaganVisible = gaganVisible
        engine.gaganUsed = gaganUsed
        engine.gaganPrns = gaganPrns.sorted().joinToString("/") { prn -> "PRN$prn" }
        engine.activeConstellations = constellations.joinToString("/")
        
        // Zero-Sats AGPS Watchdog
        val nowRtc = SystemClock.elapsedRealtime()
        if (used == 0) {
            if (engine.zeroSatsSinceMs == 0L) {
                engine.zeroSatsSinceMs = nowRtc
            }
            // With zero used satellites since 5000 ms and the last refresh at 0, a callback at
            // 15000 ms fails the 60 s gap check. The first refresh then comes at 60000 ms.
            if (nowRtc - engine.zeroSatsSinceMs >= 10000L && nowRtc - engine.lastAutoAgpsMs >= 60000L) {
                engine.lastAutoAgpsMs = nowRtc
                engine.refreshAgps(false)
            }
        } else {
            // Any used satellite resets the timer, so the ten seconds must be unbroken.
            engine.zeroSatsSinceMs = 0L
        }
    }
}
