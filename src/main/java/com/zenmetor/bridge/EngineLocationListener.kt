/*
 * Forwards Android location callbacks into `ZenmeTorEngine`. Each fix stamps the callback time,
 * may replace the engine's stored raw location and is always passed to `feedKalmanLocation`.
 * Enabling a provider posts an `EngineRunnable` to the engine's main handler.
 */
package com.zenmetor.bridge

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock

/**
 * پیاده‌سازی [LocationListener] که موقعیت‌های دریافتی را به [ZenmeTorEngine] و فیلتر کالمن آن می‌دهد.
 */
class EngineLocationListener(
    private val engine: ZenmeTorEngine
) : LocationListener {

    override fun onLocationChanged(loc: Location) {
        engine.lastLocationCallbackMs = SystemClock.elapsedRealtime()
        // `lastRawLocation` changes only when `isBetterLocation` accepts the new fix, while the
        // Kalman feed below still receives every fix, including rejected ones.
        if (engine.isBetterLocation(loc, engine.lastRawLocation)) {
            engine.lastRawLocation = loc
        }
        engine.feedKalmanLocation(loc)
    }

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {
        // ثبت دوباره ارائه‌دهنده‌های موقعیت روی نخ اصلی.
        engine.mainHandler.post(EngineRunnable(engine, 1))
    }

    override fun onProviderDisabled(provider: String) {}

    companion object {
        @JvmStatic
        fun registerProviders(engine: ZenmeTorEngine) {
            engine.registerLocationProviders()
        }
    }
}
