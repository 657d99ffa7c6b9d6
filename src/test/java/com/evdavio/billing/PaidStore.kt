package com.evdavio.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.evdavio.EvdaVioApp
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.BackofficeServer

/**
 * Test-only store: its purchase flow ends with a purchased, not yet acknowledged monthly subscription.
 * The one way to Pro in the tests; a test class takes it with
 * `@Config(shadows = [PaidStore::class], instrumentedPackages = ["com.android.billingclient.api"])`.
 */
@Implements(BillingClient::class)
class PaidStore {
    @RealObject
    private lateinit var client: BillingClient

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val listener = ReflectionHelpers.getField<PurchasesUpdatedListener>(client, "listener")
        val purchase = Purchase(
            """{"productIds":["evdavio_pro_monthly"],"purchaseToken":"$TOKEN","purchaseState":0,"acknowledged":false}""",
            "signature",
        )
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(ok(), listOf(purchase)) }
        return ok()
    }

    private fun ok(): BillingResult = ReflectionHelpers.callStaticMethod(
        BillingResult::class.java, "of",
        ClassParameter.from(Int::class.javaPrimitiveType, BillingClient.BillingResponseCode.OK),
        ClassParameter.from(String::class.java, ""),
    )

    /**
     * A Pro user as a purchase makes one: the backoffice stand-in verifies this store's token (and vends
     * no managed bonding credential, so the servers typed in Settings stay in use).
     */
    class Pro : ExternalResource() {
        private var backoffice: BackofficeServer? = null

        /** Buys the monthly subscription and waits until the app counts the user as Pro. */
        fun subscribe() {
            val server = BackofficeServer(0, listOf(TOKEN), null, 0).also { backoffice = it }
            System.setProperty("BACKOFFICE_URL_OVERRIDE", server.baseUrl())
            val subscriptions = EvdaVioApp.instance.subscriptionManager
            ShadowLooper.idleMainLooper()
            assertTrue(subscriptions.launchSubscriptionFlow(Robolectric.buildActivity(Activity::class.java).create().get()))
            val end = System.currentTimeMillis() + 10_000
            while (subscriptions.currentTier.value != SubscriptionTier.PRO_PLAY_STORE) {
                assertTrue("no Pro after the purchase", System.currentTimeMillis() < end)
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }

        override fun after() {
            System.clearProperty("BACKOFFICE_URL_OVERRIDE")
            backoffice?.close()
        }
    }

    companion object {
        const val TOKEN = "test-paid-token-1"
    }
}
