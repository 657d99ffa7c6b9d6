package com.evdavio.streaming

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.camera.lifecycle.LifecycleCamera
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.billing.PaidStore
import com.evdavio.ui.MainActivity
import com.evdavio.ui.StreamingActivity
import com.evdavio.wellaria.WellaRiaManager
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.WellaRia
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import standin.BondApiServer
import standin.BondServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory

/** The bonded-uplink streaming fixture: bond server stand-ins, a Wi-Fi network, transport WellaRia with a manual server. */
@Config(shadows = [PaidStore::class], instrumentedPackages = ["com.android.billingclient.api"])
abstract class BondedStreamingFixture {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val pro = PaidStore.Pro()
    protected var service: StreamingService? = null
    private var controller: ActivityController<StreamingActivity>? = null
    protected val app get() = EvdaVioApp.instance
    protected val prefs get() = app.settings.prefs

    @Before
    fun setUp() {
        val image = tmp.newFile("camera.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image)
        System.setProperty(LifecycleCamera.IMAGE_PROPERTY, image.path)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        app.settings.setResolution("480p")
        app.settings.setTransportMode(TransportMode.WELLARIA)
        prefs.edit().putString("wellaria_server_mode", "manual").putString("wellaria_server_host", "127.0.0.1")
            .putInt("wellaria_server_port", server.port()).putString("wellaria_api_key", KEY).commit()
    }

    @After
    fun tearDown() {
        service?.stopStreaming()
        controller?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
        WellaRiaManager.getInstance().disconnect()
        System.clearProperty(LifecycleCamera.IMAGE_PROPERTY)
    }

    protected fun mainMenu(): MainActivity {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        service = com.evdavio.BoundServices.setUp(StreamingService::class.java)
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return menu
    }

    /** The streaming screen as the main menu's stream entry opens it, gone live. */
    protected fun goLive(menu: MainActivity = proMenu()): StreamingActivity {
        val activity = openScreen(menu)
        activity.binding.primaryButton.performClick()
        runUntil { service!!.streamState.value == StreamState.STREAMING }
        return activity
    }

    /** The main menu of a Pro user. */
    protected fun proMenu(): MainActivity {
        pro.subscribe()
        return mainMenu()
    }

    /** The streaming screen as the main menu's stream entry opens it, for a Pro user. */
    protected fun openScreen(menu: MainActivity = proMenu()): StreamingActivity {
        menu.findViewById<View>(R.id.btnStartStream).performClick()
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(StreamingActivity::class.java.name, next.component!!.className)
        controller = Robolectric.buildActivity(StreamingActivity::class.java, next).setup()
        ShadowLooper.idleMainLooper()
        return controller!!.get()
    }

    protected fun sessionId() = WellaRia.getInstance(RuntimeEnvironment.getApplication()).currentSession!!.sessionId!!

    /** Runs the main looper (its clock moving on) until the condition holds. */
    protected fun runUntil(timeoutMs: Long = 8000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        const val KEY = "test-api-key"
        const val CUSTOMER_KEY = "customer-key"
        private val bondDir = createTempDirectory("bond").toFile()
        lateinit var server: BondServer
        private lateinit var api: BondApiServer

        /** The stand-ins run before the app starts, which points the SDK at them from the settings alone. */
        @BeforeClass @JvmStatic
        fun startStandIns() {
            server = BondServer(0, bondDir, KEY)
            api = BondApiServer(0, CUSTOMER_KEY, KEY, server.port())
            System.setProperty("DISCOVERY_URL_OVERRIDE", api.baseUrl())
            System.setProperty("MOBILE_API_URL_OVERRIDE", api.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            System.clearProperty("DISCOVERY_URL_OVERRIDE")
            System.clearProperty("MOBILE_API_URL_OVERRIDE")
            server.close()
            api.close()
            bondDir.deleteRecursively()
        }
    }
}
