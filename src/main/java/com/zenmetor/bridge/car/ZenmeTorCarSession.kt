/*
 * Draws a heading-up navigation HUD straight onto the car surface that the car app library
 * provides. When the session is created it registers itself as the surface callback and starts
 * collecting snapshots from HudNavigationStateBus on the main dispatcher. A redraw runs for each
 * new snapshot, when a surface arrives and when the stable or visible area changes, always using
 * the latest stored snapshot. Each redraw locks the canvas, then paints the background, range
 * rings, compass, route, markers, vehicle arrow, speed badge and signal badge, and posts the
 * frame.
 */
package com.zenmetor.bridge.car

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class ZenmeTorCarSession : Session(), SurfaceCallback {

    /**
     * Stays null until onSurfaceAvailable and is set back to null on surface or session destroy;
     * while it is null, renderSurface draws nothing.
     */
    private var surface: Surface? = null
    /**
     * Width and height stay 0 until a surface arrives, and renderSurface will not draw while
     * either is 0 or less.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * Both areas start empty; drawCarHudMap uses the stable area first, then the visible area,
     * then the whole surface.
     */
    private var stableArea = Rect()
    private var visibleArea = Rect()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * collector on the main thread without re-dispatching when it is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var collectJob: Job? = null

    /**
     * Seeded from the bus's current value, so a surface that arrives before the first collection
     * still draws real data.
     */
    private var latestSnapshot: HudNavSnapshot = HudNavigationStateBus.state.value

    // Paints for the HUD map drawn on the car surface
    private val bgPaint = Paint().apply { color = Color.parseColor("#020617") }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1E293B")
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
        pathEffect = DashPathEffect(floatArrayOf(12f, 10f), 0f)
    }
    
    private val pastRoutePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#334155")
        style = Paint.Style.STROKE
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val routeGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4434D399")
        style = Paint.Style.STROKE
        strokeWidth = 24f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val routeCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#34D399")
        style = Paint.Style.STROKE
        strokeWidth = 10f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val turnHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FBBF24")
        style = Paint.Style.FILL
    }
    private val turnDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FBBF24")
        style = Paint.Style.FILL
    }
    private val destDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F43F5E")
        style = Paint.Style.FILL
    }
    private val arrowGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#5538BDF8")
        style = Paint.Style.FILL
    }
    private val arrowFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#38BDF8")
        style = Paint.Style.FILL
    }
    private val arrowStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3.5f
        strokeJoin = Paint.Join.ROUND
    }

    private val speedBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC0F172A")
        style = Paint.Style.FILL
    }
    private val speedValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#38BDF8")
        textSize = 64f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val speedSubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#94A3B8")
        textSize = 20f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val rfBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#34D399")
        textSize = 22f
        textAlign = Paint.Align.RIGHT
        isFakeBoldText = true
    }
    private val compassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F43F5E")
        textSize = 22f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // Registering here, rather than in the constructor, means carContext and its
                // services are ready when the callback is set.
                carContext.getCarService(AppManager::class.java).setSurfaceCallback(this@ZenmeTorCarSession)
                
                collectJob = scope.launch {
                    // The snapshot is stored before the redraw, so later surface or area callbacks
                    // also draw this data.
                    HudNavigationStateBus.state.collectLatest { snap ->
                        latestSnapshot = snap
                        renderSurface()
                    }
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                collectJob?.cancel()
                scope.cancel()
                // Clearing the surface turns any later renderSurface call into a no-op.
                surface = null
            }
        })
    }

    override fun onCreateScreen(intent: Intent): Screen = ZenmeTorCarHudScreen(carContext)

    /**
     * Each area change redraws at once with the last snapshot, so the layout follows new insets
     * without waiting for the next navigation update.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) {
        this.visibleArea = visibleArea
        renderSurface()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        this.stableArea = stableArea
        renderSurface()
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        surface = surfaceContainer.surface
        surfaceWidth = surfaceContainer.width
        surfaceHeight = surfaceContainer.height
        renderSurface()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        // Once the container is destroyed, renders return early until onSurfaceAvailable supplies
        // a new surface.
        surface = null
    }

    private fun renderSurface() {
        val activeSurface = surface ?: return
        if (!activeSurface.isValid || surfaceWidth <= 0 || surfaceHeight <= 0) return

        // lockCanvas can throw, for example on an invalid surface; if it does, this frame is
        // skipped.
        val canvas = try {
            activeSurface.lockCanvas(null)
        } catch (e: Exception) {
            return
        }
        
        // The finally block always unlocks and posts the canvas, even if drawing throws, so the
        // surface is never left locked. A drawing exception still propagates.
        try {
            drawCarHudMap(canvas, surfaceWidth.toFloat(), surfaceHeight.toFloat(), latestSnapshot)
        } finally {
            try {
                activeSurface.unlockCanvasAndPost(canvas)
            } catch (_: Exception) {}
        }
    }

    private fun drawCarHudMap(canvas: Canvas, w: Float, h: Float, snap: HudNavSnapshot) {
        // full-surface background
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        val contentArea = when {
            !stableArea.isEmpty -> stableArea
            !visibleArea.isEmpty -> visibleArea
            else -> Rect(0, 0, w.toInt(), h.toInt())
        }

        val cx = contentArea.exactCenterX()
        // drive anchored projection at bottom of content band
        val cy = contentArea.top + contentArea.height() * 0.72f

        // calculate scaling based on vehicle speed forward view horizon
        val speed = snap.currentSpeedKmh
        // The view distance grows with speed. At 60 km/h it falls in the 45 to 75 band, so the
        // horizon is 800 m.
        val vehicleFovHorizonM = when {
            speed >= 75.0 -> 1100.0
            speed >= 45.0 -> 800.0
            else -> 500.0
        }
        // Pixels per metre. With a height of 400 and an 800 m horizon, scale = 260 / 800 = 0.325,
        // so the horizon sits 65% of the height away from the vehicle.
        val scale = (contentArea.height() * 0.65f) / vehicleFovHorizonM.toFloat()

        // Because scale maps the horizon to 0.65 of the height, these rings mark about 43% and 86%
        // of the horizon, roughly 345 m and 690 m at 800 m.
        canvas.drawCircle(cx, cy, contentArea.height() * 0.28f, ringPaint)
        canvas.drawCircle(cx, cy, contentArea.height() * 0.56f, ringPaint)

        // calculate heading-up Cartesian projector
        val rad = Math.toRadians(snap.headingDeg)
        val ch = cos(rad)
        val sh = sin(rad)

        // Longitude degrees shrink by cos(latitude). The 0.2 floor stops east-west distances from
        // collapsing beyond about 78.5 degrees of latitude.
        val cosLat = cos(Math.toRadians(snap.currentLat)).coerceAtLeast(0.2)
        // Uses a flat approximation of 111320 m per degree, rotated by heading so the travel
        // direction points up. Screen y is negated because canvas y grows downward. With heading
        // 90 (east), a point 100 m east gives px = 0 and py = 32.5 at scale 0.325, so it is drawn
        // straight above the vehicle.
        fun project(lat: Double, lon: Double): Pair<Float, Float> {
            val dyMeters = (lat - snap.currentLat) * 111320.0
            val dxMeters = (lon - snap.currentLon) * 111320.0 * cosLat
            val px = (dxMeters * ch - dyMeters * sh) * scale
            val py = (dyMeters * ch + dxMeters * sh) * scale
            return Pair(cx + px.toFloat(), cy - py.toFloat())
        }

        // north marker on the compass circle
        val compassRadius = min(contentArea.width(), contentArea.height()) * 0.42f
        // North is rotated by minus the heading. At heading 90 it lands on the left of the compass
        // circle. Its centre is the content centre, not cy.
        val northRad = -rad
        val nx = cx + (sin(northRad) * compassRadius).toFloat()
        val ny = contentArea.exactCenterY() - (cos(northRad) * compassRadius).toFloat()
        canvas.drawText("N", nx, ny, compassPaint)

        // draw route path
        val routePoints = snap.routePoints
        if (routePoints.size >= 2) {
            // The clamp keeps a stale or out-of-range index from indexing outside routePoints.
            val nearIdx = snap.nearestSegIdx.coerceIn(0, routePoints.size - 1)

            // Past traveled route background
            val pastRoutePath = Path()
            var pastRouteStarted = false
            // Covers up to 16 points, from 15 before nearIdx through nearIdx, then joins them to
            // the vehicle position.
            for (i in (nearIdx - 15).coerceAtLeast(0)..nearIdx) {
                val (px, py) = project(routePoints[i].first, routePoints[i].second)
                if (!pastRouteStarted) {
                    pastRoutePath.moveTo(px, py)
                    pastRouteStarted = true
                } else {
                    pastRoutePath.lineTo(px, py)
                }
            }
            if (pastRouteStarted) {
                // vehicle marker sits at cx, cy
                pastRoutePath.lineTo(cx, cy)
                canvas.drawPath(pastRoutePath, pastRoutePaint)
            }

            // Route ahead, drawn as glow and core
            val glowPath = Path()
            // The ahead path starts at the vehicle rather than at routePoints[nearIdx]. If nearIdx
            // is the last index, the loop is empty and nothing visible is drawn.
            glowPath.moveTo(cx, cy)
            // The lookahead is capped at 100 points past nearIdx so very long routes stay cheap to
            // draw.
            val fwdLimit = (nearIdx + 100).coerceAtMost(routePoints.size - 1)
            for (i in (nearIdx + 1)..fwdLimit) {
                val (px, py) = project(routePoints[i].first, routePoints[i].second)
                glowPath.lineTo(px, py)
            }
            // The same path is stroked twice, first wide and translucent as a glow, then narrow
            // and solid as the core line.
            canvas.drawPath(glowPath, routeGlowPaint)
            canvas.drawPath(glowPath, routeCorePaint)

            // Draw next maneuver point
            if (!snap.nextTurnLat.isNaN() && !snap.nextTurnLon.isNaN()) {
                val (tx, ty) = project(snap.nextTurnLat, snap.nextTurnLon)
                canvas.drawCircle(tx, ty, 20f, turnHaloPaint)
                canvas.drawCircle(tx, ty, 10f, turnDotPaint)
            }

            // Destination target point
            if (!snap.destLat.isNaN() && !snap.destLon.isNaN()) {
                val (dx, dy) = project(snap.destLat, snap.destLon)
                canvas.drawCircle(dx, dy, 12f, destDotPaint)
            }
        } else {
            // Heading forward stub if no routes loaded yet
            canvas.drawLine(cx, cy, cx, contentArea.top + contentArea.height() * 0.14f, ringPaint)
        }

        // Drive arrow triangle
        canvas.drawCircle(cx, cy, 31.2f, arrowGlowPaint)
        val arrowPath = Path().apply {
            moveTo(cx, cy - 31.2f)
            lineTo(cx + 22.1f, cy + 22.1f)
            lineTo(cx, cy + 10.400001f)
            lineTo(cx - 22.1f, cy + 22.1f)
            close()
        }
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, arrowStrokePaint)

        // speed badge, red when over the limit
        val speedInt = snap.currentSpeedKmh.roundToInt().coerceAtLeast(0)
        // Allows 3 km/h over the limit. With a limit of 50, 53.5 turns red and 53.0 does not.
        val isOverLimit = snap.currentSpeedKmh > snap.speedLimitKmh + 3

        // The shared paint is recoloured on every frame, so both branches have to set a colour.
        speedValPaint.color = if (isOverLimit) Color.parseColor("#F43F5E") else Color.parseColor("#38BDF8")
        
        // The badge's corner sits 20 px inside the content area's bottom right. The clamps keep
        // the 148 × 104 rectangle at least 20 px from the surface's left and top edges (168 − 148
        // and 124 − 104).
        val badgeX = (contentArea.right - 20f).coerceAtLeast(168f)
        val badgeY = (contentArea.bottom - 20f).coerceAtLeast(124f)
        
        canvas.drawRoundRect(badgeX - 148f, badgeY - 104f, badgeX, badgeY, 20f, 20f, speedBgPaint)
        // x = badgeX − 74 is the badge's horizontal centre, matching the paints' centre alignment.
        canvas.drawText(speedInt.toString(), badgeX - 74f, badgeY - 36f, speedValPaint)
        
        val limitTxt = "KM/H · L${snap.speedLimitKmh}"
        canvas.drawText(limitTxt, badgeX - 74f, badgeY - 12f, speedSubPaint)

        // draw RF badge
        val rsrp = snap.rsrpDbm
        if (rsrp != null) {
            val netLabelText = if (snap.networkLabel.isNotBlank()) {
                "${snap.networkLabel} · $rsrp dBm"
            } else {
                "$rsrp dBm"
            }
            // Colour bands: −95 dBm or stronger is green, down to −110 is amber, weaker is red.
            // For example, −100 is amber.
            val rsrpColor = when {
                rsrp >= -95 -> "#34D399"
                rsrp >= -110 -> "#FBBF24"
                else -> "#F43F5E"
            }
            rfBadgePaint.color = Color.parseColor(rsrpColor)
            // The text is right-aligned to the badge's right edge and its baseline sits 14 px
            // above the badge top.
            canvas.drawText(netLabelText, badgeX - 4f, badgeY - 104f - 14f, rfBadgePaint)
        }
    }
}
