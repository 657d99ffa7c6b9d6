package com.evdavio.streaming

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.camera.lifecycle.LifecycleCamera
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.ui.MainActivity
import com.evdavio.ui.SettingsActivity
import com.evdavio.ui.StreamingActivity
import com.evdavio.wellaria.WellaRiaManager
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.WellaRia
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import standin.BondApiServer
import standin.BondRestServer
import standin.BondServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Going live over the bonded uplink from the main menu, against the bond server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BondedStreamingTest : BondedStreamingFixture() {
    @Test
    fun freeUserMeetsTheProGate() {
        val menu = mainMenu()
        menu.findViewById<View>(R.id.btnStartStream).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(menu).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun goLiveSendsTheStreamThroughTheBondSession() {
        goLive()
        assertEquals(WellaRiaManager.WellaRiaStatus.CONNECTED, WellaRiaManager.getInstance().status.value)
        val received = server.session(sessionId())
        runUntil { received.bytesReceived() > 188 * 10 }
        assertEquals(0x47, received.file().readBytes()[0].toInt() and 0xff)
    }

    @Test
    fun regionServerModeConnectsWithAMintedToken() {
        prefs.edit().putString("wellaria_server_mode", "region:" + BondApiServer.REGION)
            .putString("wellaria_api_key", CUSTOMER_KEY).putString("wellaria_server_host", "nowhere.example").commit()
        goLive()
        runUntil { server.session(sessionId()).bytesReceived() > 0 }
    }

    @Test
    fun nearestServerModeConnectsToTheListedServer() {
        prefs.edit().putString("wellaria_server_mode", "auto").putString("wellaria_server_host", "nowhere.example").commit()
        goLive()
        assertEquals("127.0.0.1:${server.port()}", WellaRiaManager.getInstance().getStats().serverAddress)
        runUntil { server.session(sessionId()).bytesReceived() > 0 }
    }

    @Test
    fun regionWithoutCapacityIsReported() {
        prefs.edit().putString("wellaria_server_mode", "region:far-away").putString("wellaria_api_key", CUSTOMER_KEY).commit()
        openScreen().binding.primaryButton.performClick()
        runUntil { service!!.streamState.value == StreamState.ERROR }
        assertTrue(service!!.lastError.value!!.startsWith("Region far-away has no healthy bonding capacity"))
    }

    @Test
    fun probeAndServerEgressFromSettingsRunWithTheStream() {
        BondRestServer(0, KEY).use { rest ->
            prefs.edit().putInt("wellaria_api_port", rest.port()).commit()
            val menu = proMenu()
            menu.findViewById<View>(R.id.btnSettings).performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
            val b = settings.binding
            b.transportOptionWellaRia.performClick()
            // The egress fields show while "Configure on server" is off: typed first, then both switches on.
            b.inputWellariaSrtHost.setText("ingest.example")
            b.inputWellariaSrtPort.setText("9001")
            b.inputWellariaSrtStreamId.setText("cam1")
            b.inputWellariaSrtPassphrase.setText("secret")
            b.sliderWellariaEgressLatency.value = 800f
            b.switchWellariaRunProbe.performClick()
            b.switchWellariaConfigureOnServer.performClick()
            b.btnSave.performClick()

            val activity = goLive(menu)
            // Loopback loses nothing, so every probe rate passes.
            assertEquals(9230, WellaRiaManager.getInstance().getSuggestedVideoBitrateKbps())
            assertEquals("srt srt://ingest.example:9001?streamid=cam1 key=cam1 latency=800 reorder=3000 transcode=false passphrase", rest.egressConfig())
            activity.binding.primaryButton.performClick()
            runUntil { rest.egressConfig() == "none" }
        }
    }

    @Test
    fun managedServerIsUsedForGoingLiveAndShownInSettings() {
        prefs.edit().putString("wellaria_server_mode", "auto").putString("wellaria_server_host", "nowhere.example")
            .putString("wellaria_api_key", "").commit()
        // Discovery lists only the fixture's server; the managed one is another.
        BondServer(0, tmp.newFolder("managed"), KEY).use { managed ->
            shadowOf(app.getSystemService(android.content.RestrictionsManager::class.java)).setApplicationRestrictions(android.os.Bundle().apply {
                putString("com.evdavio.extra.WELLARIA_SERVER_HOST", "127.0.0.1")
                putInt("com.evdavio.extra.WELLARIA_SERVER_PORT", managed.port())
                putInt("com.evdavio.extra.WELLARIA_API_PORT", 28081)
                putString("com.evdavio.extra.WELLARIA_API_KEY", KEY)
            })
            goLive()
            runUntil { (managed.session(sessionId())?.bytesReceived() ?: 0L) > 0 }
        }
        assertEquals(28081, WellaRiaManager.getInstance().apiPort)
        val b = Robolectric.buildActivity(com.evdavio.ui.SettingsActivity::class.java).setup().get().binding
        assertEquals("Custom Server (BYOL)", b.spinnerWellariaServer.text.toString())
        assertEquals(View.VISIBLE, b.wellariaManualServerContainer.visibility)
        assertEquals("127.0.0.1", b.inputWellariaServerHost.text.toString())
    }

    @Test
    fun bondingPanelShowsStateAndPathsEachSecond() {
        val activity = goLive()
        val b = activity.binding
        runUntil { b.optionThreeText.text.startsWith("WiFi ") && !b.optionThreeText.text.endsWith("off") }
        assertEquals("Connected", b.bondingStatusText.text.toString())
        assertEquals(View.VISIBLE, b.pathPillsContainer.visibility)
        assertTrue(b.wifiPillText.text.startsWith("WiFi"))
        assertEquals("LTE", b.cellularPillText.text.toString())
        assertEquals("Cell off", b.toolHintText.text.toString())
        assertTrue(b.effectHintText.text.toString().matches(Regex("\\d+ ms.*")))
        assertEquals(WellaRiaManager.getInstance().bondingMode.displayName, b.toolLabelText.text.toString())
    }

    @Test
    fun bondingModePickerAndSimulationSlidersReachTheSession() {
        val activity = goLive()
        val b = activity.binding
        val redundant = activity.bondingModes.indexOfFirst { it.value == "Redundant" }
        b.presetDropdown.onItemClickListener.onItemClick(null, null, redundant, 0)
        assertEquals(BondingMode.REDUNDANT, WellaRiaManager.getInstance().bondingMode)
        assertEquals("Redundant", prefs.getString("wellaria_bonding_mode", null))

        b.exposureSlider.value = 20f
        b.temperatureSlider.value = 300f
        val sdk = WellaRia.getInstance(activity)
        assertEquals(20, sdk.wifiSimulatedLossPercent)
        assertEquals(300, sdk.cellSimulatedLatencyMs)
        assertEquals("20%", b.sliderValueFourText.text.toString())
        assertEquals(20, prefs.getInt("wellaria_wifi_sim_loss", 0))
    }

    @Test
    fun serviceDestroyedWhileLiveClosesTheBondSession() {
        goLive()
        val received = server.session(sessionId())
        // Android destroys the service (all its clients gone) while the bonded stream is live.
        service!!.onDestroy()
        runUntil { received.isClosed }
        assertEquals(WellaRiaManager.WellaRiaStatus.DISCONNECTED, WellaRiaManager.getInstance().status.value)
        assertNull(WellaRiaManager.getInstance().multiPhoneRole.value)
    }

    @Test
    fun connectAfterTheServerClosedTheSessionClosesTheOldOne() {
        goLive()
        val old = WellaRia.getInstance(app).currentSession!!
        server.closeSession(old.sessionId!!, "server restarting")
        val manager = WellaRiaManager.getInstance()
        runUntil { manager.status.value == WellaRiaManager.WellaRiaStatus.DISCONNECTED }
        assertTrue(runBlocking { manager.connect("127.0.0.1", server.port()) })
        assertEquals(emptyList<Any>(), old.getActivePaths())
    }

    @Test
    fun stopDisconnectsTheSessionAndClearsTheRole() {
        val activity = goLive()
        val received = server.session(sessionId())
        activity.binding.primaryButton.performClick()
        runUntil { received.isClosed }
        val manager = WellaRiaManager.getInstance()
        assertEquals(WellaRiaManager.WellaRiaStatus.DISCONNECTED, manager.status.value)
        assertNull(manager.multiPhoneRole.value)
        assertEquals(StreamState.STOPPED, service!!.streamState.value)
    }

}
