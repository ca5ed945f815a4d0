/*
 * Mirrors the navigation state published on HudNavigationStateBus onto an Android Auto navigation
 * screen. When the screen is created, it registers a NavigationManager callback and collects bus
 * snapshots on the main thread. Each snapshot is stored in latest and pushed to the car by
 * syncClusterAndAlerts, which shows new alerts as toasts and calls navigationStarted, updateTrip
 * or navigationEnded. Then invalidate() makes the host call onGetTemplate, which rebuilds the
 * template from latest. Action-strip buttons and the host's stop callback send fixed command
 * strings back through dispatchCarAction, and navStartedOnCar keeps navigationEnded paired with a
 * successful navigationStarted, including on destroy.
 */
package com.zenmetor.bridge.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.TimeZone
import kotlin.math.max

class ZenmeTorCarHudScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Main.immediate runs
     * collection on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val navManager: NavigationManager = carContext.getCarService(NavigationManager::class.java)
    private var collectJob: Job? = null

    /**
     * Seeded from the bus's current value so a template requested before collection starts still
     * has data.
     */
    private var latest: HudNavSnapshot = HudNavigationStateBus.state.value
    /**
     * Timestamp of the last alert toasted; starting at 0 lets any alert with a positive timestamp
     * show once.
     */
    private var lastAlertTs: Long = 0L
    /**
     * Set only after navigationStarted returns without throwing, and used to decide whether
     * navigationEnded must be sent.
     */
    private var navStartedOnCar = false

    private fun buildStep(instruction: String, maneuverRaw: String): Step {
        val maneuvType = mapManeuverType(maneuverRaw)
        // The library rejects roundabout enter-and-exit maneuvers without an exit number, and the
        // hint carries none, so exit 1 is supplied.
        val maneuv = Maneuver.Builder(maneuvType)
            .apply { if (maneuvType == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW) setRoundaboutExitNumber(1) }
            .build()
        return Step.Builder(instruction).setManeuver(maneuv).build()
    }

    // Returns Android Auto maneuver type ids for a free-text maneuver hint.
    private fun mapManeuverType(raw: String): Int {
        // Order matters: sharp and slight are tested before plain left or right, so "Slight Right"
        // gives TYPE_TURN_SLIGHT_RIGHT. Any u-turn maps to the right-hand variant, and empty or
        // unknown text falls through to straight.
        val s = raw.lowercase()
        return when {
            s.contains("sharp") && s.contains("left") -> Maneuver.TYPE_TURN_SHARP_LEFT
            s.contains("sharp") && s.contains("right") -> Maneuver.TYPE_TURN_SHARP_RIGHT
            s.contains("slight") && s.contains("left") -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            s.contains("slight") && s.contains("right") -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            s.contains("uturn") || s.contains("u-turn") -> Maneuver.TYPE_U_TURN_RIGHT
            s.contains("roundabout") -> Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
            s.contains("left") -> Maneuver.TYPE_TURN_NORMAL_LEFT
            s.contains("right") -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            s.contains("arrive") -> Maneuver.TYPE_DESTINATION
            else -> Maneuver.TYPE_STRAIGHT
        }
    }

    private fun buildEstimate(distanceMeters: Double, etaSec: Int): TravelEstimate {
        // The arrival time is now plus etaSec seconds in the device's default zone; the 1000L
        // factor makes the product a Long, so large etaSec values cannot overflow Int.
        val eta = DateTimeWithZone.create(System.currentTimeMillis() + etaSec * 1000L, TimeZone.getDefault())
        return TravelEstimate.Builder(toCarDistance(distanceMeters), eta)
            .setRemainingTimeSeconds(etaSec.toLong())
            .build()
    }

    private fun syncClusterAndAlerts(snapshot: HudNavSnapshot) {
        // Only alerts newer than the last one shown and with a non-blank title are toasted, so a
        // repeated snapshot with the same timestamp shows nothing.
        if (snapshot.alertTimestampMs > lastAlertTs && snapshot.alertTitle.isNotBlank()) {
            lastAlertTs = snapshot.alertTimestampMs
            CarToast.makeText(carContext, "${snapshot.alertTitle}: ${snapshot.alertDetail}", CarToast.LENGTH_LONG).show()
        }

        if (snapshot.isNavigating) {
            if (!navStartedOnCar) {
                // If navigationStarted throws, the flag stays false and the next navigating
                // snapshot retries it.
                try {
                    navManager.navigationStarted()
                    navStartedOnCar = true
                } catch (e: Exception) {
                }
            }

            // A fresh Trip is built for every snapshot; if any builder or updateTrip throws, only
            // that snapshot's update is dropped.
            try {
                val destination = Destination.Builder()
                    .setName(snapshot.destinationName.ifBlank { "Destination" })
                    .setAddress(snapshot.destinationAddress.ifBlank { snapshot.destinationName.ifBlank { "ZenmeTor Route" } })
                    .build()

                val step = buildStep(
                    instruction = snapshot.turnInstruction.ifBlank { "Continue on route" },
                    maneuverRaw = snapshot.turnManeuver,
                )

                // The time to the next turn is estimated from distance at 12 m/s with a 5 s floor.
                // For example, 300 m gives 25 s, while 30 m gives 2 s, which is raised to 5.
                val currentEstimate = buildEstimate(
                    distanceMeters = snapshot.turnDistanceM,
                    etaSec = max(5, (snapshot.turnDistanceM / 12.0).toInt()),
                )
                // The remaining duration is floored at 10 s, so 0 or negative values still give a
                // valid estimate.
                val destinationEstimate = buildEstimate(
                    distanceMeters = snapshot.remainingDistanceM,
                    etaSec = max(10, snapshot.remainingDurationS),
                )
                val trip = Trip.Builder()
                    .addDestination(destination, destinationEstimate)
                    .addStep(step, currentEstimate)
                    .setCurrentRoad(snapshot.turnInstruction.ifBlank { "ZenmeTor HUD" })
                    .build()
                navManager.updateTrip(trip)
            } catch (e: Exception) {
            }
        } else if (navStartedOnCar) {
            // The bus has stopped navigating after a start on the car. The flag is cleared even if
            // navigationEnded throws, so the end call is not retried.
            try {
                navManager.navigationEnded()
            } catch (e: Exception) {
            }
            navStartedOnCar = false
        }
    }

    init {
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {
                navManager.setNavigationManagerCallback(object : NavigationManagerCallback {
                    // The host has stopped navigation itself, so the flag is cleared without
                    // calling navigationEnded, and the bus is asked to end the route.
                    override fun onStopNavigation() {
                        navStartedOnCar = false
                        HudNavigationStateBus.dispatchCarAction("end_route")
                    }

                    override fun onAutoDriveEnabled() = Unit
                })
                // For each snapshot, latest is assigned before invalidate(), so the template
                // rebuilt afterwards reflects the same snapshot just sent to the cluster.
                collectJob = scope.launch {
                    HudNavigationStateBus.state.collectLatest { snapshot ->
                        latest = snapshot
                        syncClusterAndAlerts(snapshot)
                        invalidate()
                    }
                }
            }

            // Ends car navigation if it is still marked as started, then stops collection and the
            // whole scope, so no snapshot is processed after destroy.
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                if (navStartedOnCar) {
                    try {
                        navManager.navigationEnded()
                    } catch (e: Exception) {
                    }
                    navStartedOnCar = false
                }
                collectJob?.cancel()
                scope.cancel()
            }
        })
    }

    override fun onGetTemplate(): Template {
        // Read once so the action strip and the routing info come from the same snapshot.
        val nav = latest
        val actionStrip = ActionStrip.Builder()
            .apply {
                // While navigating, the strip offers Reroute and End; otherwise it offers the Home
                // and Work shortcuts.
                if (nav.isNavigating) {
                    addAction(
                        Action.Builder()
                            .setTitle("Reroute")
                            .setOnClickListener { dispatchRerouteCommand() }
                            .build(),
                    )
                    addAction(
                        Action.Builder()
                            .setTitle("End")
                            .setBackgroundColor(CarColor.RED)
                            .setOnClickListener { dispatchEndRouteCommand() }
                            .build(),
                    )
                } else {
                    addAction(
                        Action.Builder()
                            .setTitle("Home")
                            .setOnClickListener { dispatchNavHomeCommand() }
                            .build(),
                    )
                    addAction(
                        Action.Builder()
                            .setTitle("Work")
                            .setOnClickListener { dispatchNavWorkCommand() }
                            .build(),
                    )
                }
            }
            .build()

        val builder = NavigationTemplate.Builder()
            .setActionStrip(actionStrip)
            .setBackgroundColor(CarColor.PRIMARY)

        // Routing info and the destination estimate are set only while navigating; otherwise the
        // template carries only the strip and background.
        if (nav.isNavigating) {
            val currentStep = buildStep(
                instruction = nav.turnInstruction.ifBlank { "Continue straight" },
                maneuverRaw = nav.turnManeuver,
            )
            val routing = RoutingInfo.Builder()
                .setCurrentStep(currentStep, toCarDistance(nav.turnDistanceM))
                .apply {
                    // A next step is shown only when its instruction is non-blank.
                    if (nav.nextTurnInstruction.isNotBlank()) {
                        setNextStep(buildStep(nav.nextTurnInstruction, nav.nextTurnManeuver))
                    }
                }
                .build()
            builder.setNavigationInfo(routing)
            // Uses the same 10 s floor as the trip's destination estimate.
            builder.setDestinationTravelEstimate(
                buildEstimate(nav.remainingDistanceM, max(10, nav.remainingDurationS)),
            )
        }

        return builder.build()
    }

    private fun toCarDistance(distanceMeters: Double): Distance {
        // Negative distances are clamped to 0. Values of 1000 m and above switch to kilometres:
        // 2500 gives 2.5 km, while 999 stays 999 m.
        val meters = max(0.0, distanceMeters)
        return if (meters >= 1_000.0) {
            Distance.create(meters / 1_000.0, Distance.UNIT_KILOMETERS)
        } else {
            Distance.create(meters, Distance.UNIT_METERS)
        }
    }

    /**
     * These helpers hold no screen state; each sends one fixed command string to the bus.
     */
    companion object {
        private fun dispatchRerouteCommand() {
            HudNavigationStateBus.dispatchCarAction("reroute")
        }

        private fun dispatchEndRouteCommand() {
            HudNavigationStateBus.dispatchCarAction("end_route")
        }

        private fun dispatchNavHomeCommand() {
            HudNavigationStateBus.dispatchCarAction("nav_home")
        }

        private fun dispatchNavWorkCommand() {
            HudNavigationStateBus.dispatchCarAction("nav_work")
        }
    }
}
