/*
 * Shows AdMob ads in an activity's views. The home container gets a native ad, or a
 * medium-rectangle banner if the native load fails, and the anchored wrapper gets an adaptive
 * banner. initialize starts the SDK on an IO coroutine and passes a callback object to it. The
 * companion's static functions take the manager as an argument and do the loading work. Each load
 * only fills a container and sets nativeLoaded or adaptiveLoaded. applyVisibility alone decides
 * what is shown, from those flags and the context saved by updateContext, so load results and
 * context changes can arrive in any order.
 */
package com.zenmetor.bridge

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Manages the AdMob placements of the host activity:
 *
 *  Home container — native ad, falling back to an MREC banner when the native ad fails.
 *
 *  Anchored Adaptive Banner (anchored wrapper + anchored container) —
 *    shown only on the Live tab and the Sensors tab.
 *
 * When Ad-Free Premium is active, [destroyLoadedAds] tears down every loaded
 * ad view / [NativeAd] and no ads are loaded.
 */
class AdBannerManager(
    private val activity: Activity,
    private val homeAdContainer: FrameLayout,
    private val anchoredWrapper: View,
    private val anchoredContainer: FrameLayout,
) {

    // ── Internal state ────────────────────────────────────────────────────────

    private var initialized       = false
    /**
     * Set true when the adaptive banner loads. It is reset to false on a banner failure or by
     * destroyLoadedAds, and it gates the anchored wrapper.
     */
    private var adaptiveLoaded    = false
    /**
     * Shared by both home variants: set true when either the native ad or the MREC fallback loads.
     * It goes back to false only in destroyLoadedAds, never on a failed load.
     */
    private var nativeLoaded      = false
    /** True when Ad-Free Premium is active — all ads suppressed. */
    private var isAdFreePremium   = false
    /** Held so [updateContext] can call [initialize] after premium is revoked at runtime. */
    private var initScope: CoroutineScope? = null

    /**
     * Each of these three references is kept so it can be paused, resumed or destroyed. Each
     * loader destroys the previous object before storing a new one.
     */
    private var adaptiveAdView:    AdView? = null
    private var mrecFallbackAdView: AdView? = null
    private var currentNativeAd:   NativeAd? = null

    // Track the last-known tab/state so updateContext can be called incrementally
    private var lastActiveTabId: Int     = R.id.nav_home
    private var lastSettingsOpen: Boolean = false
    private var lastInPip:        Boolean = false
    /**
     * Stores a derived flag, not the speed itself. See updateContext for the threshold.
     */
    private var isDrivingFast:    Boolean = false
    private var lastAuthGateVisible: Boolean = false

    /**
     * Initializes the Mobile Ads SDK once and then loads the ads.
     *
     * Pass [isAdFreePremium] = true to skip all ad loading.
     */
    fun initialize(scope: CoroutineScope, isAdFreePremium: Boolean = false) {
        // The scope is stored even on the premium path, so a later updateContext can start ads
        // with it if premium is lifted.
        this.initScope = scope
        this.isAdFreePremium = isAdFreePremium
        // Returns before initialized is set, so the SDK stays uninitialized and a later revocation
        // of premium still triggers the first initialization.
        if (isAdFreePremium) {
            android.util.Log.i(TAG, "Ad-Free Premium active — skipping ad load")
            applyVisibility()
            return
        }
        // Set before the coroutine starts, so a second call made while initialization is still
        // running returns here instead of launching it twice.
        if (initialized) return
        initialized = true
        // SDK initialization runs off the main thread. The completion path then has to move back
        // to the UI thread before it touches views.
        scope.launch(Dispatchers.IO) {
            try {
                MobileAds.initialize(activity.applicationContext, AdBannerCallback(this@AdBannerManager))
            } catch (e: Throwable) {
                android.util.Log.w(TAG, "MobileAds.initialize failed: ${e.message}")
            }
        }
    }

    /** Releases all loaded ad objects. */
    fun onDestroy() {
        // Unlike destroyLoadedAds, this leaves the loaded flags and the containers' child views as
        // they are.
        adaptiveAdView?.destroy()
        mrecFallbackAdView?.destroy()
        currentNativeAd?.destroy()
        adaptiveAdView     = null
        mrecFallbackAdView = null
        currentNativeAd    = null
    }

    /** Pauses the banner ad views. */
    fun onPause()  { adaptiveAdView?.pause(); mrecFallbackAdView?.pause() }
    /** Resumes the banner ad views. */
    fun onResume() { adaptiveAdView?.resume(); mrecFallbackAdView?.resume() }

    /**
     * Call whenever the active tab, settings visibility, PiP state, speed, auth gate
     * or premium state changes. Tears down loaded ads under premium, initializes
     * when premium is lifted before initialization, and updates visibility.
     */
    fun updateContext(
        activeTabId:     Int,
        settingsOpen:    Boolean,
        inPip:           Boolean,
        currentSpeedKmh: Double,
        authGateVisible: Boolean,
        adFreePremium:   Boolean,
    ) {
        lastActiveTabId      = activeTabId
        lastSettingsOpen     = settingsOpen
        lastInPip            = inPip
        // The comparison is strict: 15.0 km/h counts as not driving fast, while 15.1 km/h hides
        // both placements.
        isDrivingFast        = currentSpeedKmh > 15.0
        lastAuthGateVisible  = authGateVisible
        isAdFreePremium      = adFreePremium
        // Runs on every call while premium is active. Repeat calls are harmless because the
        // references are already null.
        if (isAdFreePremium) destroyLoadedAds() else {
            // Premium revoked at runtime — reload ads that were skipped at startup.
            if (!initialized) initScope?.let { initialize(it, isAdFreePremium = false) }
        }
        // Always runs last, so the containers reflect the context values just stored.
        applyVisibility()
    }

    // ── Ad-Free Premium: tear down all loaded ads ─────────────────────────────

    private fun destroyLoadedAds() {
        adaptiveAdView?.destroy()
        mrecFallbackAdView?.destroy()
        currentNativeAd?.destroy()
        adaptiveAdView     = null
        mrecFallbackAdView = null
        currentNativeAd    = null
        nativeLoaded       = false
        adaptiveLoaded     = false
        // Detaches the destroyed views. Because both flags are now false, applyVisibility then
        // hides the containers.
        homeAdContainer.removeAllViews()
        anchoredContainer.removeAllViews()
    }

    // ── Visibility ────────────────────────────────────────────────────────────

    /**
     * Apply current visibility rules to the ad containers.
     * Never loads or destroys ads — only shows/hides containers.
     */
    internal fun applyVisibility() {
        // Home ad — Home tab only, not in settings/PiP/driving/auth/premium
        val nativeVisible = !isAdFreePremium &&
                            !isDrivingFast &&
                            !lastInPip &&
                            !lastSettingsOpen &&
                            !lastAuthGateVisible &&
                            nativeLoaded &&
                            lastActiveTabId == R.id.nav_home
        // GONE keeps the hidden container from taking layout space. For example, on the Home tab
        // with the ad loaded but settings open, the container becomes GONE.
        homeAdContainer.visibility = if (nativeVisible) View.VISIBLE else View.GONE

        // Anchored Adaptive Banner — Live or Sensors tab, not in settings/PiP/driving/auth/premium
        val anchoredVisible = !isAdFreePremium &&
                              !isDrivingFast &&
                              !lastInPip &&
                              !lastSettingsOpen &&
                              !lastAuthGateVisible &&
                              adaptiveLoaded &&
                              (lastActiveTabId == R.id.nav_live ||
                               lastActiveTabId == R.id.nav_sensors)
        // Toggles the wrapper, not anchoredContainer, which holds the AdView itself.
        anchoredWrapper.visibility = if (anchoredVisible) View.VISIBLE else View.GONE
    }

    // ── Anchored Adaptive Banner ──────────────────────────────────────────────

    private fun loadAnchoredAdaptiveBanner() {
        // Posted to the container's queue so the width is read after pending layout.
        // runLoadAnchoredAdaptiveBanner still falls back to the screen width if the width is 0.
        anchoredContainer.post(AdBannerRunnable(this, 1))
    }

    // ── Home: Native Ad → MREC fallback ───────────────────────────────────────

    private fun loadHomeNativeAd() {
        try {
            // A loaded ad goes to ResultCallback. A failure goes to the listener below, which
            // switches to the MREC fallback.
            val adLoader = AdLoader.Builder(activity, activity.getString(R.string.admob_native_unit_id))
                .forNativeAd(ResultCallback(this, 0))
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        android.util.Log.w(TAG, "NativeAd failed (${error.code}): ${error.message}; falling back to MREC")
                        // A failure reported after the activity is closing adds no new view.
                        if (!activity.isDestroyed && !activity.isFinishing) loadHomeMrecFallback()
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        } catch (e: Throwable) {
            // A failure while building or starting the loader also falls back.
            // loadHomeMrecFallback checks the activity state itself.
            android.util.Log.w(TAG, "loadHomeNativeAd failed: ${e.message}")
            loadHomeMrecFallback()
        }
    }

    /**
     * Fills each asset view of the inflated card and hides views whose asset is null or blank. The
     * ad is bound only after every view is registered and filled.
     */
    private fun populateNativeAdView(ad: NativeAd, adView: NativeAdView) {
        val headlineView   = adView.findViewById<TextView>(R.id.ad_headline)
        val bodyView       = adView.findViewById<TextView>(R.id.ad_body)
        val cta            = adView.findViewById<Button>(R.id.ad_call_to_action)
        val iconView       = adView.findViewById<ImageView>(R.id.ad_app_icon)
        val advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)
        val mediaView      = adView.findViewById<MediaView>(R.id.ad_media)

        // Register the views with the NativeAdView so AdMob can track impressions
        adView.headlineView      = headlineView
        adView.bodyView          = bodyView
        adView.callToActionView  = cta
        adView.iconView          = iconView
        adView.advertiserView    = advertiserView
        adView.mediaView         = mediaView

        // The headline view is never hidden; a null headline becomes empty text.
        headlineView.text = ad.headline ?: ""
        if (!ad.body.isNullOrBlank()) {
            bodyView.text       = ad.body
            bodyView.visibility = View.VISIBLE
        } else {
            bodyView.visibility = View.GONE
        }
        if (!ad.callToAction.isNullOrBlank()) {
            cta.text       = ad.callToAction
            cta.visibility = View.VISIBLE
        } else {
            cta.visibility = View.GONE
        }
        if (ad.icon != null) {
            iconView.setImageDrawable(ad.icon!!.drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
        // A null or blank advertiser shows the "Sponsored" label, so this view always has text.
        advertiserView.text = ad.advertiser?.takeIf { it.isNotBlank() } ?: "Sponsored"
        if (ad.mediaContent != null) {
            mediaView.setMediaContent(ad.mediaContent!!)
            mediaView.visibility = View.VISIBLE
        } else {
            mediaView.visibility = View.GONE
        }

        // Called after the asset views are registered with adView and filled.
        adView.setNativeAd(ad)
    }

    private fun loadHomeMrecFallback() {
        // Returns without building a view once the activity is closing.
        if (activity.isDestroyed || activity.isFinishing) return
        try {
            // The previous fallback is destroyed first, so at most one MREC view is held at a
            // time.
            mrecFallbackAdView?.destroy()
            val adView = AdView(activity).apply {
                setAdSize(AdSize.MEDIUM_RECTANGLE)
                setAdUnitId(activity.getString(R.string.admob_mrec_fallback_unit_id))
                setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        // Uses the same flag as the native ad, so the home container shows
                        // whichever of the two loaded.
                        nativeLoaded = true
                        android.util.Log.i(TAG, "Home MREC fallback loaded")
                        applyVisibility()
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // On failure the AdView stays in the container and nativeLoaded is left as
                        // it was.
                        android.util.Log.w(TAG, "MREC fallback failed (${error.code}): ${error.message}")
                    }
                })
            }
            mrecFallbackAdView = adView
            // A medium rectangle has a fixed 300x250 dp size, so it wraps its content and is
            // centered horizontally in a wider container.
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL)
            // Clears any earlier native card or fallback before adding this view.
            homeAdContainer.removeAllViews()
            homeAdContainer.addView(adView, params)
            adView.loadAd(AdRequest.Builder().build())
        } catch (e: Throwable) {
            android.util.Log.w(TAG, "loadHomeMrecFallback error: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AdBannerManager"

        /** MobileAds initialisation completed (AdBannerCallback): load the ads on the UI thread. */
        @JvmStatic
        fun onInitializationComplete(manager: AdBannerManager, status: InitializationStatus): Unit = with(manager) {
            // Skips loading if the activity is closing or premium was turned on while
            // initialization ran. The status argument is not read.
            if (!activity.isDestroyed && !activity.isFinishing && !isAdFreePremium) {
                // The completion callback may arrive off the main thread, and loading creates
                // views, so the work moves to the UI thread.
                activity.runOnUiThread(AdBannerRunnable(manager, 0))
            }
        }

        /** AdBannerRunnable 0: the first load of both placements. */
        @JvmStatic
        fun loadAds(manager: AdBannerManager): Unit = with(manager) {
            // Checks the same conditions again, because this runs later than the check in
            // onInitializationComplete.
            if (!activity.isDestroyed && !activity.isFinishing && !isAdFreePremium) {
                loadHomeNativeAd()
                loadAnchoredAdaptiveBanner()
            }
        }

        /** AdBannerRunnable 1, posted on the anchored container once it is laid out. */
        @JvmStatic
        fun runLoadAnchoredAdaptiveBanner(manager: AdBannerManager): Unit = with(manager) {
            if (activity.isDestroyed || activity.isFinishing) return
            try {
                val metrics  = activity.resources.displayMetrics
                // Converts pixels to dp. For example, a 1080 px container at density 2.75 gives
                // 392 dp. An unmeasured container uses the screen width instead, and any result
                // below 320, such as 300, becomes 320.
                val adWidthDp = if (anchoredContainer.width > 0) {
                    (anchoredContainer.width / metrics.density).toInt()
                } else {
                    (metrics.widthPixels / metrics.density).toInt()
                }.coerceAtLeast(320)

                // The SDK picks the banner height for this width and the current orientation.
                val adSize   = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDp)
                // Destroys the previous banner so that repeated posts do not leave extra AdViews
                // alive.
                adaptiveAdView?.destroy()
                val adView = AdView(activity).apply {
                    setAdUnitId(activity.getString(R.string.admob_adaptive_banner_unit_id))
                    setAdSize(adSize)
                    setAdListener(object : AdListener() {
                        override fun onAdLoaded() {
                            adaptiveLoaded = true
                            android.util.Log.i(TAG, "Anchored Adaptive Banner loaded")
                            applyVisibility()
                        }
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            android.util.Log.w(TAG, "Anchored Adaptive Banner failed (${error.code}): ${error.message}")
                            // Resetting the flag hides the wrapper, even if an earlier banner had
                            // loaded.
                            adaptiveLoaded = false
                            applyVisibility()
                        }
                    })
                }
                adaptiveAdView = adView
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL)
                // Replaces any earlier banner view in the container.
                anchoredContainer.removeAllViews()
                anchoredContainer.addView(adView, params)
                adView.loadAd(AdRequest.Builder().build())
            } catch (e: Throwable) {
                android.util.Log.w(TAG, "loadAnchoredAdaptiveBanner error: ${e.message}")
            }
        }

        /** The native loader's listener (ResultCallback) hands each loaded ad here. */
        @JvmStatic
        fun onHomeNativeAdLoaded(manager: AdBannerManager, nativeAd: NativeAd): Unit = with(manager) {
            // An ad delivered while the activity is closing is destroyed right away and never
            // stored or shown.
            if (activity.isDestroyed || activity.isFinishing) {
                nativeAd.destroy(); return
            }
            // The previous native ad is destroyed before the new one replaces it in
            // currentNativeAd.
            currentNativeAd?.destroy()
            currentNativeAd = nativeAd

            // The card is inflated with the container as parent so it gets layout params, but it
            // is not attached. It is added below after it is populated.
            val nativeView = LayoutInflater.from(activity)
                .inflate(R.layout.view_native_banner_card, homeAdContainer, false) as NativeAdView
            populateNativeAdView(nativeAd, nativeView)
            // Removes whatever the container held, including an MREC fallback view, before the
            // native card is added.
            homeAdContainer.removeAllViews()
            homeAdContainer.addView(nativeView)
            // Set after the card is in place, so applyVisibility never shows an empty home
            // container.
            nativeLoaded = true
            android.util.Log.i(TAG, "Home NativeAd loaded")
            applyVisibility()
        }
    }
}
