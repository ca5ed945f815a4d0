/*
 * Keeps the latest HUD snapshot in one StateFlow for collectors and forwards car action strings to
 * a single replaceable listener; publish replaces the whole snapshot, while publishAlert copies it
 * and changes only the alert fields.
 */
package com.zenmetor.bridge.car

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the current [HudNavSnapshot] and of the listener
 * that receives actions dispatched from the car.
 */
object HudNavigationStateBus {
    private val _state = MutableStateFlow(HudNavSnapshot())
    val state: StateFlow<HudNavSnapshot> = _state.asStateFlow()

    /**
     * When no listener is set, dispatched actions are dropped.
     */
    @Volatile
    var carActionListener: ((String) -> Unit)? = null

    fun publish(snapshot: HudNavSnapshot) {
        _state.value = snapshot
    }

    fun dispatchCarAction(action: String) {
        carActionListener?.invoke(action)
    }

    /**
     * The new timestamp usually makes the copy unequal to the current value, so StateFlow still
     * emits when the alert text repeats.
     */
    fun publishAlert(severity: String, title: String, detail: String) {
        _state.value = _state.value.copy(
            alertSeverity = severity,
            alertTitle = title,
            alertDetail = detail,
            alertTimestampMs = System.currentTimeMillis(),
        )
    }
}
