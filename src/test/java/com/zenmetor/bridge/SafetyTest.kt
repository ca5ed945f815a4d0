/*
 * Robolectric tests of the crash countdown and SOS text, manual SOS, the danger banner and its
 * forwarding to the HUD, engine overspeed warnings, saving the safety settings, and clearing trip
 * history. Before each test the auth gate is skipped, SEND_SMS is granted and subscription 1 is
 * made the default, so texts sent by the app show up on the sms shadow. launch() drains the
 * service intents started during startup, so startedActions() sees only the ones that follow.
 */
package com.zenmetor.bridge

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenmetor.bridge.car.HudNavigationStateBus
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
    /**
     * A getter, so every read looks at the shadow of subscription 1, the default set before each
     * test.
     */
    private val sms get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))

    @Before
    fun signedOutGateSkipped() {
        prefs.edit().putBoolean("auth_gate_skipped", true).apply()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)
    }

    private fun launch(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pops startup service intents until none are left, so later assertions on started
        // services are not polluted by launch.
        while (shadowOf(app).nextStartedService != null) Unit
        return a
    }

    private fun startedActions() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun crashStateCountsDownThenTextsTheSavedContact() {
        prefs.edit().putString("sos_contact", "+15550100").putString("sos_medical_note", "Diabetic").apply()
        val a = launch()
        // A crash state should show a countdown dialog and send nothing until the countdown has
        // run out.
        a.renderState(BridgeLiveState(crashEventTimestamp = System.currentTimeMillis(), crashImpactG = 5.2, crashPreSpeedKmh = 48.0))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertNull(sms.lastSentTextMessageParams)

        // Moves the main looper clock on by 21 s so the countdown's delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertFalse(dialog.isShowing)
        val sent = sms.lastSentTextMessageParams
        assertEquals("+15550100", sent.destinationAddress)
        // The impact of 5.2 is expected with one decimal, and the speed of 48.0 is expected as a
        // whole number.
        assertTrue(sent.text, sent.text.contains("impact 5.2g at 48 km/h") && sent.text.contains("Medical: Diabetic"))
        // The service reports an engine crash to the relay itself (reportCrashAhead); the SOS does not again.
        assertTrue(startedActions().none { it.action == ZenmeTorForegroundService.ACTION_REPORT_HAZARD })
    }

    @Test
    fun sosWithoutContactSendsNothing() {
        prefs.edit().remove("sos_contact").apply()
        val a = launch()
        a.click(R.id.quickSosButton)
        // Confirms the SOS dialog; with no saved contact, the countdown that follows should end in
        // a toast instead of a text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertNull(sms.lastSentTextMessageParams)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No SOS contact saved"))
    }

    @Test
    fun warningsShowTheBannerAndReachTheHud() {
        val a = launch()
        val banner = a.findViewById<View>(R.id.globalDangerBanner)
        val detail = a.findViewById<TextView>(R.id.globalDangerDetail)
        val now = System.currentTimeMillis()
        // The banner title is expected to come from the warning type, and the message is expected
        // to be passed on as the HUD's alert detail.
        a.renderState(BridgeLiveState(safetyWarnTimestamp = now, safetyWarnType = "overspeed", safetyWarnMessage = "Overspeed 92 km/h"))
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Overspeed", a.findViewById<TextView>(R.id.globalDangerTitle).text.toString())
        assertEquals("Overspeed 92 km/h", HudNavigationStateBus.state.value.alertDetail)
        a.click(R.id.globalDangerDismissBtn)
        assertEquals(View.GONE, banner.visibility)

        val hazard = JSONObject().put("id", "r1").put("type", "pothole").put("message", "Deep pothole").put("distanceM", 120.0)
        val payload = JSONObject().put("nearbyDriverAlerts", JSONArray().put(hazard))
        a.renderState(BridgeLiveState(latestCell = payload, safetyWarnTimestamp = now))
        // A hazard's distance of 120.0 is expected to be shown rounded as "~120 m" after its
        // message.
        assertEquals("Deep pothole · ~120 m", detail.text.toString())
        // Without a dismiss, the banner is expected to hide by itself within 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(View.GONE, banner.visibility)

        // The same hazard is not shown twice; a wrong-way vehicle outranks it.
        a.renderState(BridgeLiveState(latestCell = JSONObject(payload.toString()), safetyWarnTimestamp = now))
        assertEquals(View.GONE, banner.visibility)
        val wrongWay = JSONObject(payload.toString()).put("peerWrongSideWarning", JSONObject().put("message", "Oncoming vehicle"))
        // Giving the hazard the new id r2 makes it count as new, so only the wrong-way warning
        // decides what the banner shows.
        a.renderState(BridgeLiveState(latestCell = wrongWay.put("nearbyDriverAlerts", JSONArray().put(hazard.put("id", "r2")))))
        assertEquals("Oncoming vehicle", detail.text.toString())
        assertEquals("danger", HudNavigationStateBus.state.value.alertSeverity)
    }

    @Test
    fun reRegisteringAfterNoFixDoesNotWarnAgainForTheSameLastFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The phone has been up a while: overspeed warnings repeat at most every 15 s of uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // 30 m/s is 108 km/h, above the 80 km/h limit set on the engine below, so this one fix
        // should cause an overspeed warning.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.22; longitude = 82.21; accuracy = 5f; speed = 30f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val engine = ZenmeTorEngine(app).apply { setSpeedLimitKmh(80) }
        engine.registerLocationProviders()
        // Registering the providers is expected to check the last known fix right away and queue
        // the warning.
        assertEquals("overspeed", engine.consumePendingSafetyWarning()?.type)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Even after another 16 s, which is past the repeat interval, checking the same last fix
        // again must not queue a second warning.
        engine.ensureLocationUpdatesActive()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(engine.consumePendingSafetyWarning())
    }

    @Test
    fun savingSafetySettingsStoresThemAndReachesTheService() {
        val a = launch()
        a.findViewById<EditText>(R.id.sosContactInput).setText("+15550199")
        a.findViewById<EditText>(R.id.medicalNoteInput).setText("O+")
        // A limit of 200 is expected to be rejected for the whole save: no contact is stored and
        // no service is started.
        a.findViewById<EditText>(R.id.speedLimitInput).setText("200")
        a.click(R.id.saveSosButton)
        assertFalse(prefs.contains("sos_contact"))
        assertTrue(startedActions().isEmpty())

        a.findViewById<EditText>(R.id.speedLimitInput).setText("90")
        a.click(R.id.saveSosButton)
        assertEquals("+15550199", prefs.getString("sos_contact", ""))
        assertEquals("O+", prefs.getString("sos_medical_note", ""))
        assertEquals(90, prefs.getInt("speed_limit_kmh", 0))
        val update = startedActions().single()
        assertEquals(ZenmeTorForegroundService.ACTION_UPDATE_SAFETY, update.action)
        // The default is true, so this assertion passes only if the extra is present and set to
        // false.
        assertFalse(update.getBooleanExtra(ZenmeTorForegroundService.EXTRA_RESET_DRIVER_STATS, true))

        a.click(R.id.crashDetectCheckbox)
        // The checkbox starts enabled, so one click turns crash detection off.
        assertFalse(prefs.getBoolean("crash_detection_enabled", true))
        a.click(R.id.resetTripScoreButton)
        val actions = startedActions()
        // Exactly two service starts follow the save, and the last one carries the reset flag.
        assertEquals(2, actions.size)
        assertTrue(actions.last().getBooleanExtra(ZenmeTorForegroundService.EXTRA_RESET_DRIVER_STATS, false))
    }

    @Test
    fun clearingTripsEmptiesTheList() {
        // The expected line below comes from these values: 12400 m is 12.4 km and 1500 s is 25
        // min.
        val trip = JSONObject().put("ts", 1_700_000_000_000L).put("durationS", 1500).put("distanceM", 12400)
            .put("avgSpeedKmh", 30.0).put("maxSpeedKmh", 71.0).put("score", 88)
        prefs.edit().putString("trip_history_json", JSONArray().put(trip).toString()).apply()
        val a = launch()
        val list = a.findViewById<TextView>(R.id.recentTripsText)
        assertTrue(list.text.toString(), list.text.contains("12.4 km · 25 min · avg 30 km/h · max 71 km/h · score 88"))
        a.click(R.id.clearTripsButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No trips", list.text.toString())
        // Clearing is expected to remove the prefs key entirely, not store an empty list.
        assertFalse(prefs.contains("trip_history_json"))
    }
}
