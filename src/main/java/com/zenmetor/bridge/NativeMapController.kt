/*
 * Runs a map screen through six stages: browsing, searching, a place sheet, route preview,
 * turn-by-turn navigation and a heads-up display. Positions arrive through onLocationUpdate,
 * either from system fixes this class requests itself or from the streaming service. Each position
 * refreshes the speed text, the drawn map and, while navigating, route progress, voice cues and
 * safety alerts. setStage is the one place where panels are shown or hidden, the map view is moved
 * between its home slot and the HUD mini map, and the map is redrawn. Search, routing, safety
 * points and weather run in coroutines on the activity's lifecycle scope, and several of them
 * check on return that the place or route they were started for is still current. Favourites and
 * saved places persist as JSON strings in shared preferences.
 */
package com.zenmetor.bridge

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zenmetor.bridge.car.HudNavigationStateBus
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * The Map tab: search, place sheet, route preview, active navigation and the HUD over a MapLibre
 * map. The Java dispatcher classes (Map*Listener, NavPlaceDialog*, NavSuggestionClickListener,
 * MapRunnable, OfflineAreaRunnable) call the companion statics by name.
 */
class NativeMapController(
    val activity: MainActivity,
    val onCue: (String) -> Any?,
    val onOfflineStatusChanged: (String) -> Any?,
    val onImmersiveChanged: (Boolean) -> Any?,
    val onAlert: (String, String, String, String) -> Any?,
    val hooks: List<() -> Any?>,
) {
    /**
     * Only one stage holds at a time. ACTIVE and HUD both count as navigating for route progress,
     * camera tilt and keeping fixes alive, but the active banner and bottom bar show only in
     * ACTIVE.
     */
    enum class NavStage { BROWSE, SEARCH, PLACE, PREVIEW, ACTIVE, HUD }

    /**
     * The initializer comes from an AuthSupplier built with an index. The cast to a typed function
     * is unchecked, and the value is created on first access rather than at construction.
     */
    @Suppress("UNCHECKED_CAST")
    val apiClient: NavigationApiClient by lazy(AuthSupplier(2) as () -> NavigationApiClient)

    /**
     * Used to hop onto the main looper: car actions from HudNavigationStateBus, voice results and
     * the HUD alert banner all go through it before touching views.
     */
    @Suppress("UNCHECKED_CAST")
    private val mainHandler: Handler by lazy(AuthSupplier(3) as () -> Handler)

    /**
     * Set while a reroute coroutine runs. A second off-route update or a car reroute request
     * during that time then returns early instead of starting another route computation.
     */
    @Suppress("UNCHECKED_CAST")
    private val rerouteInFlight: AtomicBoolean by lazy(AuthSupplier(4) as () -> AtomicBoolean)

    /**
     * Holds settings and favourites under keys such as auto_night_enabled, speed_limit_kmh,
     * nav_voice_lang, nav_fav_home, nav_fav_work and nav_saved_places.
     */
    private val prefs = activity.getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
    /**
     * Null when the service is missing; the fix start and stop methods check it before use.
     */
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * A single listener instance, so removeUpdates in stopSystemFixes detaches every provider
     * registered with it in one call.
     */
    private val systemFixListener = LocationListener { onSystemFix(it) }
    /**
     * True only after at least one provider was registered. It stops startSystemFixes from
     * registering a second time when the tab is shown again.
     */
    private var systemFixesOn = false

    // Position from the stream's samples or the system's fixes; the start value is the HUD snapshot's default.
    var currentLat = 23.2224
    var currentLon = 82.2155
    /**
     * Shown truncated to a whole number in the speed views, so 42.9 km/h displays as 42.
     */
    private var currentSpeedKmh = 0.0
    private var headingDeg = 0.0

    /**
     * Shared by autocomplete requests until a suggestion is resolved to details, at which point
     * pickSuggestion replaces it with a fresh random value.
     */
    internal var placesSessionToken: String = UUID.randomUUID().toString()
    /**
     * Goes up with every keystroke in the search box and every full search. The number captured
     * when a request starts therefore stops matching once newer input arrives.
     */
    internal var autocompleteRequestSeq = 0
    private var autocompleteJob: Job? = null
    /**
     * Newest first, at most 8 entries, kept in memory only, so the list is empty after the
     * controller is recreated.
     */
    private val recentSuggestions = mutableListOf<NavSuggestion>()

    /**
     * Changed only through setStage, so every change also refreshes panels, map placement,
     * immersive mode and the drawing.
     */
    var stage = NavStage.BROWSE
        private set
    val isSearchOverlayOpen: Boolean get() = stage == NavStage.SEARCH

    /**
     * One of driving, two_wheeler, cycling or foot, as set by the mode buttons. It is part of
     * routeKey, so changing it invalidates cached routes.
     */
    internal var navMode = "driving"
    internal var avoidTolls = false
    internal var avoidHighways = false
    /**
     * Together with tripStops, these are the extra points on the way to the destination. Both
     * enter routeKey and are drawn as stop markers.
     */
    internal var activeWaypoint: NavPlace? = null
    internal val tripStops = mutableListOf<NavPlace>()
    /**
     * Routes fetched for the place sheet, stored with the routeKey they were fetched under. They
     * are filled only when the trip has no stops.
     */
    internal var cachedPlaceKey: String? = null
    internal var cachedPlaceRoutes: List<NavRoute> = emptyList()
    /**
     * Alternatives returned for the current destination. selectedRouteIndex points into this list,
     * and activeRoute holds the same route; both change together when a row in the route sheet is
     * tapped.
     */
    internal var activeRoutes: List<NavRoute> = emptyList()
    internal var selectedRouteIndex = 0
    internal var activeRoute: NavRoute? = null
    private var selectedPlace: NavPlace? = null
    private var destination: NavPlace? = null
    /**
     * Distance along the route polyline of each step's point, in the order of route.steps. It is
     * built once when navigation starts, so progress updates only project the current position.
     */
    private var stepAlongM: List<Double> = emptyList()
    /**
     * Index of the last step announced, -1 before any. It makes each turn cue play once even
     * though progress runs on every position update.
     */
    private var spokenStepIndex = -1
    private var safetyPoints: List<RoadSafetyPoint> = emptyList()
    /**
     * Points already announced on this route. The set is cleared when navigation starts so that a
     * new route can warn about the same point again.
     */
    private val alertedSafetyPoints = mutableSetOf<RoadSafetyPoint>()
    /**
     * Wall-clock time of the last weather request. A value of 0 makes the next progress update
     * request weather at once.
     */
    private var lastWeatherMs = 0L
    /**
     * Elapsed realtime of the last reroute or route start. Reroutes are spaced at least 20 s after
     * it.
     */
    private var lastRerouteMs = 0L
    /**
     * Latitude, longitude and RSRP in dBm, oldest first. Consecutive pairs become the signal
     * layer's coloured segments.
     */
    private val signalSamples = ArrayDeque<Triple<Double, Double, Int>>()

    /**
     * Null until getMapAsync delivers the map. Drawing, padding and camera methods return early
     * until then, and applyAutoNight does nothing.
     */
    private var map: MapLibreMap? = null
    /**
     * While true, each location update moves the camera. Opening a place sheet or fitting a route
     * turns it off; recenter, locate and navigation start turn it back on.
     */
    private var following = true
    private var voiceEnabled = true
    /**
     * Index into MAP_STYLES, used by style cycling, offline downloads and the day style chosen by
     * applyAutoNight.
     */
    private var styleIndex = 0
    private var signalLayerOn = false
    private var hudMirrored = false
    /**
     * Visible heights of the browse top bar, place sheet, route sheet and active bottom bar, in
     * that order, matching the index each layout listener is bound with.
     */
    private val panelHeights = IntArray(4)
    /**
     * Kept so that tapping a row can dismiss the dialog before the place sheet opens.
     */
    private var savedPlacesDialog: AlertDialog? = null
    /**
     * Set around setText calls made by the code itself, so the text watcher does not start an
     * autocomplete request for text the user did not type.
     */
    private var suppressSearchWatcher = false

    private val mapView: MapView = activity.findViewById(R.id.nativeMapView)
    private val navSearchInput: EditText = activity.findViewById(R.id.navSearchInput)
    private val navResultsList: ViewGroup = activity.findViewById(R.id.navResultsList)
    private val navStepsList: ViewGroup = activity.findViewById(R.id.navStepsList)
    private val navAltRoutesList: ViewGroup = activity.findViewById(R.id.navAltRoutesList)
    internal val navWaypointText: TextView = activity.findViewById(R.id.navWaypointText)
    internal val navWaypointStrip: View = activity.findViewById(R.id.navWaypointStrip)
    /**
     * Captured at construction, before the map view can move to the HUD mini map, so placeMapView
     * can put it back in the same parent and slot.
     */
    private val mapHome = mapView.parent as ViewGroup
    private val mapHomeIndex = mapHome.indexOfChild(mapView)

    /**
     * Listeners are bound and the map view is created before setStage, because setStage shows and
     * hides those views and redraws. The car listener posts to the main handler so the action runs
     * on the UI thread whatever thread publishes it.
     */
    init {
        bindViews()
        mapView.onCreate(null)
        HudNavigationStateBus.carActionListener = { action -> mainHandler.post { onCarAction(action) } }
        setStage(NavStage.BROWSE)
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun text(id: Int): TextView = activity.findViewById(id)

    /** Attaches the dispatchers to the map tab's views. */
    private fun bindViews() {
        // Each id's position in this array is the index its MapButtonClickListener receives.
        // Inserting or reordering ids shifts the index of every later button.
        val buttons = intArrayOf(
            R.id.navHudAlertBanner, R.id.navAvoidHighwaysBtn, R.id.navAvoidTollsBtn, R.id.navCarModeBtn,
            R.id.navChipOffline, R.id.navChipPark, R.id.navDirectionsFab, R.id.navChipSaved, R.id.navChipWork,
            R.id.navClearWaypointBtn, R.id.navOverviewBtn, R.id.navSearchBackBtn, R.id.navExitBtn,
            R.id.navStartActiveBtn, R.id.navHudBtn, R.id.navMyLocationBtn, R.id.navHudExitBtn,
            R.id.navHudMirrorBtn, R.id.navHudRouteBtn,
        )
        buttons.forEachIndexed { k, id -> view(id).setOnClickListener(MapButtonClickListener(this, k)) }
        val controls = intArrayOf(
            R.id.navSearchInput, R.id.navModeBike, R.id.navModeCycle, R.id.navChipHome, R.id.navModeDrive,
            R.id.navModeWalk, R.id.navPlaceCloseBtn, R.id.navMidSearchBtn, R.id.navPlaceSaveFavBtn,
            R.id.navChipFuel, R.id.navPlaceStartBtn, R.id.navReportBtn, R.id.navPlaceDirectionsBtn,
            R.id.navRerouteBtn, R.id.navStyleBtn, R.id.navRouteCloseBtn, R.id.navRouteStopsBtn,
            R.id.navSearchClearBtn, R.id.navRecenterBtn, R.id.navSearchGoBtn, R.id.navSearchVoiceBtn,
            R.id.navSetHomeBtn, R.id.navSetWorkBtn, R.id.navShareLocBtn, R.id.navVoiceToggleBtn,
            R.id.navRfLayerBtn, R.id.navSosBtn, R.id.navStepsBtn, R.id.navHudSosBtn, R.id.navVoiceLangBtn,
        )
        controls.forEachIndexed { k, id -> view(id).setOnClickListener(MapControlClickListener(this, k)) }
        // The pill row reuses control index 7, the position of navMidSearchBtn in the array above,
        // so both views get the same action.
        view(R.id.navSearchPillRow).setOnClickListener(MapControlClickListener(this, 7))
        // One MapStringFunction with index 0 serves all four chips. Each chip's
        // MapActionClickListener gets its position 0 to 3 in the list that follows.
        val categories = MapStringFunction(this, 0)
        intArrayOf(R.id.navChipFood, R.id.navChipAtm, R.id.navChipHospital, R.id.navChipEv).forEachIndexed { k, id ->
            view(id).setOnClickListener(MapActionClickListener(categories, k))
        }
        val textChanged = MapStringFunction(this, 1)
        navSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (!suppressSearchWatcher) textChanged.invoke(s?.toString().orEmpty())
            }
        })
        // Layout changes of these four panels feed panelHeights at the same index, which keeps map
        // padding clear of whichever panels are visible.
        intArrayOf(R.id.navBrowseTop, R.id.navPlaceSheet, R.id.navRouteSheet, R.id.navActiveBottom).forEachIndexed { k, id ->
            view(id).addOnLayoutChangeListener(MapLayoutChangeListener(this, k))
        }
        // Labels are set once here so they match the initial toggle state before any tap.
        updateStopsButtonLabel()
        updateToggleLabels()
    }

    // ---- public API for MainActivity ----

    /** Auto night (setting `auto_night_enabled`): the dark style from 19:00 to 07:00. */
    fun applyAutoNight() {
        // Local hour of the device. With the setting on, 22 gives the night style and 7 gives the
        // style at styleIndex; with the setting off, the day style is always applied.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val night = prefs.getBoolean("auto_night_enabled", false) && (hour >= 19 || hour < 7)
        map?.setStyle(if (night) NIGHT_STYLE else MAP_STYLES[styleIndex])
    }

    fun onMapTabShown() {
        startSystemFixes()
        mapView.onStart()
        mapView.onResume()
        // The map is requested only once. Later tab shows only start and resume the view, which
        // keeps the existing map, listeners and style.
        if (map == null) {
            mapView.getMapAsync { m ->
                map = m
                applyAutoNight()
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(currentLat, currentLon), 14.0))
                // A long press resolves the pressed point in a coroutine. Returning true marks the
                // gesture as handled.
                m.addOnMapLongClickListener { point ->
                    activity.lifecycleScope.launch { resolvePlaceAt(point) }
                    true
                }
                // Padding and drawing need the map, so they run here once it exists. Panel heights
                // recorded before the map was ready take effect now.
                applyMapPadding()
                redrawMap()
                // Hooks are looked up by position, and getOrNull skips a missing entry, so a
                // shorter hook list is tolerated.
                hooks.getOrNull(1)?.invoke()
            }
        }
    }

    fun onMapTabHidden() {
        mapView.onPause()
        mapView.onStop()
        // During ACTIVE or HUD, fixes keep running with the tab hidden so progress, arrival and
        // voice cues continue. exitNavigation stops them later if the tab is still hidden.
        if (stage != NavStage.ACTIVE && stage != NavStage.HUD) stopSystemFixes()
    }

    /** Like a map's own location layer: the system's fixes, the last known one first, on the engine's providers. */
    private fun startSystemFixes() {
        val lm = locationManager ?: return
        // Requires fine location permission. Without it nothing is registered and systemFixesOn
        // stays false, so a later call after the grant can start fixes.
        if (systemFixesOn || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val enabled = lm.getProviders(true)
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in enabled }
        // Among the last known fixes of the enabled providers, the newest by time is applied at
        // once, so the map can centre before the first live update.
        providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { onSystemFix(it) }
        providers.forEach { lm.requestLocationUpdates(it, 1000L, 0f, systemFixListener, Looper.getMainLooper()) }
        // When no listed provider is enabled, nothing is registered and the flag stays false, so
        // the next call tries again.
        systemFixesOn = providers.isNotEmpty()
    }

    private fun stopSystemFixes() {
        locationManager?.removeUpdates(systemFixListener)
        systemFixesOn = false
    }

    /** While the stream runs, its samples move the map instead. */
    private fun onSystemFix(fix: Location) {
        // Returns while the foreground service reports running, so two position sources never
        // alternate. Speed converts m/s to km/h (10 m/s gives 36), and a fix without a bearing
        // keeps the previous heading.
        if (ZenmeTorForegroundService.state.value.isRunning) return
        onLocationUpdate(fix.latitude, fix.longitude, fix.speed * 3.6, if (fix.hasBearing()) fix.bearing.toDouble() else headingDeg)
    }

    fun onLocationUpdate(lat: Double, lon: Double, speedKmh: Double, headingDeg: Double) {
        currentLat = lat
        currentLon = lon
        currentSpeedKmh = speedKmh
        this.headingDeg = headingDeg
        // A signal sample is stored only when the service has an RSRP value. The deque drops its
        // oldest entry once it passes 300.
        serviceRsrp()?.let {
            signalSamples.addLast(Triple(lat, lon, it))
            if (signalSamples.size > 300) signalSamples.removeFirst()
        }
        text(R.id.navSpeedValue).text = speedKmh.toInt().toString()
        text(R.id.navHudSpeed).text = speedKmh.toInt().toString()
        if (stage == NavStage.ACTIVE || stage == NavStage.HUD) updateActiveProgress()
        redrawMap()
        if (following) followCamera()
    }

    /**
     * Posting lets the recognizer result arrive from any thread while the search itself runs on
     * the main thread.
     */
    fun onVoiceResult(text: String) {
        mainHandler.post(OfflineAreaRunnable(text, this))
    }

    /**
     * Clearing the car listener means the bus no longer holds this controller after it is
     * destroyed.
     */
    fun onDestroy() {
        stopSystemFixes()
        autocompleteJob?.cancel()
        HudNavigationStateBus.carActionListener = null
        mapView.onDestroy()
    }

    fun onOfflineStatus(text: String) {
        onOfflineStatusChanged(text)
    }

    /** Downloads the visible map area (or the area around the position before the map is ready). */
    fun downloadOfflineArea() {
        // Before the map is ready, the area is a box 0.1 degrees wide in each direction centred on
        // the position. Tiles are requested for zoom 10 to 16 at the screen density.
        val bounds = map?.projection?.visibleRegion?.latLngBounds
            ?: LatLngBounds.from(currentLat + 0.05, currentLon + 0.05, currentLat - 0.05, currentLon - 0.05)
        val definition = OfflineTilePyramidRegionDefinition(
            MAP_STYLES[styleIndex], bounds, 10.0, 16.0, activity.resources.displayMetrics.density,
        )
        // The region name holds the position to three decimals, for example "Area 12.346, 77.601"
        // for 12.34567, 77.60089.
        val metadata = JSONObject().put("name", "Area ${String.format(Locale.US, "%.3f, %.3f", currentLat, currentLon)}")
            .toString().toByteArray()
        onOfflineStatus("Offline download starting...")
        OfflineManager.getInstance(activity).createOfflineRegion(definition, metadata, OfflineAreaCreateCallback(this))
    }

    fun clearOfflineRegions() {
        OfflineManager.getInstance(activity).listOfflineRegions(ClearOfflineRegionsListCallback(this))
    }

    /** Routes to the saved "home" or "work" place; tells the user when none is saved. */
    fun navigateToFavorite(kind: String) {
        val place = loadFavorite(kind)
        if (place == null) {
            Toast.makeText(activity, "Set your ${kind.replaceFirstChar { it.uppercase() }} place first", Toast.LENGTH_SHORT).show()
            return
        }
        computeAndPreviewRoute(place, false)
    }

    // ---- members the helper files use ----

    /** The Places key saved in settings, used only while "use Google" is on. */
    fun googleKey(): String =
        if (prefs.getBoolean("nav_use_google", false)) prefs.getString("nav_google_key", "")?.trim().orEmpty() else ""

    /**
     * Every stage change goes through here. The browse top bar shows in BROWSE, SEARCH, PLACE and
     * ACTIVE; the right-hand controls show in every stage except SEARCH and HUD; each sheet shows
     * only in its own stage.
     */
    internal fun setStage(next: NavStage) {
        stage = next
        val browse = next == NavStage.BROWSE
        val nav = next == NavStage.ACTIVE
        show(next == NavStage.BROWSE || next == NavStage.SEARCH || next == NavStage.PLACE || nav, R.id.navBrowseTop)
        show(!nav, R.id.navSearchPillRow)
        // While navigating, a category chip searches along the route.
        show(browse || nav, R.id.navQuickChipsScroll)
        show(browse, R.id.navBrowseBottomRight)
        show(next != NavStage.SEARCH && next != NavStage.HUD, R.id.navRightControls)
        show(next == NavStage.SEARCH, R.id.navResultsScroll)
        show(next == NavStage.PLACE, R.id.navPlaceSheet)
        show(next == NavStage.PREVIEW, R.id.navRouteSheet, R.id.navAltRoutesScroll)
        show(nav, R.id.navActiveBanner, R.id.navActiveBottom, R.id.navNextTurnStrip, R.id.navSpeedHud)
        show(next == NavStage.HUD, R.id.navHudOverlay)
        // In HUD the map view moves into the mini map container; in every other stage it returns
        // to its home slot.
        placeMapView(if (next == NavStage.HUD) view(R.id.navHudMiniMap) as ViewGroup else mapHome)
        // The steps list and weather pill are forced hidden when not navigating, but they are not
        // shown on entry. The steps button and refreshWeather turn them on.
        if (!nav) show(false, R.id.navStepsScroll)
        if (!nav && next != NavStage.HUD) show(false, R.id.navWeatherPill)
        // The strip needs a waypoint or stops, and shows only while previewing or in ACTIVE.
        show((next == NavStage.PREVIEW || nav) && (activeWaypoint != null || tripStops.isNotEmpty()), R.id.navWaypointStrip)
        // The screen goes immersive for ACTIVE and HUD only.
        onImmersiveChanged(nav || next == NavStage.HUD)
        if (next != NavStage.SEARCH) hideKeyboard()
        redrawMap()
    }

    /**
     * Rebuilds the whole list on each call. With no items, a single message row shows instead:
     * loading, an empty query or no match. Each row has a label that picks the suggestion (mode 1)
     * and an arrow that copies its text into the box (mode 0).
     */
    internal fun renderSuggestionsList(q: String, items: List<NavSuggestion>, loading: Boolean) {
        navResultsList.removeAllViews()
        if (items.isEmpty()) {
            val empty = TextView(activity)
            empty.text = if (loading) "Searching..." else if (q.isBlank()) "Type a place or address" else "No results for $q"
            empty.setPadding(24, 24, 24, 24)
            navResultsList.addView(empty)
            return
        }
        for (s in items) {
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            val label = TextView(activity)
            // The distance is appended only when the suggestion carries one.
            val distance = s.distanceM?.let { " · " + NavigationApiClient.formatDistance(it) }.orEmpty()
            label.text = (if (s.isRecent) "⟲ " else "") + s.mainText + "\n" + s.secondaryText + distance
            label.setPadding(24, 18, 24, 18)
            label.setOnClickListener(NavSuggestionClickListener(this, s, 1))
            row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val fill = TextView(activity)
            fill.text = "↖"
            fill.setPadding(24, 18, 24, 18)
            fill.setOnClickListener(NavSuggestionClickListener(this, s, 0))
            row.addView(fill)
            navResultsList.addView(row)
        }
    }

    /** Computes routes to [dest] and previews them, or starts at once when [startActive]. */
    fun computeAndPreviewRoute(dest: NavPlace, startActive: Boolean, showAlternatesBeforeStart: Boolean = false) {
        // Stops belong to the way to one destination.
        destination?.let { if (it.lat != dest.lat || it.lon != dest.lon) clearStops() }
        destination = dest
        // The route key is built now, after any stop clearing, so it describes the state the
        // request was issued with.
        activity.lifecycleScope.launch { runComputeAndPreviewRoute(startActive, routeKey(dest), showAlternatesBeforeStart, dest) }
    }

    internal fun showPlaceSheet(place: NavPlace) {
        selectedPlace = place
        text(R.id.navPlaceTitle).text = place.shortName
        text(R.id.navPlaceAddr).text = place.address
        val rating = place.rating?.let { " · ★ " + String.format(Locale.US, "%.1f", it) }.orEmpty()
        val meta = place.category + " · " + NavigationApiClient.formatDistance(
            NavigationApiClient.haversineM(currentLat, currentLon, place.lat, place.lon),
        ) + rating
        text(R.id.navPlaceMeta).text = meta
        setStage(NavStage.PLACE)
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(place.lat, place.lon), 15.0))
        // Following is turned off so the next location update does not pull the camera away from
        // the place.
        following = false
        // For a place at 12.5,77.6, driving, no avoidances, no waypoint and no stops, the key is
        // "12.5,77.6|driving|false|false|-|". It is taken before the request, so a later mode or
        // stop change produces a different key.
        val key = routeKey(place)
        activity.lifecycleScope.launch {
            val routes = withContext(Dispatchers.IO) { placeSheetRoutes(this@NativeMapController, place) }
            // Nothing is shown if no route came back or if the user has since opened another place
            // or closed the sheet.
            if (routes.isEmpty() || selectedPlace != place) return@launch
            // Routes are cached only for a trip without stops.
            if (tripStops.isEmpty()) {
                cachedPlaceKey = key
                cachedPlaceRoutes = routes
            }
            // The travel time of the first route is appended to the distance and rating shown
            // before.
            text(R.id.navPlaceMeta).text = meta + " · " + NavigationApiClient.formatDuration(routes.first().durationS)
        }
    }

    /**
     * The camera fits the selected route, and the HUD bus gets a preview state with isNavigating
     * false.
     */
    internal fun showRoutePreview(dest: NavPlace) {
        destination = dest
        setStage(NavStage.PREVIEW)
        renderRouteSheet()
        fitCameraToRoute()
        publishHud(preview = true)
    }

    internal fun startActiveNavigation(route: NavRoute) {
        activeRoute = route
        val dest = destination
        // Each step point is projected once onto the polyline. For steps at 0, 400 and 900 m along
        // the route, stepAlongM becomes [0, 400, 900].
        stepAlongM = route.steps.map { NavigationApiClient.projectOntoRoute(it.lat, it.lon, route.points).distanceAlongRouteM }
        spokenStepIndex = -1
        // Set to now, so no reroute can fire in the first 20 s even if the route starts off the
        // road.
        lastRerouteMs = SystemClock.elapsedRealtime()
        alertedSafetyPoints.clear()
        following = true
        // Resetting to 0 makes the first progress update fetch weather at once.
        lastWeatherMs = 0L
        text(R.id.navActiveDestText).text = dest?.shortName.orEmpty()
        // A reroute or a new destination started in the HUD stays in the HUD.
        setStage(if (stage == NavStage.HUD) NavStage.HUD else NavStage.ACTIVE)
        renderSteps(route)
        updateActiveProgress()
        followCamera()
        // Safety points for the new route load in the background and are drawn when they arrive.
        fetchCorridorSafety(route)
        hooks.getOrNull(2)?.invoke()
    }

    private fun clearStops() {
        activeWaypoint = null
        tripStops.clear()
        updateStopsButtonLabel()
    }

    internal fun updateStopsButtonLabel() {
        // With stops, the strip text lists them in order, for example "Stops: Cafe → Fuel".
        // Without stops, the strip text is left as it was.
        text(R.id.navRouteStopsBtn).text = if (tripStops.isEmpty()) "+ Stop" else "Stops (${tripStops.size})"
        if (tripStops.isNotEmpty()) navWaypointText.text = "Stops: " + tripStops.joinToString(" → ") { it.shortName }
    }

    // ---- internals ----

    private fun show(visible: Boolean, vararg ids: Int) {
        for (id in ids) view(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(navSearchInput.windowToken, 0)
    }

    /** The cache key covers everything the route request depends on besides the origin. */
    private fun routeKey(dest: NavPlace): String =
        "${dest.lat},${dest.lon}|$navMode|$avoidTolls|$avoidHighways|" +
            (activeWaypoint?.let { "${it.lat},${it.lon}" } ?: "-") + "|" +
            tripStops.joinToString(";") { "${it.lat},${it.lon}" }

    /**
     * The current box text goes through onSearchTextChanged, so reopening search shows matching
     * recents and resumes autocomplete.
     */
    private fun openSearch() {
        setStage(NavStage.SEARCH)
        navSearchInput.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(navSearchInput, 0)
        onSearchTextChanged(navSearchInput.text.toString())
    }

    private fun onSearchTextChanged(q: String) {
        // The new number is taken and the previous job is cancelled before anything else, so only
        // this call's request can still finish as current.
        val seq = ++autocompleteRequestSeq
        autocompleteJob?.cancel()
        // Recents match on their main text, case-insensitively, against the trimmed query. A blank
        // query shows all of them.
        val recents = recentSuggestions.filter { q.isBlank() || it.mainText.contains(q.trim(), ignoreCase = true) }
        // Live autocomplete needs at least two characters after trimming. "a" shows only recents,
        // while "ab" also shows "Searching..." when no recents match.
        val live = q.trim().length >= 2
        if (stage != NavStage.SEARCH) setStage(NavStage.SEARCH)
        renderSuggestionsList(q, recents, live)
        if (!live) return
        autocompleteJob = activity.lifecycleScope.launch { scheduleAutocomplete(seq, this@NativeMapController, recents, q) }
    }

    private fun runSearch(q: String) {
        val query = q.trim()
        if (query.isEmpty()) return
        // Bumping the counter makes any autocomplete response still pending out of date, so it
        // cannot overwrite the full results.
        autocompleteRequestSeq++
        autocompleteJob?.cancel()
        setStage(NavStage.SEARCH)
        hideKeyboard()
        renderSuggestionsList(query, emptyList(), true)
        activity.lifecycleScope.launch {
            val places = withContext(Dispatchers.IO) { searchQueryList(this@NativeMapController, query) }
            // If the user left the search overlay while the request ran, the results are dropped.
            if (!isSearchOverlayOpen) return@launch
            renderSuggestionsList(query, places.map { it.toSuggestion() }, false)
        }
    }

    /**
     * Setting resolvedPlace lets pickSuggestion open the place sheet directly, without a details
     * request.
     */
    private fun NavPlace.toSuggestion() =
        NavSuggestion(mainText = shortName, secondaryText = address, distanceM = distanceM, resolvedPlace = this, source = source)

    private fun categorySearch(category: String) {
        val route = activeRoute
        val dest = destination
        // While navigating with a route and destination, a category searches along the route
        // instead of around the map.
        if ((stage == NavStage.ACTIVE || stage == NavStage.HUD) && route != null && dest != null) {
            activity.lifecycleScope.launch {
                searchAlongActiveRoute(this@NativeMapController, category, dest, currentLat, currentLon, route)
            }
            return
        }
        // The box is filled without triggering autocomplete, and then the full search runs.
        suppressSearchWatcher = true
        navSearchInput.setText(category)
        suppressSearchWatcher = false
        runSearch(category)
    }

    private fun rememberRecent(s: NavSuggestion) {
        // Duplicates match case-insensitively on main text. Picking "cafe" after "Cafe" leaves a
        // single entry, now first; past 8 entries the oldest is dropped.
        recentSuggestions.removeAll { it.mainText.equals(s.mainText, ignoreCase = true) }
        recentSuggestions.add(0, s.copy(isRecent = true))
        while (recentSuggestions.size > 8) recentSuggestions.removeAt(recentSuggestions.lastIndex)
    }

    private fun pickSuggestion(s: NavSuggestion) {
        rememberRecent(s)
        // Three paths follow: a suggestion with a place opens the sheet, one without a place id
        // runs a text search, and one with a place id is resolved through a details request.
        val place = s.resolvedPlace
        if (place != null) {
            showPlaceSheet(place)
            return
        }
        val pid = s.placeId
        if (pid == null) {
            runSearch(s.mainText)
            return
        }
        // The token is captured before the launch because it is replaced as soon as the details
        // request returns.
        val token = placesSessionToken
        activity.lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) { resolveSuggestion(pid, token, s) }
            // A details call ends the autocomplete session, so the next typing starts a new one.
            placesSessionToken = UUID.randomUUID().toString()
            if (resolved != null) showPlaceSheet(resolved)
            else Toast.makeText(activity, "Could not find ${s.mainText}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setNavMode(mode: String) {
        navMode = mode
        // The chosen mode is also sent to the foreground service as a safety action, then labels
        // refresh and any route in view is recomputed.
        activity.sendSafetyAction(Intent(ZenmeTorForegroundService.ACTION_SET_NAV_MODE).putExtra(ZenmeTorForegroundService.EXTRA_NAV_MODE, mode))
        updateToggleLabels()
        recomputeIfPreviewing()
    }

    private fun recomputeIfPreviewing() {
        val dest = destination ?: return
        // A preview is recomputed as a preview, and navigation is recomputed and started at once.
        // In other stages a mode or avoidance change waits for the next route request.
        if (stage == NavStage.PREVIEW) computeAndPreviewRoute(dest, false)
        else if (stage == NavStage.ACTIVE || stage == NavStage.HUD) computeAndPreviewRoute(dest, true)
    }

    private fun updateToggleLabels() {
        text(R.id.navAvoidTollsBtn).text = if (avoidTolls) "Tolls: avoided" else "Avoid tolls"
        text(R.id.navAvoidHighwaysBtn).text = if (avoidHighways) "Highways: avoided" else "Avoid highways"
        text(R.id.navVoiceToggleBtn).text = if (voiceEnabled) "🔊" else "🔇"
        text(R.id.navVoiceLangBtn).text = voiceLanguage()
        view(R.id.navRfLayerBtn).isSelected = signalLayerOn
        val modes = mapOf(
            R.id.navModeDrive to "driving", R.id.navModeBike to "two_wheeler",
            R.id.navModeCycle to "cycling", R.id.navModeWalk to "foot",
        )
        for ((id, mode) in modes) view(id).isSelected = navMode == mode
    }

    private fun renderRouteSheet() {
        val route = activeRoute ?: return
        text(R.id.navRouteEtaText).text = NavigationApiClient.formatDuration(route.durationS) +
            " · " + NavigationApiClient.formatDistance(route.distanceM.toDouble())
        text(R.id.navRouteSummaryText).text = route.summary + " · arrive " + NavigationApiClient.formatArrivalClock(route.durationS)
        // With 2 heavy segments the text reads "Heavy traffic on 2 stretch(es)". A moderate
        // segment matters only when there are no heavy ones.
        val heavy = route.trafficSegments.count { it.level == "heavy" }
        text(R.id.navRouteCostText).text = when {
            heavy > 0 -> "Heavy traffic on $heavy stretch(es)"
            route.trafficSegments.any { it.level == "moderate" } -> "Some slow traffic"
            else -> "Traffic is light"
        }
        navAltRoutesList.removeAllViews()
        activeRoutes.forEachIndexed { i, r ->
            val row = TextView(activity)
            row.text = (if (i == selectedRouteIndex) "● " else "○ ") + r.summary + " · " +
                NavigationApiClient.formatDuration(r.durationS) + " · " + NavigationApiClient.formatDistance(r.distanceM.toDouble())
            row.setPadding(24, 12, 24, 12)
            // Tapping an alternative switches the selection locally and redraws without a new
            // request. The row listener captures i and r.
            row.setOnClickListener {
                selectedRouteIndex = i
                activeRoute = r
                renderRouteSheet()
                redrawMap()
            }
            navAltRoutesList.addView(row)
        }
    }

    private fun renderSteps(route: NavRoute) {
        navStepsList.removeAllViews()
        for (step in route.steps) {
            val row = TextView(activity)
            row.text = NavigationApiClient.arrowForManeuver(step.maneuver) + "  " + step.instruction + " · " +
                NavigationApiClient.formatDistance(step.distanceM.toDouble())
            row.setPadding(24, 10, 24, 10)
            navStepsList.addView(row)
        }
    }

    /** Moves the turn strip, ETA and HUD along the active route; reroutes when off it, ends on arrival. */
    private fun updateActiveProgress() {
        // Each position update is projected onto the route; nothing happens without an active
        // route.
        val route = activeRoute ?: return
        val proj = NavigationApiClient.projectOntoRoute(currentLat, currentLon, route.points)
        // Under 30 m of route left counts as arrival: the arrival cue plays and navigation ends.
        if (proj.remainingRouteDistanceM < 30.0) {
            cue("You have arrived at ${destination?.shortName ?: "your destination"}")
            exitNavigation()
            return
        }
        // Off the route by more than 60 m: reroute, at most every 20 s so a route that starts off
        // the road does not loop.
        if (proj.distanceFromRouteM > 60.0 && SystemClock.elapsedRealtime() - lastRerouteMs > 20_000L) reroute()
        val along = proj.distanceAlongRouteM
        // The next step is the first one more than 5 m ahead. With stepAlongM [0, 400, 900] and
        // 380 m travelled, that is index 1, 20 m away; past 895 m there is none, and the distance
        // shown is what remains of the route.
        val next = stepAlongM.indexOfFirst { it > along + 5.0 }.takeIf { it >= 0 }
        val step = next?.let { route.steps[it] }
        val after = next?.let { route.steps.getOrNull(it + 1) }
        val toTurnM = next?.let { stepAlongM[it] - along } ?: proj.remainingRouteDistanceM
        // Time left scales the route duration by the distance left. A 1200 s route with 3000 of
        // 6000 m left shows 600 s.
        val remainingS = if (proj.totalPolylineDistanceM > 0) {
            (route.durationS * proj.remainingRouteDistanceM / proj.totalPolylineDistanceM).toInt()
        } else {
            route.durationS
        }
        val arrow = NavigationApiClient.arrowForManeuver(step?.maneuver ?: "arrive")
        val instruction = step?.instruction ?: "Arrive at destination"
        text(R.id.navTurnArrow).text = arrow
        text(R.id.navTurnDist).text = NavigationApiClient.formatDistance(toTurnM)
        text(R.id.navTurnStreet).text = instruction
        // Only the text after " onto " is searched. "Turn right onto NH 43 north" shows the shield
        // "NH 43", and an instruction without " onto " hides the shield.
        val shield = HIGHWAY_REF.find(instruction.substringAfter(" onto ", ""))?.value
        text(R.id.navHighwayShield).text = shield.orEmpty()
        show(shield != null, R.id.navHighwayShield)
        text(R.id.navNextTurnArrow).text = after?.let { NavigationApiClient.arrowForManeuver(it.maneuver) }.orEmpty()
        text(R.id.navNextTurnText).text = after?.let { "Then " + it.instruction }.orEmpty()
        val eta = NavigationApiClient.formatDuration(remainingS) + " · " +
            NavigationApiClient.formatDistance(proj.remainingRouteDistanceM) + " · " + NavigationApiClient.formatArrivalClock(remainingS)
        text(R.id.navActiveEtaText).text = eta
        // The speed limit is a single setting, 60 by default, not a value taken from the route.
        val limit = prefs.getInt("speed_limit_kmh", 60)
        text(R.id.navSpeedLimitText).text = limit.toString()
        text(R.id.navHudTurnArrow).text = arrow
        text(R.id.navHudTurnDist).text = NavigationApiClient.formatDistance(toTurnM)
        text(R.id.navHudTurnStreet).text = instruction
        text(R.id.navHudNextTurn).text = after?.instruction.orEmpty()
        text(R.id.navHudLimit).text = limit.toString()
        text(R.id.navHudMeta).text = eta
        val upcoming = if (next == null) emptyList() else route.steps.drop(next).take(3)
        show(upcoming.isNotEmpty(), R.id.navHudDirectionsBox)
        listOf(R.id.navHudStep1, R.id.navHudStep2, R.id.navHudStep3).forEachIndexed { i, id ->
            text(id).text = upcoming.getOrNull(i)?.let { NavigationApiClient.arrowForManeuver(it.maneuver) + " " + it.instruction }.orEmpty()
        }
        // 1500 m travelled on a 6000 m polyline shows 25%.
        val pct = if (proj.totalPolylineDistanceM > 0) (100 * proj.distanceAlongRouteM / proj.totalPolylineDistanceM).toInt() else 0
        text(R.id.navHudRouteProgress).text = "$pct%"
        // A turn is announced once, when it is under 300 m away and was not the last one spoken.
        if (next != null && next != spokenStepIndex && toTurnM < 300.0) {
            spokenStepIndex = next
            cue("In ${NavigationApiClient.formatDistance(toTurnM)}, $instruction")
        }
        checkSafetyPoints()
        refreshWeather()
        publishHud(preview = false, proj = proj, step = step, after = after, toTurnM = toTurnM, remainingS = remainingS)
    }

    /**
     * Every spoken cue goes through here, so the voice toggle silences turns, arrivals and safety
     * alerts alike.
     */
    private fun cue(text: String) {
        if (voiceEnabled) onCue(text)
    }

    private fun reroute() {
        val dest = destination ?: return
        // compareAndSet lets only one reroute run at a time. The flag is released in finally, even
        // when route computation throws or the coroutine is cancelled.
        if (!rerouteInFlight.compareAndSet(false, true)) return
        lastRerouteMs = SystemClock.elapsedRealtime()
        activity.lifecycleScope.launch {
            try {
                // The suffix makes the reroute key differ from the plain route key for the same
                // inputs, and the route starts active.
                runComputeAndPreviewRoute(true, routeKey(dest) + "|reroute", false, dest)
            } finally {
                rerouteInFlight.set(false)
            }
        }
    }

    private fun exitNavigation() {
        activeRoute = null
        activeRoutes = emptyList()
        safetyPoints = emptyList()
        clearStops()
        // The bus keeps its other fields but is told that neither navigation nor preview is
        // running and that there is no route line.
        HudNavigationStateBus.publish(HudNavigationStateBus.state.value.copy(isNavigating = false, isPreview = false, routePoints = emptyList()))
        setStage(if (selectedPlace != null) NavStage.PLACE else NavStage.BROWSE)
        // Fixes kept alive for navigation while the map tab was hidden are stopped here.
        if (view(R.id.tabMap).visibility != View.VISIBLE) stopSystemFixes()
        hooks.getOrNull(3)?.invoke()
    }

    private fun fetchCorridorSafety(route: NavRoute) {
        if (route.points.isEmpty()) return
        // The request covers the bounding box of all route points, so a diagonal route also covers
        // land beside it.
        val minLa = route.points.minOf { it.first }
        val maxLa = route.points.maxOf { it.first }
        val minLo = route.points.minOf { it.second }
        val maxLo = route.points.maxOf { it.second }
        activity.lifecycleScope.launch {
            val points = withContext(Dispatchers.IO) {
                corridorSafetyPointsFetch(this@NativeMapController, minLa, minLo, maxLa, maxLo, currentLat, currentLon)
            }
            // The points are applied only if the same route object is still active. After a
            // reroute, the older request's result is dropped.
            if (activeRoute === route) {
                safetyPoints = points
                redrawMap()
            }
        }
    }

    private fun checkSafetyPoints() {
        for (p in safetyPoints) {
            // Each point alerts once per route, when it comes within 300 m. In HUD the banner is
            // filled here and shown through a posted runnable.
            if (p in alertedSafetyPoints) continue
            val d = NavigationApiClient.haversineM(currentLat, currentLon, p.lat, p.lon)
            if (d > 300.0) continue
            alertedSafetyPoints.add(p)
            val detail = "In " + NavigationApiClient.formatDistance(d)
            onAlert("warning", p.label, detail, p.type)
            cue(p.label)
            if (stage == NavStage.HUD) {
                text(R.id.navHudAlertTitle).text = p.label
                text(R.id.navHudAlertDetail).text = detail
                mainHandler.post(MapRunnable(this, 0))
            }
        }
    }

    /** Live weather at the position, refreshed every 10 minutes while navigating. */
    private fun refreshWeather() {
        val now = System.currentTimeMillis()
        // Requests are at least 10 minutes apart by wall clock. The pill only becomes visible if
        // the stage is still navigating when the result arrives.
        if (now - lastWeatherMs < 10 * 60_000L) return
        lastWeatherMs = now
        activity.lifecycleScope.launch {
            val w = fetchLiveWeatherAt(currentLat, currentLon) ?: return@launch
            val pill = text(R.id.navWeatherPill)
            pill.text = "${w.icon} ${w.tempC.toInt()}°C ${w.label}"
            if (stage == NavStage.ACTIVE || stage == NavStage.HUD) pill.visibility = View.VISIBLE
            if (w.isHazardous) onAlert("warning", "Weather: ${w.label}", "Wind ${w.windKmh.toInt()} km/h", "weather")
        }
    }

    private fun publishHud(
        preview: Boolean,
        proj: RouteProjection? = null,
        step: NavStep? = null,
        after: NavStep? = null,
        toTurnM: Double = 0.0,
        remainingS: Int? = null,
    ) {
        // Nothing is published without a route. In preview, the turn falls back to the first step,
        // remaining values come from the whole route, and turn coordinates are NaN.
        val route = activeRoute ?: return
        val dest = destination
        HudNavigationStateBus.publish(
            HudNavigationStateBus.state.value.copy(
                isNavigating = !preview,
                isPreview = preview,
                destinationName = dest?.shortName.orEmpty(),
                destinationAddress = dest?.address.orEmpty(),
                currentLat = currentLat,
                currentLon = currentLon,
                headingDeg = headingDeg,
                currentSpeedKmh = currentSpeedKmh,
                speedLimitKmh = prefs.getInt("speed_limit_kmh", 60),
                turnInstruction = step?.instruction ?: route.steps.firstOrNull()?.instruction.orEmpty(),
                turnManeuver = step?.maneuver ?: "straight",
                turnDistanceM = toTurnM,
                nextTurnInstruction = after?.instruction.orEmpty(),
                nextTurnManeuver = after?.maneuver.orEmpty(),
                remainingDistanceM = proj?.remainingRouteDistanceM ?: route.distanceM.toDouble(),
                remainingDurationS = remainingS ?: route.durationS,
                routePoints = route.points,
                nearestSegIdx = proj?.nearestSegmentIndex ?: 0,
                nextTurnLat = step?.lat ?: Double.NaN,
                nextTurnLon = step?.lon ?: Double.NaN,
                destLat = dest?.lat ?: Double.NaN,
                destLon = dest?.lon ?: Double.NaN,
                rsrpDbm = serviceRsrp(),
                networkLabel = ZenmeTorForegroundService.state.value.latestCell?.let {
                    (it.optString("operator") + " " + it.optString("technology")).trim()
                }.orEmpty(),
            ),
        )
    }

    private fun onCarAction(action: String) {
        // Unknown action strings are ignored.
        when (action) {
            "reroute" -> reroute()
            "end_route" -> exitNavigation()
            "nav_home" -> navigateToFavorite("home")
            "nav_work" -> navigateToFavorite("work")
        }
    }

    private fun followCamera() {
        val m = map ?: return
        // Navigating uses zoom 17, 45 degrees of tilt and the heading as bearing; otherwise the
        // camera faces north at zoom 15 with no tilt.
        val active = stage == NavStage.ACTIVE || stage == NavStage.HUD
        val position = CameraPosition.Builder()
            .target(LatLng(currentLat, currentLon))
            .zoom(if (active) 17.0 else 15.0)
            .bearing(if (active) headingDeg else 0.0)
            .tilt(if (active) 45.0 else 0.0)
            .build()
        m.animateCamera(CameraUpdateFactory.newCameraPosition(position))
    }

    private fun fitCameraToRoute() {
        val m = map ?: return
        val route = activeRoute ?: return
        // A route needs at least two points to form bounds. The fit leaves 80 pixels on each side
        // and stops following.
        if (route.points.size < 2) return
        following = false
        val bounds = LatLngBounds.Builder().includes(route.points.map { LatLng(it.first, it.second) }).build()
        m.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
    }

    /** Draws the position, the chosen place or destination, stops, routes and safety points. */
    private fun redrawMap() {
        val m = map ?: return
        // Everything is cleared and drawn again on each call, including each location update, so
        // markers and lines never pile up.
        m.clear()
        m.addMarker(MarkerOptions().position(LatLng(currentLat, currentLon)).title("You"))
        // In PLACE the marker is the selected place; in PREVIEW, ACTIVE and HUD it is the
        // destination. BROWSE and SEARCH draw no target.
        val target = if (stage == NavStage.PLACE) selectedPlace else destination
        if (target != null && stage != NavStage.BROWSE && stage != NavStage.SEARCH) {
            m.addMarker(MarkerOptions().position(LatLng(target.lat, target.lon)).title(target.shortName))
        }
        (tripStops + listOfNotNull(activeWaypoint)).forEach {
            m.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon)).title(it.shortName).snippet("Stop"))
        }
        if (stage == NavStage.PREVIEW) {
            // Alternatives are drawn first in gray and the selected route last, so it sits on top.
            activeRoutes.forEachIndexed { i, r ->
                if (i != selectedRouteIndex) m.addPolyline(routeLine(r.points, Color.GRAY))
            }
            activeRoute?.let { m.addPolyline(routeLine(it.points, Color.rgb(0x1E, 0x88, 0xE5))) }
        } else if (stage == NavStage.ACTIVE || stage == NavStage.HUD) {
            val route = activeRoute
            // A route without traffic segments is drawn as one segment at normal level.
            route?.trafficSegments?.ifEmpty { listOf(TrafficSegment(route.points, "normal")) }?.forEach { seg ->
                val color = when (seg.level) {
                    "heavy" -> Color.rgb(0xD3, 0x2F, 0x2F)
                    "moderate" -> Color.rgb(0xF9, 0xA8, 0x25)
                    else -> Color.rgb(0x1E, 0x88, 0xE5)
                }
                m.addPolyline(routeLine(seg.points, color))
            }
            safetyPoints.forEach { m.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon)).title(it.label).snippet(it.type)) }
        }
        if (signalLayerOn) {
            // Each pair of consecutive samples becomes a segment coloured by the later sample's
            // RSRP: at least -95 dBm, at least -110 dBm, or below. For example, -100 gets the
            // middle colour.
            signalSamples.zipWithNext { a, b ->
                val color = when {
                    b.third >= -95 -> Color.rgb(0x34, 0xD3, 0x99)
                    b.third >= -110 -> Color.rgb(0xFB, 0xBF, 0x24)
                    else -> Color.rgb(0xF4, 0x3F, 0x5E)
                }
                m.addPolyline(routeLine(listOf(a.first to a.second, b.first to b.second), color))
            }
        }
    }

    /** RSRP of the serving cell in the streaming service's latest sample, when it has one. */
    private fun serviceRsrp(): Int? =
        ZenmeTorForegroundService.state.value.latestCell?.takeIf { it.has("rsrp") && !it.isNull("rsrp") }?.optInt("rsrp")

    /**
     * Falls back to the first language when nothing is stored.
     */
    internal fun voiceLanguage(): String = prefs.getString("nav_voice_lang", VOICE_LANGUAGES[0]) ?: VOICE_LANGUAGES[0]

    /** Shows the map in the HUD's mini map while the HUD is up, else in its place on the map tab. */
    private fun placeMapView(target: ViewGroup) {
        // The view is detached from its current parent first, since a view can have only one
        // parent. Returning home reinserts it at its original index.
        if (mapView.parent === target) return
        (mapView.parent as ViewGroup).removeView(mapView)
        if (target === mapHome) target.addView(mapView, mapHomeIndex) else target.addView(mapView)
    }

    private fun routeLine(points: List<Pair<Double, Double>>, color: Int) =
        PolylineOptions().addAll(points.map { LatLng(it.first, it.second) }).color(color).width(6f)

    /**
     * The top padding is the browse bar's height and the bottom is the tallest of the three lower
     * panels. With 120, 0, 400 and 0, the padding is 120 at the top and 400 at the bottom.
     */
    private fun applyMapPadding() {
        map?.setPadding(0, panelHeights[0], 0, maxOf(panelHeights[1], panelHeights[2], panelHeights[3]))
    }

    private fun onPanelLayout(index: Int, v: View) {
        // A hidden panel counts as 0. An unchanged height returns early so layout passes do not
        // reset padding repeatedly.
        val h = if (v.visibility == View.VISIBLE) v.height else 0
        if (panelHeights[index] == h) return
        panelHeights[index] = h
        applyMapPadding()
    }

    // Favourites: "home", "work" and a list of saved places, as JSON in the app's preferences.

    private fun placeJson(p: NavPlace) = JSONObject().put("name", p.shortName).put("address", p.address)
        .put("lat", p.lat).put("lon", p.lon).put("category", p.category)

    /**
     * Missing lat or lon come back from optDouble as NaN. A missing category becomes "Saved".
     */
    private fun placeFrom(o: JSONObject) = NavPlace(
        o.optString("name"), o.optString("address"), o.optDouble("lat"), o.optDouble("lon"), o.optString("category", "Saved"),
    )

    /**
     * A stored value that fails to parse is treated as no favourite.
     */
    private fun loadFavorite(kind: String): NavPlace? =
        prefs.getString("nav_fav_$kind", null)?.let { runCatching { placeFrom(JSONObject(it)) }.getOrNull() }

    private fun saveFavorite(kind: String, place: NavPlace) {
        prefs.edit().putString("nav_fav_$kind", placeJson(place).toString()).apply()
        Toast.makeText(activity, "Saved as ${kind.replaceFirstChar { it.uppercase() }}", Toast.LENGTH_SHORT).show()
    }

    private fun loadSavedPlaces(): List<NavPlace> {
        // A malformed array gives an empty list, and entries that are not objects are skipped.
        val arr = runCatching { JSONArray(prefs.getString("nav_saved_places", "[]")) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::placeFrom) }
    }

    private fun savePlace(name: String, place: NavPlace) {
        // The whole list is rewritten with the new place appended. The same place saved twice
        // appears twice.
        val arr = JSONArray()
        loadSavedPlaces().forEach { arr.put(placeJson(it)) }
        arr.put(placeJson(place.copy(shortName = name)))
        prefs.edit().putString("nav_saved_places", arr.toString()).apply()
        Toast.makeText(activity, "Saved $name", Toast.LENGTH_SHORT).show()
    }

    private fun showSavedPlaces() {
        // Home and work come first, relabelled as categories Home and Work, followed by saved
        // places in the order they were saved.
        val places = listOfNotNull(loadFavorite("home")?.copy(category = "Home"), loadFavorite("work")?.copy(category = "Work")) +
            loadSavedPlaces()
        if (places.isEmpty()) {
            Toast.makeText(activity, "No saved places yet", Toast.LENGTH_SHORT).show()
            return
        }
        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        for (p in places) {
            val row = TextView(activity)
            row.text = p.shortName + "\n" + p.address
            row.setPadding(32, 20, 32, 20)
            row.setOnClickListener(SharedClickDispatcher(1, this, p))
            list.addView(row)
        }
        savedPlacesDialog = AlertDialog.Builder(activity).setTitle("Saved Places").setView(list)
            .setNegativeButton("Close", null).show()
    }

    /**
     * The address shows the coordinates to five decimals, and the source is marked gps.
     */
    private fun currentPlace(label: String) = NavPlace(
        label, String.format(Locale.US, "%.5f, %.5f", currentLat, currentLon), currentLat, currentLon, label, source = "gps",
    )

    private fun inputField(hint: String): EditText {
        val input = EditText(activity)
        input.hint = hint
        input.setSingleLine()
        return input
    }

    companion object {
        /** Map styles the style button cycles through. */
        private val MAP_STYLES = listOf(
            "https://tiles.openfreemap.org/styles/liberty",
            "https://tiles.openfreemap.org/styles/bright",
            "https://tiles.openfreemap.org/styles/positron",
        )
        /**
         * Only applyAutoNight applies this style. Cycling styles moves among the day styles and
         * replaces the night style.
         */
        private const val NIGHT_STYLE = "https://tiles.openfreemap.org/styles/dark"

        /** Languages the voice language button cycles through (BCP 47 tags for TextToSpeech). */
        private val VOICE_LANGUAGES = listOf("en-US", "en-GB", "en-IN")

        /** A road number such as "NH 43", "SH-5", "Highway 43", "I-95" or "A1" in a street name. */
        private val HIGHWAY_REF = Regex("\\b(?:NH|SH|AH|Highway|Hwy|I|US|A|M|E)[ -]?\\d+[A-Z]?\\b", RegexOption.IGNORE_CASE)

        // AuthSupplier 2–4: the three lazy values of the controller.
        @JvmStatic fun createApiClient(): Any = NavigationApiClient()

        @JvmStatic fun createMainHandler(): Any = Handler(android.os.Looper.getMainLooper())

        @JvmStatic fun createRerouteFlag(): Any = AtomicBoolean(false)

        // MapButtonClickListener 0–18
        @JvmStatic fun onAlertTap(c: NativeMapController, v: View) {
            // Hides the banner that showHudAlertBanner made visible. The next safety alert in HUD
            // shows it again.
            c.view(R.id.navHudAlertBanner).visibility = View.GONE
        }

        @JvmStatic fun onAvoidHighwaysTap(c: NativeMapController, v: View) {
            // Toggling refreshes labels and recomputes a route in view with the new avoidance.
            c.avoidHighways = !c.avoidHighways
            c.updateToggleLabels()
            c.recomputeIfPreviewing()
        }

        @JvmStatic fun onAvoidTollsTap(c: NativeMapController, v: View) {
            c.avoidTolls = !c.avoidTolls
            c.updateToggleLabels()
            c.recomputeIfPreviewing()
        }

        @JvmStatic fun onCarModeTap(c: NativeMapController, v: View) {
            // Route options belong to driving, so the mode switches to driving first. The two item
            // labels reflect the current state of the toggles.
            if (c.navMode != "driving") c.setNavMode("driving")
            val items = arrayOf(
                if (c.avoidTolls) "Allow tolls" else "Avoid tolls",
                if (c.avoidHighways) "Allow highways" else "Avoid highways",
            )
            AlertDialog.Builder(c.activity).setTitle("Route Options").setItems(items, MapDialogClickListener(c, 0))
                .setNegativeButton("Cancel", null).show()
        }

        @JvmStatic fun onOfflineChipTap(c: NativeMapController, v: View) {
            AlertDialog.Builder(c.activity).setTitle("Offline Map")
                .setMessage("Download the visible map area for offline use?")
                .setPositiveButton("Download", MapDialogClickListener(c, 1))
                .setNegativeButton("Cancel", null).show()
        }

        @JvmStatic fun onParkingChipTap(c: NativeMapController, v: View) {
            // Without a destination and active route, this falls back to a plain parking search;
            // otherwise a dialog offers parking near the destination.
            val dest = c.destination
            if (dest == null || c.activeRoute == null) {
                c.categorySearch("parking")
                return
            }
            AlertDialog.Builder(c.activity).setTitle("Parking")
                .setMessage("Find parking near ${dest.shortName}?")
                .setPositiveButton("Find", NavPlaceDialogAction(c, dest, 1))
                .setNegativeButton("Cancel", null).show()
        }

        @JvmStatic fun onDirectionsTap(c: NativeMapController, v: View) {
            val place = c.selectedPlace
            // With a place selected, its route is previewed; otherwise search opens.
            if (place != null) c.computeAndPreviewRoute(place, false) else c.openSearch()
        }

        @JvmStatic fun onSavedPlacesTap(c: NativeMapController, v: View) {
            c.showSavedPlaces()
        }

        @JvmStatic fun navigateWork(c: NativeMapController, v: View) {
            c.navigateToFavorite("work")
        }

        @JvmStatic fun onClearWaypointTap(c: NativeMapController, v: View) {
            // The strip is hidden here directly, because setStage is not called on this path.
            c.activeWaypoint = null
            c.tripStops.clear()
            c.navWaypointStrip.visibility = View.GONE
            c.updateStopsButtonLabel()
            c.recomputeIfPreviewing()
        }

        @JvmStatic fun onOverviewClick(c: NativeMapController, v: View) {
            c.fitCameraToRoute()
        }

        @JvmStatic fun onNavBackTap(c: NativeMapController, v: View) {
            // Going back returns to the selected place's sheet if there is one.
            c.setStage(if (c.selectedPlace != null) NavStage.PLACE else NavStage.BROWSE)
        }

        @JvmStatic fun onExitNavigationTap(c: NativeMapController, v: View) {
            c.exitNavigation()
        }

        @JvmStatic fun onRouteStartTap(c: NativeMapController, v: View) {
            // Starts the route currently selected in the preview.
            c.activeRoute?.let { c.startActiveNavigation(it) }
        }

        @JvmStatic fun onOpenHudTap(c: NativeMapController, v: View) {
            if (c.activeRoute != null) {
                c.setStage(NavStage.HUD)
                // The HUD fields are filled at once instead of waiting for the next position.
                c.updateActiveProgress()
            }
        }

        @JvmStatic fun onLocateTap(c: NativeMapController, v: View) {
            val lm = c.activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // With location turned off system-wide, the user is offered the settings screen and
            // nothing else happens.
            if (lm != null && !lm.isLocationEnabled) {
                AlertDialog.Builder(c.activity).setTitle("Location is off")
                    .setMessage("Turn on location to show where you are.")
                    .setPositiveButton("Settings", MapDialogClickListener(c, 2))
                    .setNegativeButton("Cancel", null).show()
                return
            }
            c.startSystemFixes()
            if (ZenmeTorForegroundService.state.value.isRunning) {
                // When the streaming service runs it supplies positions, so it is asked to make
                // sure its own location is active.
                c.activity.sendSafetyAction(Intent(ZenmeTorForegroundService.ACTION_ENSURE_LOCATION))
            }
            c.following = true
            c.followCamera()
        }

        @JvmStatic fun onHudExitTap(c: NativeMapController, v: View) {
            // Leaving the HUD returns to ACTIVE only while a route exists.
            c.setStage(if (c.activeRoute != null) NavStage.ACTIVE else NavStage.BROWSE)
        }

        @JvmStatic fun onHudMirrorTap(c: NativeMapController, v: View) {
            c.hudMirrored = !c.hudMirrored
            // A scale of -1 flips the container horizontally; a second tap restores it.
            c.view(R.id.navHudMirrorContainer).scaleX = if (c.hudMirrored) -1f else 1f
        }

        @JvmStatic fun onHudRouteTap(c: NativeMapController, v: View) {
            val input = c.inputField("Search a destination")
            AlertDialog.Builder(c.activity).setTitle("Navigate To").setView(input)
                .setPositiveButton("Search", DialogClickAction(input, c, 2))
                .setNegativeButton("Cancel", null).show()
        }

        // MapControlClickListener 0–29
        @JvmStatic fun onSearchInputTap(c: NativeMapController, v: View) {
            // A tap while search is already open does not restart it.
            if (!c.isSearchOverlayOpen) c.openSearch()
        }

        @JvmStatic fun onBikeModeTap(c: NativeMapController, v: View) = c.setNavMode("two_wheeler")

        @JvmStatic fun onCycleModeTap(c: NativeMapController, v: View) = c.setNavMode("cycling")

        @JvmStatic fun navigateHome(c: NativeMapController, v: View) = c.navigateToFavorite("home")

        @JvmStatic fun onDriveModeTap(c: NativeMapController, v: View) = c.setNavMode("driving")

        @JvmStatic fun onWalkModeTap(c: NativeMapController, v: View) = c.setNavMode("foot")

        @JvmStatic fun onPlaceCloseTap(c: NativeMapController, v: View) {
            // Closing the place also drops its stops before returning to browse.
            c.selectedPlace = null
            c.clearStops()
            c.setStage(NavStage.BROWSE)
        }

        @JvmStatic fun onSearchTap(c: NativeMapController, v: View) = c.openSearch()

        @JvmStatic fun onSaveFavoriteTap(c: NativeMapController, v: View) {
            // The dialog opens with the place's name filled in; the name typed decides whether it
            // becomes home, work or a saved place.
            val place = c.selectedPlace ?: return
            val input = c.inputField("Name (Home, Work or any name)")
            input.setText(place.shortName)
            AlertDialog.Builder(c.activity).setTitle("Save Place").setView(input)
                .setPositiveButton("Save", NavPlaceDialogListener(input, place, c))
                .setNegativeButton("Cancel", null).show()
        }

        @JvmStatic fun searchPetrolStations(c: NativeMapController, v: View) = c.categorySearch("petrol station")

        @JvmStatic fun onPlaceStartTap(c: NativeMapController, v: View) {
            val place = c.selectedPlace ?: return
            // The route is started active, with alternates shown before the start.
            c.computeAndPreviewRoute(place, true, showAlternatesBeforeStart = true)
        }

        @JvmStatic fun onReportTap(c: NativeMapController, v: View) {
            // Runs hook 9 if the list has that many entries.
            c.hooks.getOrNull(9)?.invoke()
        }

        @JvmStatic fun onPreviewTap(c: NativeMapController, v: View) {
            val place = c.selectedPlace ?: return
            c.computeAndPreviewRoute(place, false)
        }

        @JvmStatic fun onRerouteTap(c: NativeMapController, v: View) = c.reroute()

        @JvmStatic fun cycleStyleClick(c: NativeMapController, v: View) {
            // Wraps around: from index 2 of three styles the next is (2 + 1) % 3 = 0.
            c.styleIndex = (c.styleIndex + 1) % MAP_STYLES.size
            c.map?.setStyle(MAP_STYLES[c.styleIndex])
        }

        @JvmStatic fun onRouteCloseTap(c: NativeMapController, v: View) {
            // Closing the route sheet drops the stops, then returns to the place or to browse.
            c.clearStops()
            c.setStage(if (c.selectedPlace != null) NavStage.PLACE else NavStage.BROWSE)
        }

        @JvmStatic fun onRouteStopsTap(c: NativeMapController, v: View) {
            // The stops dialog needs a destination; item 0 adds a stop and item 1 clears the
            // stops.
            val dest = c.destination ?: return
            AlertDialog.Builder(c.activity).setTitle("Stops")
                .setItems(arrayOf("Add a stop", "Clear stops"), NavPlaceDialogAction(c, dest, 0))
                .setNegativeButton("Cancel", null).show()
        }

        @JvmStatic fun onSearchClearTap(c: NativeMapController, v: View) {
            // The watcher is not suppressed here, so clearing the box shows all recents.
            c.navSearchInput.setText("")
        }

        @JvmStatic fun onRecenterTap(c: NativeMapController, v: View) {
            c.following = true
            c.followCamera()
        }

        @JvmStatic fun onSearchGoTap(c: NativeMapController, v: View) = c.runSearch(c.navSearchInput.text.toString())

        @JvmStatic fun onVoiceSearchTap(c: NativeMapController, v: View) {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a place")
            try {
                // Without a speech recognizer activity, launch throws, and a toast replaces the
                // prompt.
                c.activity.voiceSearchLauncher.launch(intent)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(c.activity, "Voice search is not available", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic fun onSetHomeTap(c: NativeMapController, v: View) =
            c.saveFavorite("home", c.selectedPlace ?: c.currentPlace("Home"))

        @JvmStatic fun onSetWorkTap(c: NativeMapController, v: View) =
            c.saveFavorite("work", c.selectedPlace ?: c.currentPlace("Work"))

        @JvmStatic fun onShareLocationTap(c: NativeMapController, v: View) {
            // The coordinates go into a map link at six decimals and are shared through the system
            // chooser.
            val link = String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=16/%.6f/%.6f",
                c.currentLat, c.currentLon, c.currentLat, c.currentLon)
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "My location: $link")
            c.activity.startActivity(Intent.createChooser(send, "Share location"))
        }

        @JvmStatic fun onVoiceToggleTap(c: NativeMapController, v: View) {
            c.voiceEnabled = !c.voiceEnabled
            c.updateToggleLabels()
        }

        @JvmStatic fun onSignalLayerTap(c: NativeMapController, v: View) {
            c.signalLayerOn = !c.signalLayerOn
            c.updateToggleLabels()
            c.redrawMap()
            // The toast reports how many samples the layer has, up to 300.
            val state = if (c.signalLayerOn) "on (${c.signalSamples.size} samples)" else "off"
            Toast.makeText(c.activity, "Signal layer $state", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic fun onSosTap(c: NativeMapController, v: View) {
            MainActivity.onQuickSosClick(c.activity, v)
        }

        @JvmStatic fun onStepsTap(c: NativeMapController, v: View) {
            val steps = c.view(R.id.navStepsScroll)
            // Toggles the steps list. setStage hides it again whenever navigation ends.
            steps.visibility = if (steps.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        @JvmStatic fun onHudSosClick(c: NativeMapController, v: View) {
            MainActivity.onQuickSosClick(c.activity, v)
        }

        @JvmStatic fun onVoiceLanguageTap(c: NativeMapController, v: View) {
            // An unknown stored value has index -1, so the next language is (-1 + 1) % 3 = 0, the
            // first one.
            val next = VOICE_LANGUAGES[(VOICE_LANGUAGES.indexOf(c.voiceLanguage()) + 1) % VOICE_LANGUAGES.size]
            c.prefs.edit().putString("nav_voice_lang", next).apply()
            c.updateToggleLabels()
            c.cue("Voice language $next")
        }

        // MapActionClickListener 0–3: category chips through the binder (MapStringFunction 0).
        @JvmStatic fun searchRestaurants(binder: MapStringFunction, v: View) {
            // Category chips go through the shared binder, which leads to categorySearch.
            binder.invoke("restaurant")
        }

        @JvmStatic fun searchAtms(binder: MapStringFunction, v: View) {
            binder.invoke("atm")
        }

        @JvmStatic fun searchHospitals(binder: MapStringFunction, v: View) {
            binder.invoke("hospital")
        }

        @JvmStatic fun searchEvChargingStations(binder: MapStringFunction, v: View) {
            binder.invoke("ev charging station")
        }

        // MapStringFunction 0 / 1
        @JvmStatic fun onCategoryPicked(c: NativeMapController, category: String): Any {
            // Returns Unit as Any to satisfy the function shape the binder expects.
            c.categorySearch(category)
            return Unit
        }

        @JvmStatic fun onSearchInputChanged(c: NativeMapController, text: String): Any {
            c.onSearchTextChanged(text)
            return Unit
        }

        // MapLayoutChangeListener 0–3: panel sizes become map padding.
        @JvmStatic fun onBrowseTopLayout(c: NativeMapController, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) =
            c.onPanelLayout(0, v)

        /**
         * Only the view's current visibility and height matter; the old and new bounds are
         * ignored.
         */
        @JvmStatic fun onPlaceSheetLayout(c: NativeMapController, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) =
            c.onPanelLayout(1, v)

        @JvmStatic fun onRouteSheetLayout(c: NativeMapController, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) =
            c.onPanelLayout(2, v)

        @JvmStatic fun onActiveBottomLayout(c: NativeMapController, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) =
            c.onPanelLayout(3, v)

        // MapDialogClickListener 0–2
        @JvmStatic fun onRouteDialogConfirmed(c: NativeMapController, dialog: DialogInterface, which: Int) {
            // which is the item position in onCarModeTap's list: 0 for the tolls item and 1 for
            // the highways item. Any other value does nothing.
            when (which) {
                0 -> onAvoidTollsTap(c, c.view(R.id.navAvoidTollsBtn))
                1 -> onAvoidHighwaysTap(c, c.view(R.id.navAvoidHighwaysBtn))
            }
        }

        @JvmStatic fun onOfflineMapsConfirmed(c: NativeMapController, dialog: DialogInterface, which: Int) {
            // Downloads the area visible when the dialog is confirmed, not when it opened.
            c.downloadOfflineArea()
        }

        @JvmStatic fun onLocationPromptConfirmed(c: NativeMapController, dialog: DialogInterface, which: Int) {
            // If no settings activity can handle the intent, the tap does nothing.
            try {
                c.activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } catch (_: ActivityNotFoundException) {
            }
        }

        // NavPlaceDialogAction 0 / other
        @JvmStatic fun onMultiStopDialogClicked(c: NativeMapController, place: NavPlace, dialog: DialogInterface, which: Int) {
            // Item 0 opens a stop search for this destination; any other item clears the stops and
            // previews the route again.
            if (which == 0) {
                val input = c.inputField("Search a stop")
                AlertDialog.Builder(c.activity).setTitle("Add Stop").setView(input)
                    .setPositiveButton("Search", NavPlaceDialogListener(input, c, place))
                    .setNegativeButton("Cancel", null).show()
            } else {
                c.clearStops()
                c.computeAndPreviewRoute(place, false)
            }
        }

        @JvmStatic fun onParkingDialogClicked(c: NativeMapController, place: NavPlace, dialog: DialogInterface, which: Int) {
            c.activity.lifecycleScope.launch {
                // Parking is searched around the destination, and the first result is treated as
                // the nearest.
                val found = withContext(Dispatchers.IO) { c.apiClient.searchPlaces("parking", place.lat, place.lon, c.googleKey()) }
                val nearest = found.firstOrNull()
                if (nearest == null) {
                    Toast.makeText(c.activity, "No parking found near ${place.shortName}", Toast.LENGTH_SHORT).show()
                } else {
                    c.showPlaceSheet(nearest)
                }
            }
        }

        // NavPlaceDialogListener 0 / 1
        @JvmStatic fun onFavoriteSaveConfirmed(input: EditText, c: NativeMapController, place: NavPlace, dialog: DialogInterface, which: Int) {
            // An empty name keeps the place's own name. "Home" or "WORK" in any case saves a
            // favourite; anything else becomes a saved place with that name.
            val name = input.text.toString().trim().ifEmpty { place.shortName }
            when (name.lowercase(Locale.US)) {
                "home" -> c.saveFavorite("home", place)
                "work" -> c.saveFavorite("work", place)
                else -> c.savePlace(name, place)
            }
        }

        @JvmStatic fun confirmMultiStopDialog(input: EditText, c: NativeMapController, place: NavPlace, dialog: DialogInterface, which: Int) {
            val q = input.text.toString().trim()
            // An empty query closes the dialog without searching.
            if (q.isEmpty()) return
            c.activity.lifecycleScope.launch { c.openMultiStopSearch(q, place) }
        }

        // NavSuggestionClickListener 0 (fill the search box) / other (pick)
        @JvmStatic fun onSuggestionFillClick(c: NativeMapController, s: NavSuggestion, v: View) {
            // setText runs the watcher, so autocomplete refreshes for the copied text, and the
            // cursor moves to the end.
            c.navSearchInput.setText(s.mainText)
            c.navSearchInput.setSelection(c.navSearchInput.text.length)
        }

        @JvmStatic fun onSuggestionClick(c: NativeMapController, s: NavSuggestion, v: View) = c.pickSuggestion(s)

        // DialogClickAction default: the HUD destination search dialog.
        @JvmStatic fun onHudSearchConfirmed(input: EditText, c: NativeMapController, dialog: DialogInterface, which: Int) {
            // An empty query does nothing; otherwise the destination search runs in a coroutine.
            val q = input.text.toString().trim()
            if (q.isEmpty()) return
            c.activity.lifecycleScope.launch { promptHudDestinationSearch(c, q) }
        }

        // OfflineAreaRunnable 0: text submitted by voice.
        @JvmStatic fun runVoiceSearch(c: NativeMapController, text: String) {
            // The box shows the spoken text without triggering autocomplete, then a full search
            // runs.
            c.suppressSearchWatcher = true
            c.navSearchInput.setText(text)
            c.suppressSearchWatcher = false
            c.runSearch(text)
        }

        // MapRunnable 0: shows the HUD alert banner filled by checkSafetyPoints.
        @JvmStatic fun showHudAlertBanner(c: NativeMapController) {
            // The banner text was filled by checkSafetyPoints before this runnable was posted.
            c.view(R.id.navHudAlertBanner).visibility = View.VISIBLE
        }

        // SharedClickDispatcher 1: a row of the saved places dialog.
        @JvmStatic fun onSavedPlaceRowTap(c: NativeMapController, place: NavPlace, v: View) {
            // The dialog closes first so the place sheet is visible behind it.
            c.savedPlacesDialog?.dismiss()
            c.showPlaceSheet(place)
        }
    }
}
