/*
 * Drives the app's single screen. onCreate inflates the layout, builds the bottom tab buttons, and
 * installs inset and click listeners. It then creates the dashcam, OBD, ad, subscription and
 * native map managers and starts collecting their state flows. The listener objects carry an
 * index, the activity or the prefs, and they reach the companion's @JvmStatic handlers, which call
 * back into instance methods. Tab, overlay and picture-in-picture changes end in updateAdContext,
 * which passes the visible tab, overlay visibility, speed and ad-free flag to the ad manager. The
 * lateinit managers exist only once onCreate has built them, so code that touches them has to run
 * after that point.
 */
package com.zenmetor.bridge

import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The one screen: top bar, the Home/Live/Map/Sensors tabs, the settings overlay, the paywall and
 * the auth gate. The Java dispatcher classes call the companion statics by name.
 */
class MainActivity : ComponentActivity() {

    /**
     * The lazy delegate opens the private preferences file on first use. The same instance is then
     * handed to the gate-skip, safety and toggle listeners, so every one of them reads and writes
     * the same store.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("zenmetor_prefs", MODE_PRIVATE) }
    val authManager = AuthManager()
    /**
     * These five managers are assigned in onCreate. Reading one of them before its assignment
     * throws UninitializedPropertyAccessException, which is why updateAdContext checks
     * isInitialized first.
     */
    lateinit var subscriptionManager: SubscriptionManager
    lateinit var adBannerManager: AdBannerManager
    lateinit var nativeMapController: NativeMapController
    lateinit var dashcamRecorder: DashcamRecorder
    lateinit var obd2Client: Obd2Client

    /**
     * This holds the bottom menu item id, not the tab container id. selectTab compares it with the
     * new id before overwriting it, so it can tell when the map tab is being left.
     */
    private var activeTabId = R.id.nav_home
    internal var subscriptionState = SubscriptionState()
    internal var selectedPremiumPlan = PremiumPlan.MONTHLY
    internal var currentSpeedKmh = 0.0
    private var navImmersive = false
    private var nativeMapReady = false
    /**
     * This holds the favorite requested while the map was not ready. Only the latest request is
     * kept: asking for "home" and then "work" before the map is ready navigates to "work" alone.
     */
    private var pendingFavorite: String? = null
    internal var navVoice: NavVoice? = null
    /**
     * SafetyUi is built during field initialization, so it receives the activity before onCreate
     * has run and before any view exists.
     */
    internal val safety = SafetyUi(this)
    internal var pendingStreamStart = false

    /**
     * The result launchers are registered as field initializers because registerForActivityResult
     * must be called before the activity reaches STARTED. The integer given to
     * MainActivityCallback selects which result handler in the companion receives the outcome.
     */
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityCallback(this, 0))
    val voiceSearchLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityCallback(this, 1))
    val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MainActivityCallback(this, 2))

    /**
     * Each getter calls findViewById on every access and caches nothing, so these getters only
     * work after setContentView in onCreate.
     */
    val statusText: TextView get() = findViewById(R.id.statusText)
    val dashcamStatusText: TextView get() = findViewById(R.id.dashcamStatusText)
    val dashcamToggleButton: TextView get() = findViewById(R.id.dashcamToggleButton)
    val homeQuickDashcamBtn: TextView get() = findViewById(R.id.homeQuickDashcamBtn)
    val obdStatusText: TextView get() = findViewById(R.id.obdStatusText)
    val obdConnectButton: TextView get() = findViewById(R.id.obdConnectButton)
    val obdMetricsText: TextView get() = findViewById(R.id.obdMetricsText)
    val obdDtcText: TextView get() = findViewById(R.id.obdDtcText)
    val shareLiveLinkButton: TextView get() = findViewById(R.id.shareLiveLinkButton)
    val homeQuickLiveShareBtn: TextView get() = findViewById(R.id.homeQuickLiveShareBtn)
    val googleKeyStatusText: TextView get() = findViewById(R.id.googleKeyStatusText)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing means the app, not the system, pads for the status and navigation
        // bars. setupInsets installs that padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        // Buttons must exist before selectTab looks them up by item id to colour them.
        setupBottomNav()
        setupInsets()
        loadSafetySettings()
        showSavedGoogleConfig()
        bindListeners()
        bindLiveTab()

        dashcamRecorder = DashcamRecorder(this)
        obd2Client = Obd2Client(this)
        adBannerManager = AdBannerManager(
            this,
            findViewById(R.id.homeNativeAdContainer),
            findViewById(R.id.anchoredAdWrapper),
            findViewById(R.id.anchoredAdContainer),
        )
        // Index 4 routes subscription state changes to onSubscriptionStateChanged, which moves
        // them onto the UI thread.
        subscriptionManager = SubscriptionManager(this, lifecycleScope, MainActivityFunction(this, 4))
        // The state the manager already holds is rendered before startConnection, so the premium
        // UI shows something before the billing connection reports.
        renderPremiumState(subscriptionManager.currentState())
        subscriptionManager.startConnection()
        // initialize receives subscriptionState.isAdFree as the field stands after the render
        // above.
        adBannerManager.initialize(lifecycleScope, subscriptionState.isAdFree)
        // Indices 0, 1 and 2 give the controller its callbacks for spoken cues, status text and
        // immersive mode. The ten ContextSupplier objects, numbered 0 to 9, supply the map hooks
        // listed in the companion.
        nativeMapController = NativeMapController(
            this,
            MainActivityFunction(this, 0),
            MainActivityFunction(this, 1),
            MainActivityFunction(this, 2),
            SessionLoader(this),
            (0..9).map { ContextSupplier(this, it) },
        )

        // The gate is decided before the first tab is shown. The first selectTab goes from
        // nav_home to nav_home, so it touches neither map hook.
        refreshAuthGate()
        selectTab(R.id.nav_home)

        // lifecycleScope runs these collectors on the main thread and cancels them in onDestroy,
        // so the renderers can update views directly.
        lifecycleScope.launch { ZenmeTorForegroundService.state.collect { renderBridgeLiveState(this@MainActivity, it) } }
        lifecycleScope.launch { ZenmeTorForegroundService.activeLiveShareToken.collect { renderShareLiveLink(this@MainActivity, it) } }
        lifecycleScope.launch { dashcamRecorder.state.collect { renderDashcamState(this@MainActivity, it) } }
        lifecycleScope.launch { obd2Client.state.collect { renderObdSnapshot(this@MainActivity, it) } }
        // The update check runs on the IO dispatcher so that any blocking work stays off the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) { checkAppUpdateInBackground(this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        // The ad manager follows the activity's resume and pause. onPause notifies it before
        // calling super, while onResume calls super first.
        adBannerManager.onResume()
    }

    override fun onPause() {
        adBannerManager.onPause()
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app, for example by pressing Home, can switch to picture-in-picture.
        enterPipIfNavigating()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Picture-in-picture mode is one of the inputs to updateAdContext, so every mode change
        // re-evaluates the ads.
        updateAdContext()
    }

    override fun onDestroy() {
        // Every manager is released before super.onDestroy. The OBD client is disconnected and the
        // dashcam stopped even if neither was in use.
        adBannerManager.onDestroy()
        subscriptionManager.destroy()
        nativeMapController.onDestroy()
        navVoice?.shutdown()
        dashcamRecorder.stop()
        obd2Client.disconnect()
        super.onDestroy()
    }

    /** One button per item of the bottom menu; the button id is the item id. */
    private fun setupBottomNav() {
        val bar = findViewById<LinearLayout>(R.id.bottomNav)
        // The PopupMenu exists only to supply an empty Menu for inflation and is never shown.
        val menu = PopupMenu(this, bar).menu
        menuInflater.inflate(R.menu.bottom_nav_menu, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val button = Button(this)
            // Because the button id equals the menu item id, selectTab can find each button with
            // findViewById<TextView>(itemId), since Button extends TextView.
            button.id = item.itemId
            button.text = item.title
            button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null)
            button.setBackgroundColor(getColor(R.color.cp_surface))
            button.setOnClickListener { selectTab(item.itemId) }
            // A width of 0 with weight 1 splits the bar evenly. Four items each get a quarter of
            // the width.
            bar.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun setupInsets() {
        val bottomNav = findViewById<View>(R.id.bottomNav)
        // Each listener captures the view's padding as it is at setup time. Repeated inset passes
        // then add the bar size to that base instead of piling up. With a base bottom of 8 and a
        // navigation bar of 48, the padding stays at 56 on every pass.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, WindowInsetsDispatcher(bottomNav.paddingBottom, this))
        val topAppBar = findViewById<View>(R.id.topAppBar)
        ViewCompat.setOnApplyWindowInsetsListener(topAppBar, WindowInsetsDispatcher(this, topAppBar.paddingTop))
        val gate = findViewById<View>(R.id.authGateOverlay)
        // One listener on the gate also pads the paywall and settings overlays. All three get the
        // gate's original padding plus the bars.
        ViewCompat.setOnApplyWindowInsetsListener(
            gate,
            WindowInsetsBinder(
                gate.paddingLeft, gate.paddingTop, gate.paddingRight, gate.paddingBottom,
                findViewById(R.id.premiumPaywallOverlay), findViewById(R.id.tabSettings), this,
            ),
        )
        val banner = findViewById<View>(R.id.globalDangerBanner)
        // Index 0 selects the danger banner variant, which pads the top only. Index 1 selects the
        // HUD variant, which pads the top and the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(banner, WindowInsetsPadder(banner.paddingTop, banner.paddingBottom, 0))
        val hud = findViewById<View>(R.id.navHudOverlay)
        ViewCompat.setOnApplyWindowInsetsListener(hud, WindowInsetsPadder(hud.paddingTop, hud.paddingBottom, 1))
    }

    private fun bindListeners() {
        // Index = ClickDispatcher kind; the last one (29) reaches its default.
        listOf(
            R.id.homeStartNavButton, R.id.homeToolLiveBtn, R.id.homeToolSettingsBtn, R.id.saveGoogleKeyButton,
            R.id.homeQuickDashcamBtn, R.id.homeSafetyShieldCard, R.id.homeUnlockSafetyButton, R.id.homeToolMapBtn,
            R.id.testSosButton, R.id.homeToolSensorsBtn, R.id.homeAccountPill, R.id.deleteAccountButton,
            R.id.signOutButton, R.id.shareTripButton, R.id.presetWifiButton, R.id.globalDangerDismissBtn,
            R.id.presetUsbButton, R.id.planCardMonthly, R.id.planCardYearly, R.id.settingsUpgradePremiumBtn,
            R.id.shareLiveLinkButton, R.id.paywallSubscribeBtn, R.id.toggleStreamButton, R.id.homeQuickHomeBtn,
            R.id.quickSosButton, R.id.planCardQuarterly, R.id.shareLatestCsvButton, R.id.homeQuickWorkBtn,
            R.id.homePremiumActionBtn, R.id.settingsButton,
        ).forEachIndexed { kind, id -> findViewById<View>(id).setOnClickListener(ClickDispatcher(this, kind)) }
        // Index = MainClickDispatcher kind; the last one (15) reaches its default.
        listOf(
            R.id.homeQuickLiveShareBtn, R.id.dashcamToggleButton, R.id.obdConnectButton, R.id.dashcamLockButton,
            R.id.refreshAgpsButton, R.id.refreshLogsButton, R.id.paywallRestoreBtn, R.id.downloadOfflineButton,
            R.id.paywallManageBtn, R.id.paywallCloseBtn, R.id.closeSettingsButton, R.id.gatePrivacyLink,
            R.id.paywallDebugToggleBtn, R.id.clearTripsButton, R.id.clearCacheButton, R.id.settingsRestorePurchaseBtn,
        ).forEachIndexed { kind, id -> findViewById<View>(id).setOnClickListener(MainClickDispatcher(this, kind)) }

        val settingsSignIn = TripleFunctionAdapter(this, 0)
        val gateSignIn = TripleFunctionAdapter(this, 1)
        // Kinds 0 to 3 are the settings panel's sign-in buttons and share the settingsSignIn
        // adapter. Kinds 4 to 7 are the gate's buttons and share gateSignIn.
        listOf(
            R.id.googleSignInButton, R.id.emailSignInButton, R.id.sendOtpButton, R.id.verifyOtpButton,
            R.id.gateGoogleSignInButton, R.id.gateEmailSignInButton, R.id.gateSendOtpButton, R.id.gateVerifyOtpButton,
        ).forEachIndexed { kind, id ->
            findViewById<View>(id).setOnClickListener(NavClickDispatcher(this, if (kind < 4) settingsSignIn else gateSignIn, kind))
        }
        findViewById<View>(R.id.gateSkipButton).setOnClickListener(SharedClickDispatcher(0, prefs, this))

        // One holder object is shared by the SOS save, trip-score reset and both safety
        // checkboxes. The companion handlers cast its context back to MainActivity.
        val safetySaved = AuthResultFunction(1, this, prefs)
        findViewById<View>(R.id.saveSosButton).setOnClickListener(ViewClickDispatcher(safetySaved, 0))
        findViewById<View>(R.id.resetTripScoreButton).setOnClickListener(ViewClickDispatcher(safetySaved, 1))
        findViewById<CompoundButton>(R.id.crashDetectCheckbox)
            .setOnCheckedChangeListener(PrefsCheckedListener(this, safetySaved, prefs, 0))
        findViewById<CompoundButton>(R.id.nearbyAlertsCheckbox)
            .setOnCheckedChangeListener(PrefsCheckedListener(this, safetySaved, prefs, 1))
        val toggles = SafetyToggleListener(this, prefs)
        listOf(R.id.dynamicSpeedLimitCheckbox, R.id.autoNightCheckbox, R.id.pipEnabledCheckbox).forEachIndexed { kind, id ->
            findViewById<CompoundButton>(id).setOnCheckedChangeListener(CheckedChangeDispatcher(toggles, kind))
        }
        // Kind 3 goes to onGoogleConfigToggled, which saves the whole Google config whatever the
        // new checked value is.
        findViewById<CompoundButton>(R.id.useGoogleCheckbox).setOnCheckedChangeListener(CheckedChangeDispatcher(this, 3))
    }

    /** Shows one of tabHome/tabLive/tabMap/tabSensors for a bottom menu item id. */
    fun selectTab(navId: Int) {
        // This must be computed before activeTabId is overwritten. Going from nav_map to nav_live
        // gives true, so the map is told it is hidden. Re-selecting nav_map while on it gives
        // false and calls onMapTabShown again.
        val leavingMap = activeTabId == R.id.nav_map && navId != R.id.nav_map
        activeTabId = navId
        // Every tab container is hidden except the one paired with navId. An id not in this map
        // leaves all four containers hidden and fires no map hook.
        mapOf(
            R.id.nav_home to R.id.tabHome,
            R.id.nav_live to R.id.tabLive,
            R.id.nav_map to R.id.tabMap,
            R.id.nav_sensors to R.id.tabSensors,
        ).forEach { (itemId, tabId) ->
            val selected = itemId == navId
            findViewById<View>(tabId).visibility = if (selected) View.VISIBLE else View.GONE
            // The safe call skips colouring when no view has that id.
            findViewById<TextView>(itemId)?.let {
                it.isSelected = selected
                it.setTextColor(getColor(if (selected) R.color.cp_accent else R.color.cp_muted))
            }
        }
        // nativeMapController is lateinit. Selecting or leaving the map tab before onCreate has
        // built it would throw.
        if (navId == R.id.nav_map) nativeMapController.onMapTabShown()
        else if (leavingMap) nativeMapController.onMapTabHidden()
        updateAdContext()
    }

    fun setSettingsOpen(open: Boolean) {
        findViewById<View>(R.id.tabSettings).visibility = if (open) View.VISIBLE else View.GONE
        // The saved CSV list is reloaded only when settings open, not when they close.
        if (open) refreshSavedCsvList()
        updateAdContext()
    }

    fun setPaywallOpen(open: Boolean) {
        // Paywall visibility is not among the inputs updateAdContext reads, so no ad update
        // follows here.
        findViewById<View>(R.id.premiumPaywallOverlay).visibility = if (open) View.VISIBLE else View.GONE
    }

    /** Opens the map on the saved place; waits for the map when it is not ready yet. */
    private fun navigateToFavorite(kind: String) {
        // The map tab is shown first, so the navigation, whether immediate or deferred, happens on
        // a visible map.
        selectTab(R.id.nav_map)
        if (nativeMapReady) nativeMapController.navigateToFavorite(kind) else pendingFavorite = kind
    }

    /** The gate shows until the user signs in or skips it. */
    fun refreshAuthGate(forceShow: Boolean = false) {
        // renderAccount is the left operand, so it runs on every call. forceShow overrides an
        // earlier skip but not a signed-in account. For example, signed out and skipped gives
        // hidden, signed out and skipped with forceShow gives shown, and signed in gives hidden in
        // every case.
        val show = !renderAccount() && (forceShow || !prefs.getBoolean("auth_gate_skipped", false))
        findViewById<View>(R.id.authGateOverlay).visibility = if (show) View.VISIBLE else View.GONE
        updateAdContext()
    }

    internal fun updateAdContext() {
        // Calls made during onCreate before the ad manager exists return here without doing
        // anything.
        if (!::adBannerManager.isInitialized) return
        // The ad manager receives the menu item id of the tab, whether settings or the auth gate
        // are showing, picture-in-picture mode, the last known speed and the ad-free flag.
        adBannerManager.updateContext(
            activeTabId,
            findViewById<View>(R.id.tabSettings).visibility == View.VISIBLE,
            isInPictureInPictureMode,
            currentSpeedKmh,
            findViewById<View>(R.id.authGateOverlay).visibility == View.VISIBLE,
            subscriptionState.isAdFree,
        )
    }

    fun renderState(state: BridgeLiveState) {
        // Each live state goes through four renderers in this fixed order: live view, ad speed,
        // safety and map position.
        renderLiveState(state)
        onSpeedForAds(state)
        renderSafetyState(state)
        feedMapPosition(state)
    }

    fun dispatchEmergencySos(impactG: Double, preSpeedKmh: Double, contact: String) {
        // This public wrapper lets the companion's crash dialog handler reach sendEmergencySos.
        sendEmergencySos(impactG, preSpeedKmh, contact)
    }

    companion object {
        /**
         * System bar insets here cover the status and navigation bars but not the keyboard.
         */
        private fun systemBars(insets: WindowInsetsCompat) = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // ClickDispatcher (MainActivity, View)
        @JvmStatic fun onHomeStartNavClick(a: MainActivity, v: View) {
            // The map tab is selected before the search tap, so the search opens on a visible map.
            a.selectTab(R.id.nav_map)
            NativeMapController.onSearchTap(a.nativeMapController, v)
        }
        @JvmStatic fun onHomeToolLiveClick(a: MainActivity, v: View) { a.selectTab(R.id.nav_live) }
        @JvmStatic fun onHomeToolSettingsClick(a: MainActivity, v: View) { a.setSettingsOpen(true) }
        @JvmStatic fun onSaveGoogleKeyClick(a: MainActivity, v: View) { a.saveGoogleConfig() }
        @JvmStatic fun onHomeQuickDashcamClick(a: MainActivity, v: View) { a.toggleDashcam() }
        @JvmStatic fun onHomeSafetyShieldClick(a: MainActivity, v: View) { a.onSafetyShieldTapped() }
        @JvmStatic fun onHomeUnlockSafetyClick(a: MainActivity, v: View) { a.onUnlockSafetyTapped() }
        @JvmStatic fun onHomeToolMapClick(a: MainActivity, v: View) { a.selectTab(R.id.nav_map) }
        /**
         * The test button runs the same countdown as a real crash, with the fixed arguments 6.0
         * and 50.0. The quick SOS below passes 0.0 and the current speed.
         */
        @JvmStatic fun onTestSosClick(a: MainActivity, v: View) { a.showCrashCountdown(6.0, 50.0) }
        @JvmStatic fun onHomeToolSensorsClick(a: MainActivity, v: View) { a.selectTab(R.id.nav_sensors) }
        @JvmStatic fun onHomeAccountPillClick(a: MainActivity, v: View) { a.onAccountPillTapped() }
        @JvmStatic fun onDeleteAccountClick(a: MainActivity, v: View) { a.confirmDeleteAccount(v) }
        @JvmStatic fun onSignOutClick(a: MainActivity, v: View) { a.signOutClicked() }
        @JvmStatic fun onShareTripClick(a: MainActivity, v: View) { a.shareNewestTrip() }
        @JvmStatic fun onPresetWifiClick(a: MainActivity, v: View) { a.applyWifiPreset() }
        @JvmStatic fun onDangerDismissClick(a: MainActivity, v: View) { dismissDangerBanner(a) }
        @JvmStatic fun onPresetUsbClick(a: MainActivity, v: View) { a.applyUsbPreset() }
        @JvmStatic fun onPlanCardMonthlyClick(a: MainActivity, v: View) { a.selectPremiumPlan(PremiumPlan.MONTHLY) }
        @JvmStatic fun onPlanCardYearlyClick(a: MainActivity, v: View) { a.selectPremiumPlan(PremiumPlan.YEARLY) }
        @JvmStatic fun onSettingsUpgradePremiumClick(a: MainActivity, v: View) { a.openPaywall() }
        @JvmStatic fun onShareLiveLinkClick(a: MainActivity, v: View) { a.toggleLiveShare() }
        @JvmStatic fun onPaywallSubscribeClick(a: MainActivity, v: View) { a.subscribeToSelectedPlan() }
        @JvmStatic fun onToggleStreamClick(a: MainActivity, v: View) { a.onToggleStreamClicked() }
        @JvmStatic fun onHomeQuickHomeClick(a: MainActivity, v: View) { a.navigateToFavorite("home") }
        @JvmStatic fun onQuickSosClick(a: MainActivity, v: View) { a.showCrashCountdown(0.0, a.currentSpeedKmh) }
        @JvmStatic fun onPlanCardQuarterlyClick(a: MainActivity, v: View) { a.selectPremiumPlan(PremiumPlan.QUARTERLY) }
        @JvmStatic fun onShareLatestCsvClick(a: MainActivity, v: View) { a.shareLatestCsv() }
        @JvmStatic fun onHomeQuickWorkClick(a: MainActivity, v: View) { a.navigateToFavorite("work") }
        @JvmStatic fun onHomePremiumActionClick(a: MainActivity, v: View) { a.onHomePremiumAction() }
        @JvmStatic fun onSettingsButtonClick(a: MainActivity, v: View) { a.setSettingsOpen(true) }

        // MainClickDispatcher (MainActivity, View)
        @JvmStatic fun onHomeQuickLiveShareClick(a: MainActivity, v: View) { a.toggleLiveShare() }
        @JvmStatic fun onDashcamToggleClick(a: MainActivity, v: View) { a.toggleDashcam() }
        @JvmStatic fun onObdConnectClick(a: MainActivity, v: View) { a.onObdButton() }
        /**
         * This locks the current dashcam event with the tag "manual".
         */
        @JvmStatic fun onDashcamLockClick(a: MainActivity, v: View) { a.dashcamRecorder.lockCurrentEvent("manual") }
        @JvmStatic fun onRefreshAgpsClick(a: MainActivity, v: View) { a.requestAgpsRefresh() }
        @JvmStatic fun onRefreshLogsClick(a: MainActivity, v: View) { a.refreshSavedCsvList() }
        @JvmStatic fun onPaywallRestoreClick(a: MainActivity, v: View) {
            // The paywall and settings restore buttons pass different MainActivityFunction
            // indices, so their messages go to different callbacks.
            a.subscriptionManager.restorePurchases(onMessage = MainActivityFunction(a, 6))
        }
        @JvmStatic fun onDownloadOfflineClick(a: MainActivity, v: View) { a.nativeMapController.downloadOfflineArea() }
        @JvmStatic fun onPaywallManageClick(a: MainActivity, v: View) { a.subscriptionManager.openManageSubscription(a) }
        @JvmStatic fun onPaywallCloseClick(a: MainActivity, v: View) { a.setPaywallOpen(false) }
        @JvmStatic fun onCloseSettingsClick(a: MainActivity, v: View) { a.setSettingsOpen(false) }
        @JvmStatic fun onGatePrivacyLinkClick(a: MainActivity, v: View) { a.openPrivacyPolicy() }
        @JvmStatic fun onPaywallDebugToggleClick(a: MainActivity, v: View) { a.toggleDebugPremiumPreview() }
        @JvmStatic fun onClearTripsClick(a: MainActivity, v: View) { a.confirmClearTrips() }
        @JvmStatic fun onClearCacheClick(a: MainActivity, v: View) { a.nativeMapController.clearOfflineRegions() }
        @JvmStatic fun onSettingsRestorePurchaseClick(a: MainActivity, v: View) {
            a.subscriptionManager.restorePurchases(onMessage = MainActivityFunction(a, 7))
        }

        // NavClickDispatcher (sign-in buttons; k0–3 settings, k4–7 gate)
        @JvmStatic fun onGoogleSignInClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            // The same instance method serves the settings and gate buttons. Only the adapter and,
            // for the other methods, the input and row ids differ.
            a.signInWithGoogleClicked(onRestored, v)
        }
        @JvmStatic fun onEmailSignInClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.signInWithEmailClicked(onRestored, v, R.id.emailInput, R.id.passwordInput)
        }
        @JvmStatic fun onSendOtpClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.sendOtpClicked(onRestored, v, R.id.phoneNumberInput, R.id.otpVerifyRow)
        }
        @JvmStatic fun onVerifyOtpClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.verifyOtpClicked(onRestored, v, R.id.otpCodeInput, R.id.otpVerifyRow)
        }
        @JvmStatic fun onGateGoogleSignInClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.signInWithGoogleClicked(onRestored, v)
        }
        @JvmStatic fun onGateEmailSignInClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.signInWithEmailClicked(onRestored, v, R.id.gateEmailInput, R.id.gatePasswordInput)
        }
        @JvmStatic fun onGateSendOtpClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.sendOtpClicked(onRestored, v, R.id.gatePhoneInput, R.id.gateOtpContainer)
        }
        @JvmStatic fun onGateVerifyOtpClick(a: MainActivity, onRestored: TripleFunctionAdapter, v: View) {
            a.verifyOtpClicked(onRestored, v, R.id.gateOtpInput, R.id.gateOtpContainer)
        }

        // Sign-in callbacks (TripleFunctionAdapter, FunctionDispatcher, SignInStepFunction); results are boxed kotlin.Result
        @JvmStatic fun onSafetyProfileRestored(a: MainActivity, contact: String, speedLimitKmh: Int, medicalNote: String): Any =
            a.restoreSafetyProfile(contact, speedLimitKmh, medicalNote)
        /**
         * The gate variant also calls refreshAuthGate, so a successful gate sign-in can hide the
         * overlay. It returns Unit explicitly because the Java caller expects an object.
         */
        @JvmStatic fun onGateSafetyProfileRestored(a: MainActivity, contact: String, speedLimitKmh: Int, medicalNote: String): Any {
            a.restoreSafetyProfile(contact, speedLimitKmh, medicalNote)
            a.refreshAuthGate()
            return Unit
        }
        @JvmStatic fun onPhoneOtpAutoVerified(button: Button, label: String, a: MainActivity, state: UserAccountState): Any =
            a.finishSignIn(button, label, Result.success(state))
        /**
         * The error message is wrapped as a failed Result, so finishSignIn handles success and
         * failure through one path.
         */
        @JvmStatic fun onPhoneOtpError(button: Button, label: String, a: MainActivity, message: String): Any =
            a.finishSignIn(button, label, Result.failure<UserAccountState>(IllegalStateException(message)))
        /**
         * The result arrives boxed as Any and is cast back to Result. Any other type would throw
         * ClassCastException here.
         */
        @JvmStatic fun onGoogleSignInResult(button: Button, label: String, a: MainActivity, result: Any?): Any =
            a.finishSignIn(button, label, result as Result<*>)
        @JvmStatic fun onOtpVerifyResult(button: Button, a: MainActivity, otpInput: android.widget.EditText, result: Any?): Any =
            a.onOtpVerified(button, otpInput, result as Result<*>)
        @JvmStatic fun onPhoneOtpCodeSent(a: MainActivity, button: Button, otpRow: View, label: String, verificationId: String): Any =
            a.onOtpCodeSent(button, otpRow, label, verificationId)
        @JvmStatic fun onEmailSignInResult(button: Button, label: String, passwordInput: android.widget.EditText, a: MainActivity, result: Any?): Any {
            // The password field is cleared only when finishSignIn reports true. A failed attempt
            // keeps the typed password.
            if (a.finishSignIn(button, label, result as Result<*>)) passwordInput.text.clear()
            return Unit
        }

        // Gate skip (SharedClickDispatcher 0)
        @JvmStatic fun onGateSkipClick(prefs: SharedPreferences, a: MainActivity, v: View) {
            // apply writes to disk asynchronously but updates the in-memory value at once, so the
            // getBoolean inside refreshAuthGate already reads true and the gate hides.
            prefs.edit().putBoolean("auth_gate_skipped", true).apply()
            a.refreshAuthGate()
        }

        // Safety settings: AuthResultFunction 1, ViewClickDispatcher, PrefsCheckedListener, CheckedChangeDispatcher
        @JvmStatic fun onSafetySettingsSaved(a: MainActivity, prefs: SharedPreferences, resetDriverStats: Boolean): Any =
            a.applySafetySettings(resetDriverStats)
        @JvmStatic fun onSaveSosClick(holder: AuthResultFunction, v: View) {
            (holder.context as MainActivity).saveSafetySettings(holder)
        }
        @JvmStatic fun onResetTripScoreClick(holder: AuthResultFunction, v: View) {
            (holder.context as MainActivity).resetTripScore(holder)
        }
        @JvmStatic fun onCrashDetectChanged(a: MainActivity, holder: AuthResultFunction, prefs: SharedPreferences, b: CompoundButton, checked: Boolean) {
            // The two checkboxes differ only in the preference key passed on.
            a.setSafetyFeature(holder, prefs, "crash_detection_enabled", checked)
        }
        @JvmStatic fun onNearbyAlertsChanged(a: MainActivity, holder: AuthResultFunction, prefs: SharedPreferences, b: CompoundButton, checked: Boolean) {
            a.setSafetyFeature(holder, prefs, "nearby_alerts_enabled", checked)
        }
        @JvmStatic fun onDynamicSpeedLimitChanged(t: SafetyToggleListener, b: CompoundButton, checked: Boolean) {
            t.activity.setDynamicSpeedLimit(t.prefs, checked)
        }
        @JvmStatic fun onAutoNightChanged(t: SafetyToggleListener, b: CompoundButton, checked: Boolean) {
            t.activity.setAutoNight(t.prefs, checked)
        }
        @JvmStatic fun onPipEnabledChanged(t: SafetyToggleListener, b: CompoundButton, checked: Boolean) {
            t.activity.setPipEnabled(t.prefs, checked)
        }
        @JvmStatic fun onGoogleConfigToggled(a: MainActivity, b: CompoundButton, checked: Boolean) { a.saveGoogleConfig() }

        // Crash dialog (ToneDialogClickListener, DialogClickDispatcher) and OBD picker (DialogClickAction 1)
        @JvmStatic fun onCrashDialogSendSos(
            a: MainActivity, tone: ToneGenerator?, impactG: Double, preSpeedKmh: Double, contact: String,
            dialog: DialogInterface, which: Int,
        ) {
            // Each dialog button stops the countdown and its tone first, before sending SOS or
            // calling the contact.
            a.stopCrashCountdown(tone)
            a.dispatchEmergencySos(impactG, preSpeedKmh, contact)
        }
        @JvmStatic fun onCrashDialogOk(a: MainActivity, tone: ToneGenerator?, dialog: DialogInterface, which: Int) {
            a.stopCrashCountdown(tone)
        }
        @JvmStatic fun onCrashDialogCallContact(a: MainActivity, tone: ToneGenerator?, dialog: DialogInterface, which: Int) {
            a.stopCrashCountdown(tone)
            a.callSosContact()
        }
        /**
         * The dialog's which value is used as the position in the devices list.
         */
        @JvmStatic fun onObdDeviceSelected(a: MainActivity, devices: List<*>, dialog: DialogInterface, which: Int) { a.connectObdDevice(devices, which) }

        // Activity results (MainActivityCallback 0/1/2)
        @JvmStatic fun onCameraPermissionResult(a: MainActivity, granted: Boolean) {
            a.dashcamRecorder.start()
            a.refreshSafetyCard()
        }
        @JvmStatic fun onVoiceSearchResult(a: MainActivity, result: ActivityResult) {
            // Only the first recognition candidate is used. A cancelled result, missing data or a
            // blank string leaves the map untouched.
            val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (result.resultCode == android.app.Activity.RESULT_OK && !text.isNullOrBlank()) a.nativeMapController.onVoiceResult(text)
        }
        @JvmStatic fun onPermissionsResult(a: MainActivity, granted: Map<*, *>) {
            a.onLivePermissionsResult()
            a.refreshSafetyCard()
        }

        // MainActivityFunction 0–7
        @JvmStatic fun onNativeMapCue(a: MainActivity, cue: String): Any = a.speakNavCue(cue)
        @JvmStatic fun onNativeMapStatus(a: MainActivity, status: String): Any {
            // The map's status text is written into the offline cache status line.
            a.findViewById<TextView>(R.id.offlineCacheStatusText).text = status
            return Unit
        }
        @JvmStatic fun onNavImmersiveChanged(a: MainActivity, immersive: Boolean): Any {
            // This flag is read back by isNavImmersiveActive, so the map can ask whether the bars
            // are currently hidden.
            a.navImmersive = immersive
            val bars = if (immersive) View.GONE else View.VISIBLE
            a.findViewById<View>(R.id.topAppBar).visibility = bars
            a.findViewById<View>(R.id.bottomNav).visibility = bars
            return Unit
        }
        @JvmStatic fun onAccountDeleteResult(a: MainActivity, result: Any?): Any = a.onAccountDeleted(result as Result<*>)
        @JvmStatic fun onSubscriptionStateChanged(a: MainActivity, state: SubscriptionState): Any {
            // runOnUiThread posts the render when the callback arrives on another thread and runs
            // it at once when already on the UI thread, because views must be changed on the main
            // thread.
            a.runOnUiThread(RunnableDispatcher(0, a, state))
            return Unit
        }
        /**
         * The number passed to postSubscriptionMessage picks which message display runs: purchase,
         * paywall restore or settings restore.
         */
        @JvmStatic fun onPurchaseMessage(a: MainActivity, message: String): Any = a.postSubscriptionMessage(message, 1)
        @JvmStatic fun onPaywallRestoreMessage(a: MainActivity, message: String): Any = a.postSubscriptionMessage(message, 2)
        @JvmStatic fun onSettingsRestoreMessage(a: MainActivity, message: String): Any = a.postSubscriptionMessage(message, 3)

        // UI posts: RunnableDispatcher 0, ActivityRunnable 1–3, ActivityRunnable2 1/2, RunnableTask
        @JvmStatic fun renderSubscriptionState(a: MainActivity, state: SubscriptionState) { a.renderPremiumState(state) }
        /**
         * Purchase messages and paywall restore messages share paywallStatusText, so the later one
         * replaces the earlier.
         */
        @JvmStatic fun showPurchaseMessage(a: MainActivity, text: String) { a.findViewById<TextView>(R.id.paywallStatusText).text = text }
        @JvmStatic fun showPaywallRestoreMessage(a: MainActivity, text: String) { a.findViewById<TextView>(R.id.paywallStatusText).text = text }
        @JvmStatic fun showSettingsRestoreMessage(a: MainActivity, text: String) { a.findViewById<TextView>(R.id.settingsPremiumStatus).text = text }
        @JvmStatic fun dismissDangerBanner(a: MainActivity) {
            a.findViewById<View>(R.id.globalDangerBanner).visibility = View.GONE
        }
        @JvmStatic fun playDangerTone(tone: ToneGenerator) { playSafetyTone(tone) }
        @JvmStatic fun showHomeFeatureLines(a: MainActivity, crash: String, danger: String, dashcam: String, live: String) {
            a.findViewById<TextView>(R.id.homeFeatCrashText).text = crash
            a.findViewById<TextView>(R.id.homeFeatDangerText).text = danger
            a.findViewById<TextView>(R.id.homeFeatDashcamText).text = dashcam
            a.findViewById<TextView>(R.id.homeFeatLiveText).text = live
        }

        // Map controller alert (SessionLoader) and hooks (ContextSupplier 0–9)
        @JvmStatic fun showNativeMapAlert(a: MainActivity, severity: String, title: String, detail: String, extra: String): Any =
            a.showDangerAlert(severity, title, detail)
        @JvmStatic fun isNavImmersiveActive(a: MainActivity): Any = a.navImmersive
        /**
         * The ready flag is set before the pending favorite is flushed. It is then cleared so the
         * navigation happens once.
         */
        @JvmStatic fun onNativeMapReady(a: MainActivity): Any {
            a.nativeMapReady = true
            a.pendingFavorite?.let { a.nativeMapController.navigateToFavorite(it) }
            a.pendingFavorite = null
            return Unit
        }
        @JvmStatic fun onNavigationStarted(a: MainActivity): Any = a.keepScreenOnForNavigation(true)
        @JvmStatic fun onNavigationStopped(a: MainActivity): Any {
            a.keepScreenOnForNavigation(false)
            return Unit
        }
        @JvmStatic fun isNativeMapReady(a: MainActivity): Any = a.nativeMapReady
        @JvmStatic fun onSettingsRefreshRequested(a: MainActivity): Any = Unit
        @JvmStatic fun onPremiumCheckoutRequested(a: MainActivity): Any {
            a.openPaywall()
            return Unit
        }
        @JvmStatic fun onHomeRefresh(a: MainActivity): Any = Unit
        @JvmStatic fun onHomeGreetingRefreshed(a: MainActivity): Any = a.renderHomeGreeting(a.authManager.currentState(a))
        @JvmStatic fun openReportHazardDialog(a: MainActivity): Any = a.showReportHazardDialog()

        // Insets (WindowInsetsDispatcher, WindowInsetsBinder, WindowInsetsPadder)
        @JvmStatic fun applyBottomNavInsets(paddingBottom: Int, a: MainActivity, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Only the bottom padding changes: the captured base plus the navigation bar height.
            // Returning the insets unchanged leaves them unconsumed for the view's children.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, paddingBottom + systemBars(insets).bottom)
            return insets
        }
        @JvmStatic fun applyTopAppBarInsets(paddingTop: Int, a: MainActivity, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Only the top padding changes: the captured base plus the status bar height.
            v.setPadding(v.paddingLeft, paddingTop + systemBars(insets).top, v.paddingRight, v.paddingBottom)
            return insets
        }
        /** The auth gate, the paywall and the settings overlay all keep clear of the system bars. */
        @JvmStatic fun applyOverlayInsets(
            left: Int, top: Int, right: Int, bottom: Int, paywall: View, settings: View, a: MainActivity,
            v: View, insets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val bars = systemBars(insets)
            for (overlay in listOf(v, paywall, settings)) {
                // For example, with a gate base top of 16 and a status bar of 24, the gate, the
                // paywall and the settings overlay all get a top padding of 40.
                overlay.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            }
            return insets
        }
        @JvmStatic fun applyDangerBannerInsets(paddingTop: Int, paddingBottom: Int, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // The banner moves below the status bar, but its bottom padding stays at the captured
            // base whatever the navigation bar is.
            v.setPadding(v.paddingLeft, paddingTop + systemBars(insets).top, v.paddingRight, paddingBottom)
            return insets
        }
        @JvmStatic fun applyNavHudInsets(paddingTop: Int, paddingBottom: Int, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = systemBars(insets)
            // The HUD clears both bars, since it can sit against either edge.
            v.setPadding(v.paddingLeft, paddingTop + bars.top, v.paddingRight, paddingBottom + bars.bottom)
            return insets
        }

        // Saved CSV files (DashcamFileFilter 5/6): getExternalFilesDir(null)/zenmetor_logs/zenmetor_*.csv
        @JvmStatic fun isSavedCsvFile(file: File): Boolean =
            file.isFile && file.name.startsWith("zenmetor_") && file.name.endsWith(".csv")
        /**
         * A zero-byte log still counts as a saved file but is not offered for sharing.
         */
        @JvmStatic fun isCsvShareable(file: File): Boolean = isSavedCsvFile(file) && file.length() > 0
    }
}
