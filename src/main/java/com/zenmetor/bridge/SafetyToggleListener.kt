package com.zenmetor.bridge

import android.content.SharedPreferences

/**
 * Holds what the three safety toggles (dynamic speed limit, auto night, picture-in-picture) need;
 * CheckedChangeDispatcher kinds 0–2 hand it to MainActivity's handlers.
 */
class SafetyToggleListener(
    val activity: MainActivity,
    val prefs: SharedPreferences,
)
