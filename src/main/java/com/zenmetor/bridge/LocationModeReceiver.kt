package com.zenmetor.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * دریافت‌کننده تغییرات وضعیت موقعیت‌یابی اندروید.
 */
class LocationModeReceiver(
    private val engine: ZenmeTorEngine
) : BroadcastReceiver() {

    /**
     * Only location being switched on triggers any action. ctx and intent are not read.
     */
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // اگر موقعیت‌یابی سیستم فعال است، ارائه‌دهنده‌های موقعیت دوباره ثبت می‌شوند.
        if (engine.isSystemLocationEnabled()) {
            engine.mainHandler.post(EngineRunnable(engine, 2))
        }
    }

    companion object {
        @JvmStatic
        fun registerProviders(engine: ZenmeTorEngine) {
            engine.registerLocationProviders()
        }
    }
}
