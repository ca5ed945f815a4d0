package com.zenmetor.bridge

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.zenmetor.bridge.NativeMapController.NavStage
import com.zenmetor.bridge.car.HudNavigationStateBus
import com.zenmetor.bridge.stubs.MapServicesStandInServer
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MapNavTest {
    private val server = MapServicesStandInServer()
    private lateinit var a: MainActivity
    /**
     * A getter, so the controller always belongs to the activity of the current test.
     */
    private val c get() = a.nativeMapController

    @Before
    fun setUp() {
        server.start(443, System.getProperty("javax.net.ssl.trustStore"), "standin")
        RuntimeEnvironment.getApplication().getSharedPreferences("zenmetor_prefs", 0).edit().putBoolean("auth_gate_skipped", true).apply()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.click(R.id.nav_map)
    }

    @After
    fun tearDown() = server.stop()

    private fun routeTo(active: Boolean) {
        c.computeAndPreviewRoute(NavPlace("Lake Park", "Lake Road", 23.2320, 82.2095), active)
        // Route computing is asynchronous; the stage changes only once the server's route has
        // arrived.
        waitFor { c.stage == (if (active) NavStage.ACTIVE else NavStage.PREVIEW) }
    }

    @Test
    fun positionUpdatesAdvanceTheStepAndTheRemainingDistanceAndLeavingTheRouteReroutes() {
        routeTo(active = true)
        val route = c.activeRoute!!
        val (start, corner, end) = route.points
        assertTrue(a.text(R.id.navTurnStreet).startsWith("Turn"))
        // f places a point 200 m before the corner on the straight first leg. For a 1000 m leg, f
        // is 0.8, so the point lies four fifths of the way along.
        val f = 1 - 200 / NavigationApiClient.haversineM(start.first, start.second, corner.first, corner.second)
        c.onLocationUpdate(start.first + (corner.first - start.first) * f, start.second + (corner.second - start.second) * f, 40.0, 0.0)
        assertEquals("200 m", a.text(R.id.navTurnDist))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Fires the engine's init callback by hand, then checks the spoken turn text.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("In 200 m, Turn"))

        // The midpoint of the last leg lies past the corner, so the only step left is arrival.
        val mid = (corner.first + end.first) / 2 to (corner.second + end.second) / 2
        c.onLocationUpdate(mid.first, mid.second, 40.0, 0.0)
        assertEquals("Arrive at destination", a.text(R.id.navTurnStreet))
        // The ETA line must show the same remaining distance the projection gives, formatted the
        // same way.
        val left = NavigationApiClient.projectOntoRoute(mid.first, mid.second, route.points).remainingRouteDistanceM
        assertTrue(a.text(R.id.navActiveEtaText).contains(" · ${NavigationApiClient.formatDistance(left)} · "))

        // Leaving the route in the HUD reroutes there.
        a.click(R.id.navHudBtn)
        // The clock is moved on 21 s before the off-route fix at 23.2, 82.2. The new route must
        // then start at that fix while the stage stays HUD.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        c.onLocationUpdate(23.2, 82.2, 40.0, 0.0)
        waitFor { c.activeRoute!!.points.first() == (23.2 to 82.2) }
        assertEquals(NavStage.HUD, c.stage)
    }

    @Test
    fun aChipWhileNavigatingAddsAStopAlongTheRouteThatAnotherDestinationDrops() {
        routeTo(active = true)
        assertTrue(a.findViewById<View>(R.id.navChipFood).isShown)
        a.click(R.id.navChipFood)
        val stops = { ShadowAlertDialog.getLatestAlertDialog()?.let(::shadowOf) }
        waitFor { stops()?.title.toString() == "Pick Stop on Way to Lake Park" }
        stops()!!.clickOnItem(0)
        val via = c.activeWaypoint!!
        // The route request lists coordinates as longitude,latitude: the start, then the picked
        // stop, then the destination.
        waitFor { server.requests().any { "/route/v1/driving/82.2155,23.2224;${via.lon},${via.lat};" in it } && c.stage == NavStage.ACTIVE }

        // Picking a new destination drops the stop and hides the weather pill.
        c.computeAndPreviewRoute(NavPlace("Ring Road ATM", "Ring Road", 23.2345, 82.2298), false)
        waitFor { c.stage == NavStage.PREVIEW }
        assertEquals(null, c.activeWaypoint)
        assertEquals(View.GONE, a.findViewById<View>(R.id.navWeatherPill).visibility)
    }

    @Test
    fun theBusGetsSnapshotsAndACarActionReachesTheController() {
        routeTo(active = false)
        HudNavigationStateBus.state.value.let {
            assertTrue(it.isPreview && !it.isNavigating)
            assertEquals("Lake Park" to c.activeRoute!!.points, it.destinationName to it.routePoints)
        }
        a.click(R.id.navStartActiveBtn)
        // A live state with a position fix feeds the controller the way the stream does; the fix
        // is the route's start.
        a.renderState(BridgeLiveState(latestCell = JSONObject("{\"lat\":23.2224,\"lon\":82.2155,\"speedKmh\":12.5,\"gpsBearing\":90}")))
        HudNavigationStateBus.state.value.let {
            assertTrue(it.isNavigating && it.turnInstruction.startsWith("Turn"))
            assertEquals(listOf(12.5, 90.0), listOf(it.currentSpeedKmh, it.headingDeg))
            // Standing at the start, the remaining distance must match the route length to within
            // 5 m.
            assertEquals(c.activeRoute!!.distanceM.toDouble(), it.remainingDistanceM, 5.0)
        }
        // A car action on the bus must reach the controller and end the route just as the phone's
        // own end button does.
        HudNavigationStateBus.dispatchCarAction("end_route")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NavStage.BROWSE, c.stage)
        assertFalse(HudNavigationStateBus.state.value.isNavigating)
    }

    @Test
    fun anOfflineDownloadReportsProgressThenReadyAndClearingReportsTheCacheCleared() {
        val seen = mutableListOf<String>()
        a.findViewById<TextView>(R.id.offlineCacheStatusText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Records every text the status takes, so the order of updates can be checked
            // afterwards.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { seen += s.toString() }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        a.click(R.id.downloadOfflineButton)
        assertEquals("Offline download starting...", seen.first())
        // Everything between the first and the last message must be a Downloading percentage;
        // those percentages must never go down, and none may reach 100 before the Ready message.
        val percents = seen.drop(1).dropLast(1).map { it.substringAfter("Downloading ").substringBefore("%").toInt() }
        assertTrue(seen.toString(), percents.isNotEmpty() && percents == percents.sorted() && percents.last() < 100)
        assertTrue(seen.last().startsWith("Offline Ready: "))

        a.click(R.id.clearCacheButton)
        assertEquals("Offline Map: Cache cleared", seen.last())
        var regions = -1
        // Lists regions straight from MapLibre; after the clear, the list must be empty.
        OfflineManager.getInstance(a).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) { regions = offlineRegions!!.size }
            override fun onError(error: String) = Unit
        })
        // The list callback is posted to the main looper, so regions stays -1 until the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, regions)
    }
}
