package com.evdavio.wellaria

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evdavio.wellaria.WellaRiaManager.WellaRiaEgressType
import com.wellaria.sdk.BondError
import com.wellaria.sdk.MediaEgressType
import com.wellaria.sdk.NetworkTestConfig
import com.wellaria.sdk.NetworkTestPath
import com.wellaria.sdk.NetworkTestScenario
import com.wellaria.sdk.WellaRia
import com.wellaria.sdk.WellaRiaParallelSpeedTest
import com.wellaria.sdk.WellaRiaSpeedTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import standin.BondRestServer
import standin.BondServer

/** Bonded uplink extras against the bond server stand-ins: probe, egress, network test, simulation, speed tests. */
@RunWith(RobolectricTestRunner::class)
class BondedUplinkExtrasTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: BondServer
    private lateinit var rest: BondRestServer
    private val manager get() = WellaRiaManager.getInstance()
    private val sdk get() = WellaRia.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        server = BondServer(0, tmp.newFolder("bond"), KEY)
        rest = BondRestServer(0, KEY)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        manager.apiPort = rest.port()
    }

    @After
    fun tearDown() {
        manager.setNetworkSimulation(0, 0, 0, 0)
        manager.disconnect()
        server.close()
        rest.close()
    }

    private suspend fun connect() {
        manager.configure(KEY)
        assertTrue(manager.connect("127.0.0.1", server.port()))
    }

    @Test
    fun bandwidthProbeNeedsASession() = runBlocking {
        // The probe's result seeding the bitrate is seen going live (BondedStreamingTest).
        assertNull(manager.runBandwidthProbeBlock())
    }

    @Test
    fun egressConfigureStatusStop() = runBlocking {
        connect()
        assertTrue(manager.configureEgress(WellaRiaEgressType.SRT, "ingest.example", 9000, "cam1", 800))
        assertEquals(
            "srt srt://ingest.example:9000?streamid=cam1 key=cam1 latency=800 reorder=3000 transcode=false",
            rest.egressConfig(),
        )
        val status = manager.getEgressStatus()
        assertTrue(status.active)
        assertEquals(MediaEgressType.SRT, status.type)
        assertEquals("srt://ingest.example:9000?streamid=cam1", status.url)

        manager.stopEgress()
        assertEquals("none", rest.egressConfig())
        assertFalse(manager.getEgressStatus().active)
    }

    @Test
    fun ndiHxEgressKeepsItsType() = runBlocking {
        connect()
        assertTrue(manager.configureEgress(WellaRiaEgressType.NDI_HX, "studio-pc", 0, "", 0))
        assertTrue(rest.egressConfig().startsWith("ndi_hx studio-pc "))
    }

    @Test
    fun egressWithAnotherKeyIsRefused() = runBlocking {
        rest.close()
        rest = BondRestServer(0, "another-key")
        manager.apiPort = rest.port()
        connect()
        assertFalse(manager.configureEgress(WellaRiaEgressType.RTMP, "rtmp://live.example/app", 0, "k", 500))
        assertEquals("Invalid API key - authentication failed", manager.lastError.value)
        assertEquals("none", rest.egressConfig())
    }

    @Test
    fun networkTestScenarios() = runBlocking {
        // The app's start (WellaRiaManager.initialize) trusts the stand-in's self-signed certificate.
        connect()
        val tests = sdk.networkTestManager!!
        assertEquals(NetworkTestScenario.entries.size - 1, tests.getScenarios().size)

        val lte = tests.applyScenario(NetworkTestScenario.LTE, NetworkTestPath.CELLULAR)
        assertTrue(lte.active)
        assertEquals("lte", lte.scenario)
        assertEquals(50, lte.config.latencyMs)
        assertEquals("cell", lte.config.path)

        val custom = tests.applyCustom(latencyMs = 80, jitterMs = 20, lossPercent = 5)
        assertEquals("custom", custom.scenario)
        assertEquals(listOf(80, 20, 5), listOf(custom.config.latencyMs, custom.config.jitterMs, custom.config.lossPercent))
        assertTrue(tests.isTestActive())

        val error = runCatching { tests.applyTest(NetworkTestConfig("no-such")) }.exceptionOrNull()
        assertTrue(error is BondError.NetworkTestError && error.message!!.startsWith("HTTP 400"))

        tests.clearTest()
        assertFalse(tests.isTestActive())
        assertFalse(tests.getStatus().active)
    }

    @Test
    fun networkSimulationDropsAndDelays() = runBlocking {
        // Set before connecting: the new session takes it over.
        manager.setNetworkSimulation(wifiLossPercent = 100)
        connect()
        val sessionId = sdk.currentSession!!.sessionId!!
        assertTrue(manager.sendMediaData(ByteArray(1316)))
        Thread.sleep(300)
        assertEquals(0L, server.session(sessionId).bytesReceived())

        manager.setNetworkSimulation(wifiLatencyMs = 300)
        val sent = System.nanoTime()
        assertTrue(manager.sendMediaData(ByteArray(1316)))
        waitFor { server.session(sessionId).bytesReceived() == 1316L }
        assertTrue((System.nanoTime() - sent) / 1_000_000 >= 300)
    }

    @Test
    fun uploadAndDownloadSpeedTests() = runBlocking {
        val test = WellaRiaSpeedTest("127.0.0.1", server.port())
        val up = test.runUploadTest(1.0)
        val upRun = server.speedTest().lastRun()
        // The result is the server's count and rate, and the echoes time the round trip.
        assertEquals(upRun.packetsReceived().toInt(), up.packetsReceived)
        assertEquals(serverValue(upRun.result(), "up"), up.uploadMbps, 0.0)
        assertTrue(up.packetsSent > 0 && up.latencyMs > 0)

        val down = test.runDownloadTest(1.0)
        val downRun = server.speedTest().lastRun()
        assertEquals('d', downRun.mode)
        assertEquals(serverValue(downRun.result(), "down"), down.downloadMbps, 0.0)
        assertTrue(down.downloadMbps > 1 && down.latencyMs > 0)
    }

    @Test
    fun bidirectionalSpeedTest() = runBlocking {
        val result = WellaRiaSpeedTest("127.0.0.1", server.port()).runBidirectionalTest(1.0)
        val run = server.speedTest().lastRun()
        assertEquals(serverValue(run.result(), "down"), result.downloadMbps, 0.0)
        assertTrue(result.uploadMbps > 1 && result.downloadMbps > 0)
    }

    @Test
    fun speedTestWithTheServerResultLost() = runBlocking {
        server.speedTest().answerEnd = false
        val up = WellaRiaSpeedTest("127.0.0.1", server.port()).runUploadTest(1.0)
        // The client's own rate, over the 1 s test and not the 2 s wait for the lost result.
        assertEquals(1.0, up.durationSeconds, 0.9)
        assertTrue(up.uploadMbps > 0.8 * serverValue(server.speedTest().lastRun().result(), "up"))
    }

    @Test
    fun parallelSpeedTest() = runBlocking {
        val result = WellaRiaParallelSpeedTest("127.0.0.1", server.port()).runParallelTest(1.0)
        for ((stream, sent) in listOf(1 to result.stream1, 2 to result.stream2)) {
            val run = server.speedTest().run(ByteArray(16) { (it + stream * 100).toByte() })
            // The server may still be reading the backlog when the client's 100 ms wait ends.
            waitFor { run.result() != null }
            assertTrue(run.packetsReceived() in 1..sent.packetsSent.toLong())
        }
        assertEquals(result.stream1.uploadMbps + result.stream2.uploadMbps, result.combinedUploadMbps, 1e-9)
    }

    private fun serverValue(json: String, key: String) =
        Regex("\"$key\":([0-9.]+)").find(json)!!.groupValues[1].toDouble()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private companion object {
        const val KEY = "test-api-key"
    }
}
