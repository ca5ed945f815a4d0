package com.zenmetor.bridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenmetor.bridge.NativeMapController.NavStage
import com.zenmetor.bridge.stubs.MapServicesStandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapSearchTest {
    /**
     * Started in setUp on port 443 with the trust store named by the javax.net.ssl.trustStore
     * property, and stopped in tearDown, so each test gets a fresh server and request log.
     */
    private val server = MapServicesStandInServer()
    /**
     * Assigned only by launchMap, so any test that reads c or results() must call launchMap first.
     */
    private lateinit var a: MainActivity
    /**
     * A getter rather than a stored value, so it always reads the controller of the activity that
     * was launched most recently.
     */
    private val c get() = a.nativeMapController
    private val park = NavPlace("Lake Park", "Lake Road", 23.2320, 82.2095)

    @Before
    fun setUp() {
        server.start(443, System.getProperty("javax.net.ssl.trustStore"), "standin")
        // Written to the same prefs file the app reads in the favourites test, before any activity
        // is built, so every launch starts past the auth gate.
        RuntimeEnvironment.getApplication().getSharedPreferences("zenmetor_prefs", 0).edit().putBoolean("auth_gate_skipped", true).apply()
    }

    @After
    fun tearDown() = server.stop()

    private fun launchMap() {
        // setup() drives the activity through create, start and resume before the tab click.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.click(R.id.nav_map)
    }


    /** The result rows' labels (a row is a label and a fill arrow; the empty state is one text). */
    private fun results(): List<TextView> = a.findViewById<ViewGroup>(R.id.navResultsList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).let { r -> (r as? ViewGroup)?.getChildAt(0) ?: r } as TextView }
    }

    /**
     * Searching "fuel" should list three results in the order asserted below. Picking the first
     * one switches to the PLACE stage, and the ETA text arrives later.
     */
    @Test
    fun searchRendersResultsNearestFirstAndAPickOpensThePlaceSheetWithAnEta() {
        launchMap()
        a.click(R.id.navMidSearchBtn)
        a.findViewById<EditText>(R.id.navSearchInput).setText("fuel")
        a.click(R.id.navSearchGoBtn)
        waitFor { results().size == 3 }
        // Only the first line of each label is compared, because a row can carry more lines under
        // the name.
        assertEquals(listOf("Highway Fuel Station", "City Petrol Pump", "Ring Road Fuels"), results().map { it.text.split("\n")[0] })
        results()[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NavStage.PLACE, c.stage)
        assertEquals("Highway Fuel Station", a.findViewById<TextView>(R.id.navPlaceTitle).text.toString())
        // The meta text is filled in only once the ETA request completes, which is why it is
        // awaited and not asserted directly.
        waitFor { a.findViewById<TextView>(R.id.navPlaceMeta).text.endsWith(" min") }
    }

    /**
     * Home is saved at one device position and Work at a second one. Each stored address is the
     * position formatted to five decimals, for example 23.2301 becomes "23.23010".
     */
    @Test
    fun withoutAStreamTheSystemFixesMoveTheMap() {
        simulateDevice(23.2301, 82.2236)
        launchMap()
        a.click(R.id.navSetHomeBtn)
        simulateDevice(23.2401, 82.2236)
        // Idles so that anything posted after the second position has run before Work is set.
        shadowOf(Looper.getMainLooper()).idle()
        a.click(R.id.navSetWorkBtn)
        val prefs = a.getSharedPreferences("zenmetor_prefs", 0)
        assertEquals(listOf("23.23010, 82.22360", "23.24010, 82.22360"),
            listOf("home", "work").map { org.json.JSONObject(prefs.getString("nav_fav_$it", "")!!).getString("address") })
    }

    /**
     * Only the reply whose number equals the controller's current autocompleteRequestSeq should
     * change the results list.
     */
    @Test
    fun autocompleteDropsAReplyOfAnOlderRequest() {
        launchMap()
        a.click(R.id.navMidSearchBtn)
        // The increment makes seq the current number, so seq - 1 is already stale.
        val seq = ++c.autocompleteRequestSeq
        // runBlocking runs each scheduled lookup to completion on the test thread, so the list can
        // be checked right after.
        runBlocking { scheduleAutocomplete(seq - 1, c, emptyList(), "fuel") }
        // The stale reply is expected to leave the empty-state text as the only row.
        assertEquals("Type a place or address", results().single().text.toString())
        runBlocking { scheduleAutocomplete(seq, c, emptyList(), "fuel") }
        assertEquals(3, results().size)
    }

    @Test
    fun previewListsTheAlternatesAndStartEntersTheActiveStage() {
        launchMap()
        c.computeAndPreviewRoute(park, false)
        waitFor { c.stage == NavStage.PREVIEW }
        assertEquals(2, c.activeRoutes.size)
        assertEquals(2, a.findViewById<ViewGroup>(R.id.navAltRoutesList).childCount)
        assertTrue(a.findViewById<TextView>(R.id.navRouteEtaText).text.contains(" min · "))
        a.click(R.id.navStartActiveBtn)
        assertEquals(NavStage.ACTIVE, c.stage)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navActiveBanner).visibility)
        assertEquals("Lake Park", a.findViewById<TextView>(R.id.navActiveDestText).text.toString())
    }

    /**
     * Recomputing for the same place and mode should reuse the cached routes without a new
     * request. Switching to walking should request a foot route and tell the foreground service
     * about it.
     */
    @Test
    fun aModeChangeRecomputesWhileTheSameKeyReusesTheCache() {
        launchMap()
        c.computeAndPreviewRoute(park, false)
        waitFor { c.stage == NavStage.PREVIEW }
        // Counts the logged server requests whose path contains /route/v1/, to show whether a new
        // route was fetched.
        val routeCalls = { server.requests().count { "/route/v1/" in it } }
        val before = routeCalls()
        c.selectedRouteIndex = 1
        c.computeAndPreviewRoute(park, false)
        shadowOf(Looper.getMainLooper()).idle()
        // A cached recompute is still expected to reset the selection from route 1 back to route
        // 0.
        assertEquals(0, c.selectedRouteIndex)
        assertEquals(before, routeCalls())
        a.click(R.id.navModeWalk)
        // Both conditions are awaited: the foot request must reach the server, and the cache key
        // must change to the foot mode.
        waitFor { server.requests().any { "/route/v1/foot/" in it } && c.cachedPlaceKey!!.contains("|foot|") }
        // Drains every service intent started so far, so the assertion can search all of them.
        val started = generateSequence { shadowOf(a.application).nextStartedService }.toList()
        assertTrue(started.any { it.action == ZenmeTorForegroundService.ACTION_SET_NAV_MODE && it.getStringExtra("nav_mode") == "foot" })
    }

    // Recorded answers of each provider, served to NavigationApiClient through its HTTP client.
    private val answers = mutableMapOf<String, String>()
    /**
     * Every intercepted URL is appended in order, so urls.last() is the most recent request.
     */
    private val urls = mutableListOf<HttpUrl>()
    private val api = NavigationApiClient().also { api ->
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.also { urls += it }
            // The lookup key leaves out the query, so one answer serves any query string; a
            // missing key returns a 404 with an empty JSON object.
            val body = answers[url.host + url.encodedPath]
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(if (body == null) 404 else 200)
                .message("").body((body ?: "{}").toResponseBody()).build()
        }.build()
        // Depends on the private field still being named "client"; a rename makes this reflection
        // throw.
        NavigationApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(api, client)
    }
    /**
     * The search origin; each provider's results are expected to be sorted by distance from this
     * point.
     */
    private val here = doubleArrayOf(23.2224, 82.2155)
    /**
     * Leaving key at its default is expected to skip the Google endpoints, as the photon and
     * nominatim cases below show.
     */
    private fun search(q: String, key: String = "") = api.searchPlaces(q, here[0], here[1], key).map { it.shortName to it.category }

    @Test
    fun searchParsersOfEachProvider() {
        // The second place has no displayName, so its short name is expected to come from the
        // address text before the first comma. It lies nearer to here, so it is listed first.
        answers["places.googleapis.com/v1/places:searchText"] = """{"places":[{"displayName":{"text":"Far Cafe"},"location":{"latitude":23.3,"longitude":82.3}},
            {"formattedAddress":"Near Bakery, Market Road","location":{"latitude":23.223,"longitude":82.216}}]}"""
        assertEquals(listOf("Near Bakery" to "Place", "Far Cafe" to "Place"), search("cafe", "key"))
        answers["places.googleapis.com/v1/places:autocomplete"] = """{"suggestions":[{"placePrediction":{"placeId":"p1",
            "structuredFormat":{"mainText":{"text":"Cafe"},"secondaryText":{"text":"Market Road"}},"distanceMeters":-3}}]}"""
        val s = api.autocompletePlaces("ca", here[0], here[1], "key", "tok").single()
        // A negative distanceMeters is expected to come back as a null distance.
        assertEquals(listOf("p1", "Cafe", "Market Road", null), listOf(s.placeId, s.mainText, s.secondaryText, s.distanceM))
        answers["places.googleapis.com/v1/places/p1"] = """{"displayName":{"text":"Cafe"},"location":{"latitude":23.2,"longitude":82.2}}"""
        assertEquals("Cafe", api.fetchGooglePlaceDetails("p1", here[0], here[1], "key", "tok")!!.shortName)
        // The details request is expected to carry the session token as its only query parameter.
        assertEquals("sessionToken=tok", urls.last().encodedQuery)

        // Photon gives coordinates as [lon, lat]. A feature without a name falls back to its
        // street, and the underscore in osm_value is turned into a space.
        answers["photon.komoot.io/api/"] = """{"features":[{"geometry":{"coordinates":[82.3,23.3]},"properties":{"name":"Far"}},
            {"geometry":{"coordinates":[82.216,23.223]},"properties":{"street":"Market Road","city":"Lakeview","osm_value":"fast_food"}}]}"""
        assertEquals(listOf("Market Road" to "fast food", "Far" to "Place"), search("x"))
        // With the photon answer removed it returns a 404, and the same search is expected to be
        // answered by nominatim instead.
        answers.remove("photon.komoot.io/api/")
        answers["nominatim.openstreetmap.org/search"] = """[{"lat":"23.23","lon":"82.22","display_name":"Bus Stand, Market Road","type":"bus_station"}]"""
        assertEquals(listOf("Bus Stand" to "bus station"), search("bus"))
        // An empty name is expected to fall back to the road from the address.
        answers["nominatim.openstreetmap.org/reverse"] = """{"name":"","display_name":"Market Road, Lakeview","address":{"road":"Market Road"}}"""
        assertEquals("Market Road", api.reverseGeocode(here[0], here[1]).shortName)
    }

    @Test
    fun routeParsersOfEachProvider() {
        val poly = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"
        // Two routes come back in the reverse order of the asserted list. The result is sorted by
        // duration: "30s" is expected as 60 and "1534.5s" is rounded to 1535.
        answers["routes.googleapis.com/directions/v2:computeRoutes"] = """{"routes":[{"duration":"1534.5s","polyline":{"encodedPolyline":"$poly"},
            "travelAdvisory":{"speedReadingIntervals":[{"startPolylinePointIndex":1,"speed":"TRAFFIC_JAM"}]},
            "legs":[{"steps":[{"navigationInstruction":{"maneuver":"TURN_SHARP_LEFT"}}]}]},{"duration":"30s","polyline":{"encodedPolyline":"$poly"}}]}"""
        val v2 = api.computeRoutes(38.5, -120.2, 43.252, -126.453, "driving", "key")
        assertEquals(listOf(60, 1535), v2.map { it.durationS })
        assertEquals("↰", NavigationApiClient.arrowForManeuver(v2[1].steps.single().maneuver))
        // The speed interval starts at point 1 with TRAFFIC_JAM, so the points before it are
        // expected as a "normal" segment and the rest as "heavy".
        assertEquals(listOf("normal", "heavy"), v2[1].trafficSegments.map { it.level })

        // With the Routes answer gone (404), the same call is expected to take its route from the
        // Directions endpoint.
        answers.clear()
        answers["maps.googleapis.com/maps/api/directions/json"] = """{"status":"OK","routes":[{"overview_polyline":{"points":"$poly"},
            "legs":[{"duration":{"value":600},"duration_in_traffic":{"value":900},"steps":[{"html_instructions":"Turn <b>sharp left</b>","maneuver":"turn-sharp-left"}]}]}]}"""
        val directions = api.computeRoutes(38.5, -120.2, 43.252, -126.453, "driving", "key").single()
        // duration_in_traffic (900) is expected to win over duration (600), and the HTML tags are
        // stripped from the instruction.
        assertEquals(900, directions.durationS)
        assertEquals("Turn sharp left" to "↰", directions.steps.single().let { it.instruction to NavigationApiClient.arrowForManeuver(it.maneuver) })

        // The along-route stop (destinationPlace) is routed ahead of the trip stops.
        answers["router.project-osrm.org/route/v1/driving/82.2155,23.2224;82.21,23.23;82.22,23.22;82.2095,23.232"] = """{"code":"Ok","routes":[
            {"duration":900,"geometry":{"coordinates":[[82.2155,23.2224],[82.2095,23.232]]}},{"duration":600,"geometry":{"coordinates":[[82.2155,23.2224],
            [82.2095,23.232]]},"legs":[{"steps":[{"maneuver":{"type":"turn","modifier":"sharp left"},"name":"Market Road","distance":1500}]}]}]}"""
        // No key is passed, so the route goes to OSRM. The URL key above fixes the waypoint order
        // as origin, the along stop, the trip stop, then the destination, each written as lon,lat.
        val osrm = api.computeRoutes(here[0], here[1], 23.232, 82.2095, "driving", "", false, false, NavPlace("Along", "", 23.23, 82.21), listOf(NavPlace("Trip", "", 23.22, 82.22)))
        assertEquals(listOf(600, 900), osrm.map { it.durationS })
        // The request is expected to ask for no alternative routes when stops are included.
        assertTrue(urls.last().encodedQuery!!.endsWith("&alternatives=false"))
        // The summary is expected to come from the first step's road name. The instruction is
        // expected to be built from the maneuver type, its modifier and that name.
        assertEquals(listOf("via Market Road", "Turn sharp left onto Market Road", "↰"),
            osrm[0].let { listOf(it.summary, it.steps[0].instruction, NavigationApiClient.arrowForManeuver(it.steps[0].maneuver)) })
    }

    @Test
    fun weatherAndSafetyPointParsers() {
        // Each call replaces the forecast answer with the given weather code, keeping the same
        // temperature and wind.
        val weather = { code: Int ->
            answers["api.open-meteo.com/v1/forecast"] = """{"current":{"temperature_2m":-1.5,"weather_code":$code,"wind_speed_10m":10}}"""
            api.fetchLiveWeather(23.2, 82.2)!!.let { it.label to it.isHazardous }
        }
        assertEquals(listOf("Snow" to true, "Freezing Rain" to true, "Rain" to false, "Rain" to true), listOf(73, 66, 80, 63).map(weather))
        // Each tag is expected to map to a type and label. An element with only a name is expected
        // to become a school zone, and the element without coordinates is expected to be dropped,
        // so four elements give three points.
        answers["overpass-api.de/api/interpreter"] = """{"elements":[{"lat":23.2,"lon":82.2,"tags":{"highway":"speed_camera"}},
            {"lat":23.3,"lon":82.3,"tags":{"railway":"level_crossing"}},{"lat":23.1,"lon":82.1,"tags":{"name":"Model"}},{"tags":{}}]}"""
        assertEquals(listOf("camera" to "Speed Camera Ahead", "railway" to "Railway Crossing Ahead", "school" to "School Zone: Model"),
            api.fetchCorridorSafetyPoints(23.1, 82.1, 23.3, 82.3).map { it.type to it.label })
    }
}
