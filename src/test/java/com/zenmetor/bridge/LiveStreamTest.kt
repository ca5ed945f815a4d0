/*
 * Covers streaming cell snapshots from the foreground service to a bridge server, the CSV log,
 * live sharing and how MainActivity renders a live state. The activity's buttons start the service
 * with intents, and deliverNext feeds the next of these intents to one service controller, so each
 * test runs the same order as a device: tap, deliver, assert. The service keeps its state in
 * static flows, which stopBridge resets after every test. Other tests call the engine and the
 * service directly, or pass a hand-built BridgeLiveState to renderState.
 */
package com.zenmetor.bridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.DhcpInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.ProgressBar
import com.zenmetor.bridge.stubs.BridgeStandInServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder

@RunWith(RobolectricTestRunner::class)
class LiveStreamTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val bridge = BridgeStandInServer()

    @After
    fun stopBridge() {
        bridge.stop()
        // The service's flows live as long as the process: leave them as a fresh start has them.
        for ((name, fresh) in listOf("_state" to BridgeLiveState(), "_activeLiveShareToken" to "")) {
            // The fields are looked up by name through reflection, so renaming _state or
            // _activeLiveShareToken in the service makes this reset fail.
            val field = ZenmeTorForegroundService::class.java.getDeclaredField(name).apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            (field.get(null) as MutableStateFlow<Any>).value = fresh
        }
    }

    private fun activity(): MainActivity {
        // Sets the gate flag before building, so the flag is in place when the activity starts.
        app.getSharedPreferences("zenmetor_prefs", 0).edit().putBoolean("auth_gate_skipped", true).apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * With a null receiver it builds and creates the service for the next started intent;
     * otherwise it hands that intent to the existing controller. Either way it runs onStartCommand
     * and then drains the main looper so posted UI updates land. It fails if the app started no
     * service since the last call.
     */
    private fun ServiceController<ZenmeTorForegroundService>?.deliverNext(): ServiceController<ZenmeTorForegroundService> {
        val intent = shadowOf(app).nextStartedService
        val controller = this?.withIntent(intent) ?: Robolectric.buildService(ZenmeTorForegroundService::class.java, intent).create()
        controller.startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    @Test
    fun startStreamsTheSnapshotToTheBridgeWritesTheCsvAndLogsShareIt() {
        val port = bridge.start(0)
        simulateDevice(52.52, 13.405)
        val activity = activity()
        activity.findViewById<EditText>(R.id.bridgeUrlInput).setText("http://127.0.0.1:$port/api/ingest")
        activity.click(R.id.toggleStreamButton)
        val service = null.deliverNext()
        // Waits until the bridge has a row and the screen shows the same cell, whose RSRP is -95
        // dBm.
        waitFor(Duration.ofMillis(500)) { bridge.rows().isNotEmpty() && activity.text(R.id.heroRsrp) == "-95 dBm" }
        val row = bridge.rows().first()
        assertEquals(2560010, (row["cid"] as Number).toInt())
        assertEquals(52.52, (row["lat"] as Number).toDouble(), 0.01)
        assertEquals("Stop", activity.text(R.id.toggleStreamButton))
        val csv = File(app.getExternalFilesDir(null), "zenmetor_logs").listFiles()!!.single()
        assertTrue(csv.readLines()[1].contains(",2560010,"))

        activity.click(R.id.refreshLogsButton)
        assertTrue(activity.text(R.id.savedCsvListText).startsWith(csv.name))
        activity.click(R.id.shareLatestCsvButton)
        val chooser = shadowOf(activity).nextStartedActivity
        // Share opens a chooser; the wrapped send intent carries the CSV as a content URI, and
        // reading through the resolver must give the file's exact text.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(csv.readText(), app.contentResolver.openInputStream(stream)!!.reader().readText())

        activity.click(R.id.toggleStreamButton)
        // Stop reaches the service as one more intent; destroying the controller afterwards ends
        // the service.
        service.deliverNext().destroy()
        assertEquals("Start", activity.text(R.id.toggleStreamButton))
    }

    @Test
    fun aFailedPostToARemoteBridgeIsQueuedAndFlushedByTheNextPost() {
        val port = bridge.start(0)
        // Starting and at once stopping the bridge yields a port on which nothing listens, so
        // every post fails until the bridge starts again.
        bridge.stop()
        val service = Robolectric.buildService(ZenmeTorForegroundService::class.java).create().get()
        service.targetUrl = "http://127.0.0.1:$port/api/ingest"
        runBlocking { assertFalse(service.postStreamJson("[{\"rsrp\":-90}]")) }
        // A failed post to a loopback address is not queued.
        assertEquals("a loopback bridge keeps no backlog", 0, service.offlineQueue.size)

        // A host name that is not loopback in the URL (the test JVM maps it to this machine).
        service.targetUrl = "http://updates.example:$port/api/ingest"
        runBlocking { assertFalse(service.postStreamJson("[{\"rsrp\":-91}]")) }
        assertEquals(1, service.offlineQueue.size)
        // The bridge restarts on the same port, so the queued URL now works.
        bridge.start(port)
        runBlocking { assertTrue(service.postStreamJson("[{\"rsrp\":-80}]")) }
        assertEquals(0, service.offlineQueue.size)
        // The new row arrives before the queued one: -80 is sent first, then the backlog with -91.
        assertEquals(listOf(-80, -91), bridge.rows().map { (it["rsrp"] as Number).toInt() })
    }

    @Test
    fun anNrCellOnAnNrDataNetworkIsLabelledStandalone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val cell = CellInfoNrBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("404").setMnc("45").setNci(1234L).setPci(12).setNrarfcn(632628).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).build())
            .build()
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setAllCellInfo(listOf(cell))
        // A registered NR cell plus an NR data network type is what makes the snapshot's
        // technology read 5G SA.
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR)
        // captureSnapshot returns a JSON array; element 0 is the registered cell built above.
        assertEquals("5G SA", ZenmeTorEngine(app).captureSnapshot().getJSONObject(0).getString("technology"))
    }

    @Test
    fun renderStateShowsTheMetricsOfAState() {
        val activity = activity()
        val cell = JSONObject(
            """{"operator":"Op","technology":"LTE","rsrp":-95,"rsrq":-11,"sinr":12,"enb":10000,"pci":123,"tac":7,"arfcn":1300,
            "lat":52.52,"lon":13.405,"gpsAccuracyM":4.2,"speedKmh":36.4,"gnssDiag":{"satellitesUsed":8,"satellitesVisible":12},
            "compass":{"headingDeg":90.0,"cardinal":"E"},"accel":{"state":"Driving"},"nearbyPeers":[{}],
            "neighbors":[{"sim":1,"tech":"LTE","pci":7,"arfcn":1300,"rsrp":-101}],"bleBeacons":[{"name":"Tag","rssi":-70,"distanceM":2.5}]}""",
        )
        activity.renderState(
            BridgeLiveState(
                isRunning = true, lastStatus = "Live OK", latestCell = cell, rsrpHistory = listOf(-100, -95),
                activeCsvFilename = "zenmetor_x.csv", csvRecordCount = 5, offlineQueueCount = 2, bridgeReachable = true,
            ),
        )
        assertEquals("LIVE", activity.text(R.id.livePill))
        assertEquals("Fair", activity.text(R.id.heroGrade))
        assertEquals(46, activity.findViewById<ProgressBar>(R.id.signalBar).progress)
        assertEquals("eNB 10000 · PCI 123", activity.text(R.id.towerEnbPci))
        assertEquals("CSV zenmetor_x.csv · 5 rows · queue 2", activity.text(R.id.logMetaText))
        // The one empty object in nearbyPeers counts as one peer.
        assertEquals("Safety relay: 1 peers · 0 alerts nearby", activity.text(R.id.relayStatusText))
        // 36.4 km/h is shown without decimals, and coordinates with five.
        assertEquals("36 km/h", activity.text(R.id.homeSpeedValue))
        assertEquals("52.52000, 13.40500", activity.text(R.id.gpsCoordsValue))
        assertTrue(activity.text(R.id.gpsSatsValue).startsWith("Satellites 8/12"))
        assertTrue(activity.findViewById<CompassDialView>(R.id.compassDialView).hasHeading)
        assertEquals("Neighbour cells (1)", activity.text(R.id.neighborsHeaderText))
        assertEquals("Tag -70 dBm ~2.5 m", activity.text(R.id.bleListText))

        // A default state with no cell must clear what the previous render showed: the pill, the
        // RSRP, and the heading on the compass.
        activity.renderState(BridgeLiveState(csvLoggingEnabled = false, offlineQueueCount = 3))
        assertEquals("IDLE", activity.text(R.id.livePill))
        assertEquals("— dBm", activity.text(R.id.heroRsrp))
        assertEquals("CSV on · queue 3", activity.text(R.id.logMetaText))
        assertFalse(activity.findViewById<CompassDialView>(R.id.compassDialView).hasHeading)
    }

    @Test
    fun startRefusesAnInvalidUrlAndAsksForPermissionsBeforeStreamingToTheWifiGateway() {
        val activity = activity()
        val input = activity.findViewById<EditText>(R.id.bridgeUrlInput)
        input.setText("bridge at home")
        activity.click(R.id.toggleStreamButton)
        // A URL that does not parse is refused before any permission request or service start.
        assertEquals(activity.getString(R.string.status_invalid_url), activity.text(R.id.statusText))
        assertNull(shadowOf(app).nextStartedService)

        // The Wi-Fi preset builds its URL from this DHCP gateway, with port 8787 and the ingest
        // path, as the next assert shows.
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { gateway = 0x2B01A8C0 })
        activity.click(R.id.presetWifiButton)
        assertEquals("http://192.168.1.43:8787/api/ingest", input.text.toString())
        activity.click(R.id.toggleStreamButton)
        // A valid URL still waits for permissions; the service starts only after they are granted.
        assertEquals(activity.getString(R.string.status_permissions_needed), activity.text(R.id.statusText))
        assertNull(shadowOf(app).nextStartedService)

        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The grant must reach the activity through its result callback; granting in the shadow
        // alone would not resume the start.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(ZenmeTorForegroundService.ACTION_START, start.action)
        assertEquals("http://192.168.1.43:8787/api/ingest", start.getStringExtra(ZenmeTorForegroundService.EXTRA_URL))
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
    }

    @Test
    fun theLiveShareButtonStartsAndStopsSharing() {
        val activity = activity()
        activity.click(R.id.shareLiveLinkButton)
        // peek leaves the intent in the queue, so deliverNext below still receives it.
        val start = shadowOf(app).peekNextStartedService()
        val token = start.getStringExtra(ZenmeTorForegroundService.EXTRA_LIVE_TOKEN)!!
        assertEquals(ZenmeTorForegroundService.ACTION_START_LIVE_SHARE, start.action)
        // The stream is off: the share starts it as Start does, here by asking for the missing permissions.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared link ends with the same token the service is given.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/api/live/$token"))
        val service = null.deliverNext()
        assertEquals(token, ZenmeTorForegroundService.activeLiveShareToken.value)
        assertEquals("Stop Live", activity.text(R.id.shareLiveLinkButton))

        activity.click(R.id.homeQuickLiveShareBtn)
        // The home shortcut toggles the share off through the same service intent.
        service.deliverNext()
        assertEquals("", ZenmeTorForegroundService.activeLiveShareToken.value)
        assertEquals("Share Live", activity.text(R.id.shareLiveLinkButton))

        // A share ends with the stream that carries it.
        activity.click(R.id.shareLiveLinkButton)
        service.deliverNext()
        assertEquals("Stop Live", activity.text(R.id.shareLiveLinkButton))
        // A direct ACTION_STOP, with startId 2, stands for the stream ending on its own.
        service.withIntent(Intent(app, ZenmeTorForegroundService::class.java).setAction(ZenmeTorForegroundService.ACTION_STOP)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", ZenmeTorForegroundService.activeLiveShareToken.value)
        assertEquals("Share Live", activity.text(R.id.shareLiveLinkButton))
    }
}
