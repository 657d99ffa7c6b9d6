package com.evdavio.wellaria

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.wellaria.sdk.BondError
import com.wellaria.sdk.MediaFeedback
import com.wellaria.sdk.WellaRia
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.BondServer
import kotlin.math.abs
import kotlin.random.Random

/** The bonded uplink as the streaming service drives it: WellaRiaManager against the bond server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BondedUplinkTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: BondServer

    @Before
    fun setUp() {
        server = BondServer(0, tmp.newFolder("bond"), KEY)
        // The device is on a WiFi network with internet.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        WellaRiaManager.getInstance().disconnect()
        server.close()
    }

    @Test
    fun connectSendMediaStatsAndClose() = runBlocking {
        val manager = WellaRiaManager.getInstance()
        var feedback: MediaFeedback? = null
        manager.onMediaFeedbackReceived = { feedback = it }
        manager.configure(KEY)
        assertTrue(manager.connect("127.0.0.1", server.port()))
        assertEquals(WellaRiaManager.WellaRiaStatus.CONNECTED, manager.status.value)

        val sessionId = WellaRia.getInstance(RuntimeEnvironment.getApplication()).currentSession!!.sessionId!!
        val media = Random(6).nextBytes(1316 * 40)
        for (offset in media.indices step 1316) {
            assertTrue(manager.sendMediaData(media.copyOfRange(offset, offset + 1316)))
        }
        val received = server.session(sessionId)
        waitFor { received.bytesReceived() == media.size.toLong() }
        assertArrayEquals(media, received.file().readBytes())

        // The server's feedback counts what arrived.
        waitFor { feedback?.totalBytesReceived == media.size.toLong() }
        manager.onMediaFeedbackReceived = null
        waitFor { manager.getStats().totalBytesSent >= media.size }
        val stats = manager.getStats()
        assertEquals("127.0.0.1:${server.port()}", stats.serverAddress)
        assertEquals(listOf("WiFi"), stats.channels.map { it.name })
        assertTrue(stats.channels[0].txBytes >= media.size)

        manager.disconnect()
        waitFor { received.isClosed }
        assertEquals(WellaRiaManager.WellaRiaStatus.DISCONNECTED, manager.status.value)
        assertFalse(manager.sendMediaData(media.copyOf(1316)))
    }

    @Test
    fun wrongApiKeyIsDenied() = runBlocking {
        val manager = WellaRiaManager.getInstance()
        manager.configure("not-the-key")
        assertFalse(manager.connect("127.0.0.1", server.port()))
        assertEquals(WellaRiaManager.WellaRiaStatus.ERROR, manager.status.value)
        assertEquals(BondError.InvalidApiKey.message, manager.lastError.value)
    }

    @Test
    fun serverDenyTextIsShown() = runBlocking {
        server.denyWith(7, "egress pipeline failed")
        val manager = WellaRiaManager.getInstance()
        manager.configure("not-the-key")
        assertFalse(manager.connect("127.0.0.1", server.port()))
        assertEquals(WellaRiaManager.WellaRiaStatus.ERROR, manager.status.value)
        assertEquals("egress pipeline failed", manager.lastError.value)
    }

    @Test
    fun bandwidthProbeIsAnswered() = runBlocking {
        val manager = WellaRiaManager.getInstance()
        manager.configure(KEY)
        assertTrue(manager.connect("127.0.0.1", server.port()))
        // Loopback loses nothing, so every probe rate passes.
        val result = manager.runBandwidthProbe(10_000)
        assertEquals(30000, result.wifiKbps)
        assertEquals(9230, result.recommendedKbps)
        // The server times each burst from its first to its last packet. A loaded machine can stall a
        // burst or two, so one of the high rates, where whole-ms gaps held bursts near 8 Mbit/s, will do.
        val high = server.probeRates().filterKeys { it >= 16000 }
        assertTrue("$high", high.size == 4 && high.any { (tested, timed) -> abs(timed - tested) < tested * 0.3 })
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    private companion object {
        const val KEY = "test-api-key"
    }
}
