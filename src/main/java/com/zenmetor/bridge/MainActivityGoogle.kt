package com.zenmetor.bridge

import android.widget.CompoundButton
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The bridge URL less its /api/ path. */
private fun MainActivity.bridgeBase() = prefs.getString("bridge_url", DEFAULT_BRIDGE_URL).orEmpty().substringBefore("/api/")

/** Fills the settings' Google Places fields from the stored values and shows the bridge's status. */
internal fun MainActivity.showSavedGoogleConfig() {
    findViewById<EditText>(R.id.googleKeyInput).setText(prefs.getString("nav_google_key", ""))
    findViewById<CompoundButton>(R.id.useGoogleCheckbox).isChecked = prefs.getBoolean("nav_use_google", false)
    val base = bridgeBase()
    lifecycleScope.launch(Dispatchers.IO) { syncGoogleStatusFromBridge(base, this@showSavedGoogleConfig) }
}

/**
 * Stores the key and the "use Google" choice where NativeMapController.googleKey() reads them, then
 * sends them to the bridge and shows the bridge's status. syncGoogleStatusFromBridge only sets the
 * Google state, so the label first goes back to the layout's "Not synced".
 */
internal fun MainActivity.saveGoogleConfig() {
    val key = findViewById<EditText>(R.id.googleKeyInput).text.toString().trim()
    val useGoogle = findViewById<CompoundButton>(R.id.useGoogleCheckbox).isChecked
    prefs.edit().putString("nav_google_key", key).putBoolean("nav_use_google", useGoogle).apply()
    val base = bridgeBase()
    googleKeyStatusText.text = "Not synced"
    googleKeyStatusText.setTextColor(getColor(R.color.cp_muted))
    lifecycleScope.launch(Dispatchers.IO) {
        saveAndSyncGoogleConfig(base, key, useGoogle)
        syncGoogleStatusFromBridge(base, this@saveGoogleConfig)
    }
}
