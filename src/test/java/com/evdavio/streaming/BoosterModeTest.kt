package com.evdavio.streaming

import android.app.DialogFragment
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.evdavio.R
import com.evdavio.wellaria.BoosterJoinPayload
import com.evdavio.wellaria.NetworkRegistry
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.util.ReflectionHelpers
import com.evdavio.wellaria.WellaRiaManager
import com.wellaria.sdk.MultiPhoneRole
import com.wellaria.sdk.WellaRia
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Multi-phone booster mode, from the streaming screen. */
@RunWith(RobolectricTestRunner::class)
class BoosterModeTest : BondedStreamingFixture() {
    @After
    fun clearWifi() {
        System.clearProperty(NetworkRegistry.WIFI_ADDRESS_PROPERTY)
    }

    @Test
    fun streamerShowsItsJoinQr() {
        System.setProperty(NetworkRegistry.WIFI_ADDRESS_PROPERTY, "127.0.0.1")
        prefs.edit().putBoolean("wellaria_multi_phone_enabled", true).putString("wellaria_multi_phone_role", "streamer").commit()
        val activity = openScreen()
        assertEquals("Booster QR", activity.binding.recordButton.text.toString())
        activity.binding.recordButton.performClick()
        ShadowLooper.idleMainLooper()
        val sheet = activity.fragmentManager.findFragmentByTag("booster_qr") as DialogFragment
        val image = sheet.dialog.findViewById<ImageView>(R.id.qrCodeImage)
        assertEquals(View.VISIBLE, image.visibility)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(com.google.zxing.DecodeHintType.PURE_BARCODE to true)).text
        val payload = BoosterJoinPayload.from(text)!!
        assertEquals("127.0.0.1", payload.h)
        assertEquals(28101, payload.c)
        assertEquals("127.0.0.1", payload.s)
        assertEquals(server.port(), payload.p)
        assertEquals(KEY, payload.k)
    }

    /** The other phone: a second SDK instance in the streamer role, live on the bond server stand-in. */
    private fun streamerPhone(): WellaRia {
        val ctor = WellaRia::class.java.getDeclaredConstructor(Context::class.java)
        ctor.isAccessible = true
        val streamer = ctor.newInstance(RuntimeEnvironment.getApplication())
        streamer.configure(serverHost = "127.0.0.1", serverPort = server.port(), apiKey = KEY)
        streamer.setRole(MultiPhoneRole.STREAMER)
        runBlocking { streamer.connect() }
        wifiUp()
        return streamer
    }

    private val notified = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** Wi-Fi comes up for every network request made so far (the control channels bind to it). */
    private fun wifiUp() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        for (cb in shadowOf(cm).networkCallbacks.toList()) if (notified.add(cb)) cb.onAvailable(cm.activeNetwork)
    }

    /** This phone, in booster mode on its streaming screen, gone live (browsing for streamers). */
    private fun boosterScreen(): com.evdavio.ui.StreamingActivity {
        prefs.edit().putBoolean("wellaria_multi_phone_enabled", true).putString("wellaria_multi_phone_role", "booster").commit()
        val activity = goLive()
        assertEquals("BOOSTER MODE", activity.binding.timerText.text.toString())
        return activity
    }

    /** The booster scans the streamer's join code from its screen; the scan result joins the streamer. */
    private fun joinByQr(screen: com.evdavio.ui.StreamingActivity): WellaRiaManager {
        val code = BoosterJoinPayload(1, "Streamer", "127.0.0.1", 28101, "127.0.0.1", server.port(), KEY).toJSON()
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(code, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240)
        val picture = java.awt.image.BufferedImage(240, 240, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = tmp.newFile("join.png")
        javax.imageio.ImageIO.write(picture, "png", file)
        System.setProperty(androidx.camera.lifecycle.LifecycleCamera.IMAGE_PROPERTY, file.path)
        screen.binding.recordButton.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val scan = org.robolectric.Robolectric.buildActivity(com.evdavio.ui.BoosterScanActivity::class.java, request.intent).setup().get()
        runUntil { scan.isFinishing }
        shadowOf(screen).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("Joining Streamer...", screen.binding.statusText.text.toString())
        // After the service start of going live, the join.
        val join = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.action == StreamingService.ACTION_JOIN_STREAMER_QR }
        service!!.onStartCommand(join, 0, 2)
        val manager = WellaRiaManager.getInstance()
        runUntil { wifiUp(); manager.status.value == WellaRiaManager.WellaRiaStatus.CONNECTED }
        return manager
    }

    /** The local network's mDNS: the streamer phone's advertisement reaches the booster's browse and resolves to this machine. */
    private fun mdnsDeliver() {
        val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
        val advertised = ReflectionHelpers.getStaticField<Map<NsdManager.RegistrationListener, NsdServiceInfo>>(ShadowNsdManager::class.java, "registeredListeners")
        for (info in advertised.values) for (browse in nsd.getDiscoveryListeners("_wellaria._udp.")!!) {
            browse.onServiceFound(info)
            info.host = java.net.InetAddress.getLoopbackAddress()
            for (resolve in nsd.getResolveListeners(info)!!) resolve.onServiceResolved(info)
        }
    }

    @Test
    fun boosterRelaysItsShareUnderTheStreamersSession() {
        val streamer = streamerPhone()
        val screen = boosterScreen()
        val manager = joinByQr(screen)
        val session = streamer.currentSession!!
        for (i in 0 until 50) streamer.send(ByteArray(1316) { i.toByte() })
        runUntil { (manager.getResponsibilityFilterStats()?.packetsUploaded ?: 0) > 0 }
        runUntil { server.session(session.sessionId!!).bytesReceived() == 50 * 1316L }
        // The booster's stats panel goes live with the packets it uploaded.
        runUntil { screen.binding.filterNameText.text.toString() == "BOOST" }
        assertEquals(manager.getResponsibilityFilterStats()!!.packetsUploaded, screen.binding.infoText.text.toString().replace(",", "").toLong())
        streamer.disconnect()
    }

    @Test
    fun pausingTheRelayThenLeavingBoosterModeWithTheConfirmation() {
        val streamer = streamerPhone()
        val screen = boosterScreen()
        val manager = joinByQr(screen)
        runUntil { screen.binding.actionButton.visibility == View.VISIBLE }
        screen.binding.actionButton.performClick()
        runUntil { manager.status.value == WellaRiaManager.WellaRiaStatus.DISCONNECTED && screen.binding.timerText.text.toString() == "BOOSTER MODE" }
        // Paused: still a booster, looking for streamers again.
        assertEquals(WellaRiaManager.MultiPhoneRole.BOOSTER, manager.multiPhoneRole.value)
        assertEquals(StreamState.STREAMING, service!!.streamState.value)
        screen.binding.primaryButton.performClick()
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { manager.multiPhoneRole.value == null }
        assertEquals(StreamState.STOPPED, service!!.streamState.value)
        streamer.disconnect()
    }

    @Test
    fun boosterJoinsTheStreamerFromItsQrCode() {
        val streamer = streamerPhone()
        val screen = boosterScreen()
        val manager = joinByQr(screen)
        assertEquals(WellaRiaManager.MultiPhoneRole.BOOSTER, manager.multiPhoneRole.value)
        assertEquals("Streamer", manager.connectedStreamer.value!!.name)
        // The booster's session is the streamer's, and the streamer's group lists the booster.
        val boosterSession = WellaRia.getInstance(RuntimeEnvironment.getApplication()).currentSession!!.sessionId!!
        assertTrue(boosterSession.contentEquals(streamer.currentSession!!.sessionId!!))
        runUntil { streamer.boosters.value.isNotEmpty() && screen.binding.timerText.text.toString() == "BOOSTING" }
        assertEquals("Connected to Streamer", screen.binding.statusText.text.toString())
        streamer.disconnect()
    }

    @Test
    fun boosterFindsAStreamerByDiscoveryAndJoinsIt() {
        val streamer = streamerPhone()
        streamer.startBoosterDiscovery()
        val screen = boosterScreen()
        mdnsDeliver()
        runUntil { screen.binding.secondaryButton.visibility == View.VISIBLE }
        assertEquals("Join ${android.os.Build.MODEL}", screen.binding.secondaryButton.text.toString())
        screen.binding.secondaryButton.performClick()
        val manager = WellaRiaManager.getInstance()
        runUntil { wifiUp(); manager.status.value == WellaRiaManager.WellaRiaStatus.CONNECTED }
        runUntil { streamer.boosters.value.isNotEmpty() }
        assertEquals(server.port(), manager.connectedStreamer.value!!.serverPort)
        streamer.disconnect()
    }

    @Test
    fun twoDiscoveredStreamersArePickedFromAList() {
        val streamer = streamerPhone()
        streamer.startBoosterDiscovery()
        // A second streamer on the network, advertised as the first one is.
        val other = NsdServiceInfo().apply {
            serviceName = "Other phone"
            serviceType = "_wellaria._udp."
            port = 1
            setAttribute("port", "28199")
            setAttribute("shost", "127.0.0.1")
            setAttribute("sport", "1")
        }
        RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java)
            .registerService(other, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {}
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            })
        val screen = boosterScreen()
        mdnsDeliver()
        runUntil { screen.binding.secondaryButton.text.toString() == "Choose streamer (2)" }
        screen.binding.secondaryButton.performClick()
        val picker = shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog)
        assertEquals(setOf("Other phone (127.0.0.1)", "${android.os.Build.MODEL} (127.0.0.1)"), picker.items.map { it.toString() }.toSet())
        picker.clickOnItem(picker.items.indexOfFirst { it.startsWith(android.os.Build.MODEL) })
        val manager = WellaRiaManager.getInstance()
        runUntil { wifiUp(); manager.status.value == WellaRiaManager.WellaRiaStatus.CONNECTED }
        assertEquals(android.os.Build.MODEL, manager.connectedStreamer.value!!.name)
        streamer.disconnect()
    }

    @Test
    fun boosterWhoseWifiReturnsIsListedOnce() {
        val streamer = streamerPhone()
        val screen = boosterScreen()
        joinByQr(screen)
        runUntil { streamer.boosters.value.size == 1 && streamer.groupStats.value?.boosters?.size == 1 }
        var joins = 0
        streamer.onBoosterJoined = { joins++ }
        // The booster's Wi-Fi drops and comes back: its control channel reconnects and joins again.
        val channel = WellaRia.getInstance(RuntimeEnvironment.getApplication()).wifiControlChannel!!
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        ReflectionHelpers.getField<ConnectivityManager.NetworkCallback>(channel, "networkCallback").onAvailable(cm.activeNetwork)
        runUntil { joins == 1 }
        Thread.sleep(500)
        assertEquals(1, streamer.boosters.value.size)
        assertEquals(1, streamer.groupStats.value!!.boosters.size)
        streamer.disconnect()
    }

    @Test
    fun pullModeBoosterStartedBeforeTheStreamerGetsThePackets() {
        val app = RuntimeEnvironment.getApplication()
        val booster = com.wellaria.sdk.WiFiMulticaster(app)
        var received = 0
        booster.onPacketReceived = { _, _ -> received++ }
        booster.startReceiving(port = 28110, streamerHost = "127.0.0.1")
        wifiUp()
        // No packet within the join timeout: the booster switches to pull mode and says hello to a streamer not yet up.
        runUntil { booster.isUnicast() }
        val streamer = com.wellaria.sdk.WiFiMulticaster(app)
        streamer.startSending(28110)
        wifiUp()
        try {
            runUntil(15000) { streamer.send(ByteArray(188), 188); received > 0 }
        } finally {
            streamer.stop(); booster.stop()
        }
    }
}
