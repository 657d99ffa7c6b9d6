package com.evdavio.upload

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.billing.PaidStore
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamingService
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.BondedUploadActivity
import com.evdavio.ui.MainActivity
import com.evdavio.ui.StreamingActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.BondServer
import standin.S3Server
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import kotlin.random.Random

/** A network's connections go out as plain JVM connections (the JVM lacks Android's per-network DNS). */
@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** Bonded file upload, reached from the main menu's Bonded Upload entry as a Pro user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJvmNetwork::class, PaidStore::class], instrumentedPackages = ["com.android.billingclient.api"])
class BondedUploadTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val pro = PaidStore.Pro()
    private lateinit var bond: BondServer
    private lateinit var s3: S3Server
    private val controllers = ArrayList<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication() as EvdaVioApp

    /** Serves the test's files as content:// Uris with a display name and size, as the pickers return them. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            val f = File(uri.path!!)
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(Files::class.java, AUTHORITY)
        bond = BondServer(0, tmp.newFolder("bond"), KEY)
        s3 = S3Server(0, tmp.newFolder("s3"), TOKEN)
        pro.subscribe()
        // The device is on a WiFi network with internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        bond.close()
        s3.close()
    }

    /** Opens the screen from the main menu's Bonded Upload entry. */
    private fun open(): BondedUploadActivity {
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()
        ShadowLooper.idleMainLooper()
        menu.findViewById<View>(R.id.btnBondedUpload).performClick()
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(BondedUploadActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(BondedUploadActivity::class.java, next).setup().also { controllers += it }
        ShadowLooper.idleMainLooper()
        return screen.get()
    }

    private fun file(name: String, size: Int): File = tmp.newFile(name).apply { writeBytes(Random(size).nextBytes(size)) }

    /** Taps a picker button and returns [files] from the picker. */
    private fun pick(screen: BondedUploadActivity, button: View, vararg files: File) {
        button.performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uris = files.map { Uri.parse("content://$AUTHORITY${it.path}") }
        files.zip(uris).forEach { (f, u) -> shadowOf(screen.contentResolver).registerInputStreamSupplier(u) { f.inputStream() } }
        val data = Intent().apply {
            clipData = ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data)
        ShadowLooper.idleMainLooper()
    }

    private fun await(done: () -> Boolean) {
        for (i in 0 until 1500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Android hands the uploader's link requests the Wi-Fi network once it asks for them. */
    private fun linkUp(screen: BondedUploadActivity) {
        await { screen.s3Uploader != null }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        await { shadowOf(cm).networkCallbacks.any { it.javaClass.simpleName == "NetworkInterfaceCallback" } }
        shadowOf(cm).networkCallbacks.filter { it.javaClass.simpleName == "NetworkInterfaceCallback" }
            .forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    private fun text(v: View) = (v as android.widget.TextView).text.toString()

    @Test
    fun pickFilesClearAndMissingServer() {
        val screen = open()
        val b = screen.binding
        assertFalse(b.btnUpload.isEnabled)
        pick(screen, b.btnChoosePhotos, file("a.jpg", 2048), file("b.mp4", 4096))
        pick(screen, b.btnChooseFile, file("c.pdf", 1024))
        assertEquals("3 files  (7.0 KB)\n• a.jpg\n• b.mp4\n• c.pdf", text(b.txtFile))
        assertEquals("mobile-android", b.editObjectKey.text.toString())
        // Over the bond with no bond server set: the screen says so.
        assertEquals(View.VISIBLE, b.cardNotConfigured.visibility)
        assertEquals("No bond server configured. Set it in Settings first.", text(b.cardNotConfigured))
        // Direct mode with no control-plane URL: no upload.
        b.radioDirectS3.isChecked = true
        b.editControlUrl.setText("")
        assertFalse(b.btnUpload.isEnabled)

        b.cancelButton.performClick()
        assertEquals("No file selected", text(b.txtFile))
        assertFalse(b.btnUpload.isEnabled)
    }

    @Test
    fun uploadOverBondStoresTheSameBytes() {
        app.settings.setWellariaServerHost("127.0.0.1")
        app.settings.setWellariaServerPort(bond.port())
        app.settings.setWellariaApiKey(KEY)
        val screen = open()
        val b = screen.binding
        assertEquals(View.GONE, b.cardNotConfigured.visibility)
        val source = file("clip.mp4", 300_000)
        pick(screen, b.btnChooseFile, source)
        assertEquals("mobile-android/clip.mp4", b.editObjectKey.text.toString())
        b.btnUpload.performClick()
        await { b.resultPanel.visibility == View.VISIBLE }

        assertEquals("UPLOAD VERIFIED ✓", text(b.resultStatus))
        assertEquals(100, b.uploadProgress.progress)
        assertArrayEquals(source.readBytes(), File(bond.obupDir(), "mobile-android/clip.mp4").readBytes())
    }

    @Test
    fun directUploadPauseResumeAndCancel() {
        val screen = open()
        val b = screen.binding
        b.radioDirectS3.isChecked = true
        b.editControlUrl.setText(s3.baseUrl())
        b.editControlToken.setText(TOKEN)
        b.editPartSize.setText("5")
        b.editConcurrency.setText("1")
        b.editStallTimeout.setText("7")
        b.radioPolicyWifiOnly.isChecked = true
        val source = file("big.mov", 16 * 1024 * 1024)
        pick(screen, b.btnChooseFile, source)
        b.btnUpload.performClick()
        await { screen.s3Uploader != null }
        b.pauseButton.performClick()
        linkUp(screen)
        assertEquals("Resume", text(b.pauseButton))
        val parts = s3.partPuts()
        Thread.sleep(1000)
        assertTrue(s3.partPuts() <= parts + 1)
        assertTrue(s3.completedKeys().isEmpty())
        b.pauseButton.performClick()
        await { b.resultPanel.visibility == View.VISIBLE }
        assertEquals("UPLOAD VERIFIED ✓", text(b.resultStatus))
        assertArrayEquals(source.readBytes(), s3.`object`("mobile-android/big.mov").readBytes())
        // The settings are kept where the record-upload resume reads them.
        val prefs = app.getSharedPreferences("bonded_upload_v2", Context.MODE_PRIVATE)
        assertEquals(s3.baseUrl(), prefs.getString("controlUrl", null))
        assertEquals("wifiOnly", prefs.getString("policy", null))

        // A second upload, cancelled while paused: no object.
        b.editObjectKey.setText("cancelled.mov")
        b.btnUpload.performClick()
        await { screen.s3Uploader != null }
        b.pauseButton.performClick()
        linkUp(screen)
        b.controlButton.performClick()
        await { b.btnUpload.isEnabled }
        assertFalse(s3.completedKeys().contains("cancelled.mov"))
        assertTrue(text(b.resultStatus).startsWith("✗"))
    }

    @Test
    fun wifiOnlyUploadWaitsForWifiInsteadOfUsingCellular() {
        // The phone's default network is cellular.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val cell = ShadowNetworkCapabilities.newInstance()
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cell).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cell)
        val screen = open()
        val b = screen.binding
        b.radioDirectS3.isChecked = true
        b.editControlUrl.setText(s3.baseUrl())
        b.editControlToken.setText(TOKEN)
        b.radioPolicyWifiOnly.isChecked = true
        val source = file("wifi.mov", 300_000)
        pick(screen, b.btnChooseFile, source)
        b.btnUpload.performClick()
        val until = System.currentTimeMillis() + 1500
        await { System.currentTimeMillis() > until }
        assertEquals(0, s3.partPuts())
        linkUp(screen)
        await { b.resultPanel.visibility == View.VISIBLE }
        assertEquals("UPLOAD VERIFIED ✓", text(b.resultStatus))
        assertArrayEquals(source.readBytes(), s3.`object`("mobile-android/wifi.mov").readBytes())
    }

    @Test
    fun copyLogToClipboard() {
        val screen = open()
        val b = screen.binding
        b.radioDirectS3.isChecked = true
        b.editControlUrl.setText(s3.baseUrl())
        b.editControlToken.setText(TOKEN)
        pick(screen, b.btnChooseFile, file("note.txt", 1000))
        b.btnUpload.performClick()
        linkUp(screen)
        await { b.resultPanel.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, b.cardLog.visibility)
        b.btnCopyLog.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        val log = clip.getItemAt(0).text.toString()
        assertTrue(log, log.isNotBlank())
        assertEquals(text(b.logText), log)
    }

    @Test
    fun uploadRefusedWhileStreaming() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { receiver ->
            // Live over UDP to a local receiver: main menu → Start stream → Go live.
            app.settings.setTransportMode(TransportMode.UDP)
            app.settings.prefs.edit().putString("srt_host", "127.0.0.1").putInt("srt_port", receiver.localPort).commit()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            val service = com.evdavio.BoundServices.setUp(StreamingService::class.java)
            val menu = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()
            menu.findViewById<View>(R.id.btnStartStream).performClick()
            val live = Robolectric.buildActivity(StreamingActivity::class.java, shadowOf(menu).nextStartedActivity)
                .setup().also { controllers += it }.get()
            live.binding.primaryButton.performClick()
            await { service.streamState.value == StreamState.STREAMING }
            receiver.soTimeout = 5000
            receiver.receive(DatagramPacket(ByteArray(2048), 2048))

            val screen = open()
            val b = screen.binding
            assertEquals(View.VISIBLE, b.streamingPanel.visibility)
            b.radioDirectS3.isChecked = true
            b.editControlUrl.setText(s3.baseUrl())
            pick(screen, b.btnChooseFile, file("live.mp4", 1000))
            assertFalse(b.btnUpload.isEnabled)
            b.btnUpload.performClick()
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            assertEquals(0, s3.partPuts())
            service.stopStreaming()
        }
    }

    companion object {
        const val KEY = "bond-key-12"
        const val TOKEN = "s3-token-12"
        const val AUTHORITY = "com.evdavio.test.files"
    }
}
