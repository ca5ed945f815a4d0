package com.zenmetor.bridge

import android.app.AlertDialog
import android.os.Looper
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.car.app.StandInCarHost
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.lifecycle.Lifecycle
import com.zenmetor.bridge.car.HudNavSnapshot
import com.zenmetor.bridge.car.HudNavigationStateBus
import com.zenmetor.bridge.car.ZenmeTorCarAppService
import com.zenmetor.bridge.stubs.BridgeStandInServer
import com.zenmetor.bridge.stubs.MapServicesStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    private val mapServices = MapServicesStandInServer()
    /**
     * A getter, so every use reads the application of the current test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("zenmetor_prefs", 0)

    @Before
    fun setUp() {
        // Started before each test so any request the launched activity makes finds the server
        // running; tearDown stops it again.
        mapServices.start(443, System.getProperty("javax.net.ssl.trustStore"), "standin")
        prefs.edit().putBoolean("auth_gate_skipped", true).apply()
    }

    @After
    fun tearDown() {
        mapServices.stop()
    }


    /**
     * Builds a fresh MainActivity through to resumed; calling it twice gives a second instance,
     * which the tests use as a restart.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun savingTheKeyPostsItToTheBridgeAndTheStatusShowsTheMaskedKeyOnceGoogleIsOn() {
        val bridge = BridgeStandInServer()
        // Port 0 lets the system pick a free port, which start returns.
        val port = bridge.start(0)
        try {
            prefs.edit().putString("bridge_url", "http://127.0.0.1:$port/api/ingest").apply()
            val activity = launch()
            val status = activity.findViewById<TextView>(R.id.googleKeyStatusText)
            activity.findViewById<EditText>(R.id.googleKeyInput).setText("AIzaTestKey0001")
            activity.findViewById<TextView>(R.id.saveGoogleKeyButton).performClick()
            waitFor { bridge.googleApiKey() == "AIzaTestKey0001" }
            // Saving only sends the key to the bridge. The map controller gets no key and the
            // status stays Not synced until Use Google is on.
            assertEquals("", activity.nativeMapController.googleKey())
            assertEquals("Not synced", status.text.toString())

            activity.findViewById<CompoundButton>(R.id.useGoogleCheckbox).performClick()
            waitFor { status.text.startsWith("Google Active") }
            // The mask keeps the first four and last four characters: AIzaTestKey0001 becomes
            // AIza****0001.
            assertEquals("Google Active via Bridge (AIza****0001)", status.text.toString())
            assertEquals("AIzaTestKey0001", activity.nativeMapController.googleKey())

            // A second launch must restore both the key and the checkbox from what was saved.
            val restarted = launch()
            assertEquals("AIzaTestKey0001", restarted.findViewById<EditText>(R.id.googleKeyInput).text.toString())
            assertTrue(restarted.findViewById<CompoundButton>(R.id.useGoogleCheckbox).isChecked)
        } finally {
            bridge.stop()
        }
    }

    @Test
    fun aNewerVersionOpensTheDialogAndSkipKeepsItFromShowingAgain() {
        launch()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("ZenmeTor v1.1 Available", shadowOf(dialog).title.toString())
        // The neutral button is the skip choice; it stores the offered version code, here 2.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, prefs.getInt("update_skipped_code", 0))

        val asked = mapServices.requests().size
        launch()
        waitFor { mapServices.requests().size > asked }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is still the first one, so the skipped version opened no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun carScreenShowsThePublishedRouteAndItsEndButtonEndsTheRoute() {
        launch()
        val host = StandInCarHost(RuntimeEnvironment.getApplication(), ZenmeTorCarAppService())
        host.moveTo(Lifecycle.State.STARTED)
        HudNavigationStateBus.publish(
            HudNavSnapshot(
                isNavigating = true,
                turnInstruction = "Roundabout onto Ring Road",
                turnManeuver = "roundabout right",
                turnDistanceM = 1500.0,
                nextTurnInstruction = "Turn left",
                nextTurnManeuver = "turn left",
                remainingDistanceM = 4200.0,
                remainingDurationS = 600,
            ),
        )
        // Runs the screen update posted after the publish before the template is read.
        shadowOf(Looper.getMainLooper()).idle()
        val routing = (host.template as NavigationTemplate).navigationInfo as RoutingInfo
        assertEquals("Roundabout onto Ring Road", routing.currentStep.cue.toString())
        // The asserts pin the maneuver mapping: roundabout right becomes a counter-clockwise
        // enter-and-exit roundabout, and turn left becomes a normal left turn.
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, routing.currentStep.maneuver.type)
        assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, routing.nextStep.maneuver.type)
        assertNotNull(host.navigationManager.trip)

        // The End action must clear navigation in three places: the bus state, the host's
        // navigation manager and the template's routing info.
        host.clickAction("End")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(HudNavigationStateBus.state.value.isNavigating)
        assertFalse(host.navigationManager.isNavigating)
        assertEquals(null, (host.template as NavigationTemplate).navigationInfo)
        host.moveTo(Lifecycle.State.DESTROYED)
    }
}
