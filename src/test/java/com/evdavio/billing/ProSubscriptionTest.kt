package com.evdavio.billing

import android.app.Dialog
import android.view.View
import android.widget.TextView
import app.control.ControlConnectionState
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import standin.BackofficeServer
import standin.ControlServer
import standin.LicenseServer

/** The Pro upgrade dialog, the purchase flow, restore, the licence key and the gates. */
@RunWith(RobolectricTestRunner::class)
class ProSubscriptionTest {
    private lateinit var licenceServer: LicenseServer
    private lateinit var backoffice: BackofficeServer
    private val app get() = EvdaVioApp.instance
    private val subscriptions get() = app.subscriptionManager

    @Before
    fun startStandIns() {
        licenceServer = LicenseServer(0)
        backoffice = BackofficeServer(0, listOf(PaidStore.TOKEN), "127.0.0.1", 28080)
        System.setProperty("LICENSE_URL_OVERRIDE", licenceServer.baseUrl())
        System.setProperty("BACKOFFICE_URL_OVERRIDE", backoffice.baseUrl())
        ShadowLooper.idleMainLooper()
    }

    @After
    fun stopStandIns() {
        System.clearProperty("LICENSE_URL_OVERRIDE")
        System.clearProperty("BACKOFFICE_URL_OVERRIDE")
        licenceServer.close()
        backoffice.close()
    }

    @Test
    fun upgradeDialogShowsStoreOffersAndSubscribeEndsUnpaid() {
        val dialog = openUpgradeDialog()
        assertEquals("Free trial: 14 days", dialog.text(R.id.textFreeTrial))
        assertEquals("Monthly, $24.99", dialog.text(R.id.btnSubscribeMonthly))
        assertEquals("Yearly, $249.99", dialog.text(R.id.btnSubscribeYearly))

        dialog.findViewById<View>(R.id.btnSubscribeMonthly).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertTrue("Purchase cancelled by user" in logs("PlayBillingManager"))
        assertEquals(SubscriptionTier.FREE, subscriptions.currentTier.value)
        assertEquals(0, backoffice.verifyRequests())
    }

    /** Its clock instrumented, the subscription manager sees a minute pass on the looper's clock. */
    @Test
    @Config(instrumentedPackages = ["com.evdavio.billing.SubscriptionManager"])
    fun restoreAtStartAndReverifyOnReturnFindNoPurchaseAndControlReconnects() {
        val queries = { logs("PlayBillingManager").count { it == "Subscription query: active=false, purchases=0" } }
        assertEquals(1, queries())
        val client = app.controlClient
        ControlServer(0, "ok").use { control ->
            app.settings.setTransportMode(TransportMode.WELLARIA)
            app.settings.prefs.edit().putString("wellaria_server_host", "127.0.0.1")
                .putInt("wellaria_api_port", control.port()).putString("wellaria_api_key", "ob_test_key").apply()
            val menu = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { client.connectionState.value == ControlConnectionState.CONNECTED }
            val atStart = queries()

            // The user leaves the app for more than a minute and opens it again.
            menu.pause().stop()
            waitFor { control.disconnections() == 1 }
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { control.connections() == 2 && client.connectionState.value == ControlConnectionState.CONNECTED }
            assertEquals(atStart + 1, queries())
        }
        assertEquals(0, backoffice.verifyRequests())
        assertEquals(SubscriptionTier.FREE, subscriptions.currentTier.value)
        assertFalse(subscriptions.isProUser)
        assertFalse(subscriptions.canUseWellaRia())
        assertFalse(subscriptions.canUseMcrBox())
        assertNull(subscriptions.managedBonding.value)
    }

    @Test
    fun blankKeyIsRefusedWithoutAskingTheLicenceServer() {
        val dialog = openUpgradeDialog()
        dialog.findViewById<View>(R.id.btnLicenseKey).performClick()
        dialog.findViewById<TextView>(R.id.inputLicenseKey).text = " \t\n"
        dialog.findViewById<View>(R.id.btnValidateKey).performClick()

        assertEquals("Enter a licence key", dialog.text(R.id.textLicenseStatus))
        assertEquals("", dialog.text(R.id.inputLicenseKey))
        assertEquals(0, licenceServer.requests())
    }

    @Test
    fun wellFormedKeyGoesToTheLicenceServerAndItsRefusalIsShown() {
        val dialog = openUpgradeDialog()
        dialog.findViewById<View>(R.id.btnLicenseKey).performClick()
        dialog.findViewById<TextView>(R.id.inputLicenseKey).text = "ob_live_0123456789abcdef"
        dialog.findViewById<View>(R.id.btnValidateKey).performClick()

        val status = dialog.findViewById<TextView>(R.id.textLicenseStatus)
        waitFor { status.visibility == View.VISIBLE }
        assertEquals("Invalid or expired API key", status.text.toString())
        assertTrue(dialog.findViewById<View>(R.id.btnValidateKey).isEnabled)
        assertEquals(1, licenceServer.requests())
        assertEquals(SubscriptionTier.FREE, subscriptions.currentTier.value)
    }

    @Test
    fun licenceServerOutOfReachShowsNetworkError() {
        licenceServer.close()
        val dialog = openUpgradeDialog()
        dialog.findViewById<View>(R.id.btnLicenseKey).performClick()
        dialog.findViewById<TextView>(R.id.inputLicenseKey).text = "ob_live_0123456789abcdef"
        dialog.findViewById<View>(R.id.btnValidateKey).performClick()

        val status = dialog.findViewById<TextView>(R.id.textLicenseStatus)
        waitFor { status.visibility == View.VISIBLE }
        assertEquals("Could not reach the licence server", status.text.toString())
        assertEquals(SubscriptionTier.FREE, subscriptions.currentTier.value)
    }

    @Test
    fun storedKeyRecheckIsRefusedAndTheKeyDropped() {
        app.settings.prefs.edit().putString("pro_api_key", "ob_live_0123456789abcdef").commit()
        assertTrue(app.licenseManager.hasStoredKey())

        val result = runBlocking { app.licenseManager.validateStoredKey() }
        subscriptions.refreshTier()
        assertEquals(LicenseManager.ValidationResult.Failed("Invalid or expired API key"), result)
        assertEquals(1, licenceServer.requests())
        assertFalse(app.licenseManager.hasStoredKey())
        assertEquals(SubscriptionTier.FREE, subscriptions.currentTier.value)
    }

    @Test
    @Config(shadows = [PaidStore::class], instrumentedPackages = ["com.android.billingclient.api"])
    fun paidPurchaseIsAcknowledgedVerifiedAndGivesProWithManagedBonding() {
        val dialog = openUpgradeDialog()
        dialog.findViewById<View>(R.id.btnSubscribeMonthly).performClick()

        waitFor { subscriptions.currentTier.value == SubscriptionTier.PRO_PLAY_STORE }
        val billingLog = logs("PlayBillingManager")
        assertTrue("Purchase acknowledged" in billingLog)
        assertEquals(1, backoffice.verifyRequests())
        val credential = subscriptions.managedBonding.value!!
        assertTrue(credential.apiKey.startsWith("ob_managed_"))
        assertEquals("127.0.0.1", subscriptions.activeBondingHost())
        assertEquals(28080, subscriptions.activeBondingPort())
        assertTrue(subscriptions.canUseWellaRia())
        assertNull(subscriptions.iapVerifyMessage.value)
    }

    /** The main menu's bonded upload entry is a gated place: for a free user it opens the dialog. */
    private fun openUpgradeDialog(): Dialog {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        ShadowDialog.reset()
        activity.findViewById<View>(R.id.btnBondedUpload).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun Dialog.text(id: Int): String {
        val view = findViewById<TextView>(id)
        assertEquals(View.VISIBLE, view.visibility)
        return view.text.toString()
    }

    private fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
