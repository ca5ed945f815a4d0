package com.zenmetor.bridge

import android.content.Context
import android.widget.CompoundButton
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun MainActivity.googlePrefs() = getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)

/** Fills the settings' Google Places fields from the stored values. */
internal fun MainActivity.showSavedGoogleConfig() {
    findViewById<EditText>(R.id.googleKeyInput).setText(googlePrefs().getString("nav_google_key", ""))
    findViewById<CompoundButton>(R.id.useGoogleCheckbox).isChecked = googlePrefs().getBoolean("nav_use_google", false)
}

/**
 * Stores the key and the "use Google" choice where NativeMapController.googleKey() reads them, then
 * sends them to the bridge (the bridge URL less its /api/ path) and shows the bridge's status.
 */
internal fun MainActivity.saveGoogleConfig() {
    val key = findViewById<EditText>(R.id.googleKeyInput).text.toString().trim()
    val useGoogle = findViewById<CompoundButton>(R.id.useGoogleCheckbox).isChecked
    val prefs = googlePrefs()
    prefs.edit().putString("nav_google_key", key).putBoolean("nav_use_google", useGoogle).apply()
    val base = prefs.getString("bridge_url", DEFAULT_BRIDGE_URL).orEmpty().substringBefore("/api/")
    lifecycleScope.launch(Dispatchers.IO) {
        saveAndSyncGoogleConfig(base, key, useGoogle)
        syncGoogleStatusFromBridge(base, this@saveGoogleConfig)
    }
}
