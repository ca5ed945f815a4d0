/*
 * Holds Android resource identifiers as static int fields, grouped into nested classes by resource
 * type in the same shape as a generated R class. Nothing here computes anything: other code reads
 * a field and passes the int to resource lookups or view searches. Every field is a mutable static
 * rather than a final constant, so none can appear as a switch case label, and an assignment
 * anywhere would change what every later reader sees. Each value must match the identifier
 * packaged for that resource, or lookups with it fail with Resources.NotFoundException.
 */
package com.zenmetor.bridge;

public final class AppResources {
    /**
     * Private constructors here and in every nested class mean none of these classes can be
     * instantiated from outside; only their static fields are meant to be used.
     */
    private AppResources() {}

    /**
     * Palette color ids. Each value identifies a color resource and is not itself an ARGB color:
     * passing it straight to Paint.setColor or a similar setter paints whatever color those bits
     * happen to encode, so resolve it with Context.getColor first. The twelve values run
     * consecutively from 2131099714 to 2131099725 in name order, but code should still read each
     * one by its field rather than by an offset from another.
     */
    public static final class color {
        public static int cp_accent = 2131099714;
        public static int cp_accent_dark = 2131099715;
        public static int cp_amber = 2131099716;
        public static int cp_bg = 2131099717;
        public static int cp_border = 2131099718;
        public static int cp_green = 2131099719;
        public static int cp_muted = 2131099720;
        public static int cp_purple = 2131099721;
        public static int cp_red = 2131099722;
        public static int cp_surface = 2131099723;
        public static int cp_text = 2131099724;
        public static int cp_tile = 2131099725;
        private color() {}
    }

    /**
     * Drawable ids, passed to calls such as setBackgroundResource rather than used as colors. The
     * values rise in name order but are not contiguous: they jump after bg_tile and again after
     * ic_launcher_full. No id can therefore be derived arithmetically from its neighbor.
     */
    public static final class drawable {
        public static int bg_card = 2131230844;
        public static int bg_hero_gradient = 2131230845;
        public static int bg_pill_amber = 2131230846;
        public static int bg_pill_idle = 2131230847;
        public static int bg_pill_live = 2131230848;
        public static int bg_premium_active = 2131230849;
        public static int bg_premium_locked = 2131230850;
        public static int bg_tile = 2131230851;
        public static int ic_launcher_background = 2131230896;
        public static int ic_launcher_foreground = 2131230897;
        public static int ic_launcher_full = 2131230898;
        public static int ic_nav_home = 2131230906;
        public static int ic_nav_live = 2131230907;
        public static int ic_nav_navigate = 2131230908;
        public static int ic_nav_sensors = 2131230909;
        private drawable() {}
    }

    /**
     * View ids, listed in name order and grouped by prefixes such as gate, home, nav, navHud,
     * paywall and plan. A view found with one of these ids exists only if the inflated layout
     * declares that id; otherwise the search returns null.
     */
    public static final class id {
        /**
         * The two account ids are consecutive, 2131296304 and 2131296305.
         */
        public static int accountStatusText = 2131296304;
        public static int accountUidText = 2131296305;
        /**
         * The seven ad_ ids run consecutively from 2131296326 to 2131296332, while the anchoredAd
         * pair lies well past them. Look each one up by name.
         */
        public static int ad_advertiser = 2131296326;
        public static int ad_app_icon = 2131296327;
        public static int ad_badge = 2131296328;
        public static int ad_body = 2131296329;
        public static int ad_call_to_action = 2131296330;
        public static int ad_headline = 2131296331;
        public static int ad_media = 2131296332;
        public static int anchoredAdContainer = 2131296340;
        public static int anchoredAdWrapper = 2131296341;
        public static int authGateOverlay = 2131296347;
        public static int autoNightCheckbox = 2131296352;
        public static int bleHeaderText = 2131296357;
        public static int bleListText = 2131296358;
        public static int bottomNav = 2131296361;
        public static int bridgeUrlInput = 2131296363;
        public static int clearCacheButton = 2131296383;
        public static int clearTripsButton = 2131296384;
        public static int closeSettingsButton = 2131296389;
        public static int compassDialView = 2131296391;
        public static int compassFieldText = 2131296392;
        public static int compassHeadingText = 2131296393;
        public static int crashDetectCheckbox = 2131296404;
        public static int csvRecordCheckbox = 2131296405;
        public static int dashcamLockButton = 2131296410;
        public static int dashcamStatusText = 2131296411;
        public static int dashcamToggleButton = 2131296412;
        public static int deleteAccountButton = 2131296418;
        public static int downloadOfflineButton = 2131296432;
        public static int driverEventsText = 2131296439;
        public static int driverScoreText = 2131296440;
        public static int driverSpeedText = 2131296441;
        public static int dynamicSpeedLimitCheckbox = 2131296443;
        public static int emailInput = 2131296451;
        public static int emailSignInButton = 2131296452;
        /**
         * These fourteen gate ids run consecutively from 2131296479 to 2131296492. The separate
         * authGateOverlay id is far below them, so the overlay and its fields are distinct
         * lookups.
         */
        public static int gateEmailInput = 2131296479;
        public static int gateEmailSignInButton = 2131296480;
        public static int gateGoogleSignInButton = 2131296481;
        public static int gateOtpContainer = 2131296482;
        public static int gateOtpInput = 2131296483;
        public static int gatePasswordInput = 2131296484;
        public static int gatePhoneInput = 2131296485;
        public static int gatePrivacyLink = 2131296486;
        public static int gateSendOtpButton = 2131296487;
        public static int gateSkipButton = 2131296488;
        public static int gateStatusText = 2131296489;
        public static int gateSubtitleText = 2131296490;
        public static int gateTitleText = 2131296491;
        public static int gateVerifyOtpButton = 2131296492;
        public static int globalDangerBanner = 2131296495;
        public static int globalDangerDetail = 2131296496;
        public static int globalDangerDismissBtn = 2131296497;
        public static int globalDangerTitle = 2131296498;
        public static int gnssBandsText = 2131296499;
        public static int gnssHardwareText = 2131296500;
        public static int googleKeyInput = 2131296502;
        public static int googleKeyStatusText = 2131296503;
        public static int googleSignInButton = 2131296504;
        public static int gpsAccValue = 2131296505;
        public static int gpsCoordsValue = 2131296506;
        public static int gpsSatsValue = 2131296507;
        public static int heroGrade = 2131296513;
        public static int heroRsrp = 2131296514;
        public static int heroTechBand = 2131296515;
        /**
         * The home ids span 2131296519 to 2131296550 but skip a value after homeAccountPill.
         * Iterating by range would therefore hit an id that is not in this class.
         */
        public static int homeAccountPill = 2131296519;
        public static int homeFeatCrashText = 2131296521;
        public static int homeFeatDangerText = 2131296522;
        public static int homeFeatDashcamText = 2131296523;
        public static int homeFeatLiveText = 2131296524;
        public static int homeGpsStat = 2131296525;
        public static int homeGreetingText = 2131296526;
        public static int homeModeStat = 2131296527;
        public static int homeNativeAdContainer = 2131296528;
        public static int homePremiumActionBtn = 2131296529;
        public static int homePremiumBannerCard = 2131296530;
        public static int homePremiumSubtitle = 2131296531;
        public static int homePremiumTitle = 2131296532;
        public static int homeProtectedActionsRow = 2131296533;
        public static int homeQuickDashcamBtn = 2131296534;
        public static int homeQuickHomeBtn = 2131296535;
        public static int homeQuickLiveShareBtn = 2131296536;
        public static int homeQuickWorkBtn = 2131296537;
        public static int homeSafetyShieldCard = 2131296538;
        public static int homeScoreBadge = 2131296539;
        public static int homeShieldBadge = 2131296540;
        public static int homeSignalStat = 2131296541;
        public static int homeSpeedLimitBadge = 2131296542;
        public static int homeSpeedValue = 2131296543;
        public static int homeStartNavButton = 2131296544;
        public static int homeSubGreetingText = 2131296545;
        public static int homeToolLiveBtn = 2131296546;
        public static int homeToolMapBtn = 2131296547;
        public static int homeToolSensorsBtn = 2131296548;
        public static int homeToolSettingsBtn = 2131296549;
        public static int homeUnlockSafetyButton = 2131296550;
        public static int livePill = 2131296580;
        public static int logMetaText = 2131296581;
        public static int mainContentFrame = 2131296583;
        public static int medicalNoteInput = 2131296610;
        public static int metricRsrq = 2131296612;
        public static int metricRssi = 2131296613;
        public static int metricSinr = 2131296614;
        public static int motionSummaryText = 2131296623;
        public static int nativeMapView = 2131296649;
        public static int navActiveBanner = 2131296650;
        public static int navActiveBottom = 2131296651;
        public static int navActiveDestText = 2131296652;
        public static int navActiveEtaText = 2131296653;
        public static int navAltRoutesList = 2131296654;
        public static int navAltRoutesScroll = 2131296655;
        public static int navAvoidHighwaysBtn = 2131296656;
        public static int navAvoidTollsBtn = 2131296657;
        public static int navBrowseBottomRight = 2131296658;
        public static int navBrowseTop = 2131296659;
        public static int navCarModeBtn = 2131296660;
        /**
         * The ten navChip ids are consecutive, from 2131296661 for navChipAtm to 2131296670 for
         * navChipWork.
         */
        public static int navChipAtm = 2131296661;
        public static int navChipEv = 2131296662;
        public static int navChipFood = 2131296663;
        public static int navChipFuel = 2131296664;
        public static int navChipHome = 2131296665;
        public static int navChipHospital = 2131296666;
        public static int navChipOffline = 2131296667;
        public static int navChipPark = 2131296668;
        public static int navChipSaved = 2131296669;
        public static int navChipWork = 2131296670;
        public static int navClearWaypointBtn = 2131296671;
        public static int navDirectionsFab = 2131296672;
        public static int navExitBtn = 2131296673;
        public static int navHighwayShield = 2131296674;
        /**
         * The twenty-three navHud ids run consecutively from 2131296675 to 2131296697.
         */
        public static int navHudAlertBanner = 2131296675;
        public static int navHudAlertDetail = 2131296676;
        public static int navHudAlertTitle = 2131296677;
        public static int navHudBtn = 2131296678;
        public static int navHudDirectionsBox = 2131296679;
        public static int navHudExitBtn = 2131296680;
        public static int navHudLimit = 2131296681;
        public static int navHudMeta = 2131296682;
        public static int navHudMiniMap = 2131296683;
        public static int navHudMirrorBtn = 2131296684;
        public static int navHudMirrorContainer = 2131296685;
        public static int navHudNextTurn = 2131296686;
        public static int navHudOverlay = 2131296687;
        public static int navHudRouteBtn = 2131296688;
        public static int navHudRouteProgress = 2131296689;
        public static int navHudSosBtn = 2131296690;
        public static int navHudSpeed = 2131296691;
        /**
         * navHudStep1, navHudStep2 and navHudStep3 each have their own id, so code that walks the
         * steps must list all three fields rather than add an index to the first.
         */
        public static int navHudStep1 = 2131296692;
        public static int navHudStep2 = 2131296693;
        public static int navHudStep3 = 2131296694;
        public static int navHudTurnArrow = 2131296695;
        public static int navHudTurnDist = 2131296696;
        public static int navHudTurnStreet = 2131296697;
        public static int navMidSearchBtn = 2131296698;
        /**
         * The four navMode ids are consecutive, 2131296699 to 2131296702, in name order Bike,
         * Cycle, Drive, Walk.
         */
        public static int navModeBike = 2131296699;
        public static int navModeCycle = 2131296700;
        public static int navModeDrive = 2131296701;
        public static int navModeWalk = 2131296702;
        public static int navMyLocationBtn = 2131296703;
        public static int navNextTurnArrow = 2131296704;
        public static int navNextTurnStrip = 2131296705;
        public static int navNextTurnText = 2131296706;
        public static int navOverviewBtn = 2131296707;
        public static int navPlaceAddr = 2131296708;
        public static int navPlaceCloseBtn = 2131296709;
        public static int navPlaceDirectionsBtn = 2131296710;
        public static int navPlaceMeta = 2131296711;
        public static int navPlaceSaveFavBtn = 2131296712;
        public static int navPlaceSheet = 2131296713;
        public static int navPlaceStartBtn = 2131296714;
        public static int navPlaceTitle = 2131296715;
        public static int navQuickChipsScroll = 2131296716;
        public static int navRecenterBtn = 2131296717;
        public static int navReportBtn = 2131296718;
        public static int navRerouteBtn = 2131296719;
        public static int navResultsList = 2131296720;
        public static int navResultsScroll = 2131296721;
        public static int navRfLayerBtn = 2131296722;
        public static int navRightControls = 2131296723;
        public static int navRouteCloseBtn = 2131296724;
        public static int navRouteCostText = 2131296725;
        public static int navRouteEtaText = 2131296726;
        public static int navRouteSheet = 2131296727;
        public static int navRouteStopsBtn = 2131296728;
        public static int navRouteSummaryText = 2131296729;
        public static int navSearchBackBtn = 2131296730;
        public static int navSearchClearBtn = 2131296731;
        public static int navSearchGoBtn = 2131296732;
        public static int navSearchInput = 2131296733;
        public static int navSearchPillRow = 2131296734;
        public static int navSearchPinIcon = 2131296735;
        public static int navSearchVoiceBtn = 2131296736;
        public static int navSetHomeBtn = 2131296737;
        public static int navSetWorkBtn = 2131296738;
        public static int navShareLocBtn = 2131296739;
        public static int navSosBtn = 2131296740;
        public static int navSpeedHud = 2131296741;
        public static int navSpeedLimitText = 2131296742;
        public static int navSpeedValue = 2131296743;
        public static int navStartActiveBtn = 2131296744;
        public static int navStepsBtn = 2131296745;
        public static int navStepsList = 2131296746;
        public static int navStepsScroll = 2131296747;
        public static int navStyleBtn = 2131296748;
        public static int navTurnArrow = 2131296749;
        public static int navTurnDist = 2131296750;
        public static int navTurnStreet = 2131296751;
        public static int navVoiceLangBtn = 2131296752;
        public static int navVoiceToggleBtn = 2131296753;
        public static int navWaypointStrip = 2131296754;
        public static int navWaypointText = 2131296755;
        public static int navWeatherPill = 2131296756;
        /**
         * The underscore nav_ ids differ from the camel-case tab ids; for example nav_map is
         * 2131296759 while tabMap is 2131296937. Using one in place of the other targets a
         * different view.
         */
        public static int nav_home = 2131296757;
        public static int nav_live = 2131296758;
        public static int nav_map = 2131296759;
        public static int nav_sensors = 2131296760;
        public static int nearbyAlertsCheckbox = 2131296768;
        public static int neighborsHeaderText = 2131296769;
        public static int neighborsListText = 2131296770;
        public static int obdConnectButton = 2131296778;
        public static int obdDtcText = 2131296779;
        public static int obdMetricsText = 2131296780;
        public static int obdStatusText = 2131296781;
        public static int offlineCacheStatusText = 2131296783;
        public static int otpCodeInput = 2131296802;
        public static int otpVerifyRow = 2131296803;
        public static int passwordInput = 2131296812;
        /**
         * The six paywall ids are consecutive, 2131296816 to 2131296821.
         */
        public static int paywallCloseBtn = 2131296816;
        public static int paywallDebugToggleBtn = 2131296817;
        public static int paywallManageBtn = 2131296818;
        public static int paywallRestoreBtn = 2131296819;
        public static int paywallStatusText = 2131296820;
        public static int paywallSubscribeBtn = 2131296821;
        public static int phoneNumberInput = 2131296824;
        public static int pipEnabledCheckbox = 2131296826;
        /**
         * planCard and planPrice each come in a monthly, quarterly and yearly triple, and every
         * entry has its own id. A card and its price must be looked up separately.
         */
        public static int planCardMonthly = 2131296827;
        public static int planCardQuarterly = 2131296828;
        public static int planCardYearly = 2131296829;
        public static int planPriceMonthly = 2131296830;
        public static int planPriceQuarterly = 2131296831;
        public static int planPriceYearly = 2131296832;
        public static int premiumPaywallOverlay = 2131296835;
        public static int presetUsbButton = 2131296836;
        public static int presetWifiButton = 2131296837;
        public static int quickSosButton = 2131296841;
        public static int recentTripsText = 2131296844;
        public static int refreshAgpsButton = 2131296846;
        public static int refreshLogsButton = 2131296847;
        public static int relayStatusText = 2131296848;
        public static int resetTripScoreButton = 2131296850;
        public static int safetyPremiumBadge = 2131296858;
        public static int saveGoogleKeyButton = 2131296859;
        public static int saveSosButton = 2131296860;
        public static int savedCsvListText = 2131296863;
        public static int sendOtpButton = 2131296885;
        public static int settingsButton = 2131296886;
        public static int settingsPremiumBadge = 2131296887;
        public static int settingsPremiumStatus = 2131296888;
        public static int settingsRestorePurchaseBtn = 2131296889;
        public static int settingsUpgradePremiumBtn = 2131296890;
        public static int shareLatestCsvButton = 2131296891;
        public static int shareLiveLinkButton = 2131296892;
        public static int shareTripButton = 2131296893;
        public static int signOutButton = 2131296898;
        public static int signalBar = 2131296899;
        public static int signalSparkView = 2131296900;
        public static int signedInActionsRow = 2131296901;
        public static int signedOutAuthContainer = 2131296902;
        public static int sosContactInput = 2131296910;
        public static int speedLimitInput = 2131296913;
        public static int statusText = 2131296929;
        /**
         * The tab ids are not contiguous: tabMap is 2131296937 and the next one, tabSensors, is
         * 2131296939.
         */
        public static int tabHome = 2131296935;
        public static int tabLive = 2131296936;
        public static int tabMap = 2131296937;
        public static int tabSensors = 2131296939;
        public static int tabSettings = 2131296940;
        public static int telemetryText = 2131296954;
        public static int testSosButton = 2131296955;
        public static int toggleStreamButton = 2131296977;
        public static int topAppBar = 2131296979;
        public static int topAppDivider = 2131296980;
        public static int topCarrierSub = 2131296981;
        public static int towerEnbPci = 2131296984;
        public static int towerFooter = 2131296985;
        public static int towerTacArfcn = 2131296986;
        public static int useGoogleCheckbox = 2131297002;
        public static int verifyOtpButton = 2131297004;
        private id() {}
    }

    /**
     * Layout ids: activity_main and view_native_banner_card, the only two in this class.
     */
    public static final class layout {
        public static int activity_main = 2131492892;
        public static int view_native_banner_card = 2131492988;
        private layout() {}
    }

    /**
     * The single menu id, with no other entries in this class.
     */
    public static final class menu {
        public static int bottom_nav_menu = 2131623936;
        private menu() {}
    }

    /**
     * Two launcher icon ids, the square one and the round one, which are consecutive values.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        private mipmap() {}
    }

    /**
     * These are ids of string resources, not the strings themselves. Reading admob_app_id or
     * google_api_key gives an int, and the text must be fetched through Resources.getString or
     * Context.getString. Concatenating the field directly would put the number into the text.
     */
    public static final class string {
        public static int admob_adaptive_banner_unit_id = 2131886107;
        public static int admob_app_id = 2131886108;
        public static int admob_mrec_fallback_unit_id = 2131886109;
        public static int admob_native_unit_id = 2131886110;
        public static int app_name = 2131886114;
        public static int btn_start = 2131886122;
        public static int btn_stop = 2131886123;
        public static int default_web_client_id = 2131886155;
        public static int gcm_defaultSenderId = 2131886164;
        public static int google_api_key = 2131886165;
        public static int google_app_id = 2131886166;
        public static int google_crash_reporting_api_key = 2131886167;
        public static int google_storage_bucket = 2131886168;
        public static int project_id = 2131886298;
        /**
         * The four status_ ids are consecutive, 2131886313 to 2131886316, and sit next to subtitle
         * and url_hint. btn_start and btn_stop form a separate consecutive pair.
         */
        public static int status_idle = 2131886313;
        public static int status_invalid_url = 2131886314;
        public static int status_permissions_needed = 2131886315;
        public static int status_streaming = 2131886316;
        public static int subtitle = 2131886317;
        public static int url_hint = 2131886318;
        private string() {}
    }

    /**
     * The single style id in this class.
     */
    public static final class style {
        public static int Theme_ZenmeTor = 2131952166;
        private style() {}
    }

    /**
     * Two XML resource ids. Like every other field here, each is a plain int and carries none of
     * the file's contents.
     */
    public static final class xml {
        public static int automotive_app_desc = 2132082688;
        public static int network_security_config = 2132082692;
        private xml() {}
    }
}
