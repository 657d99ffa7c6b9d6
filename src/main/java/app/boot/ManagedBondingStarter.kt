package app.boot

import com.evdavio.EvdaVioApp

// Collects managed bonding updates for as long as the calling coroutine runs; never returns.
internal class ManagedBondingStarter(private val app: EvdaVioApp) {
    suspend fun start() {
        // The collector is built once per start call and receives every update.
        app.subscriptionManager.managedBonding.collect(BillingStateLambda(app, 0))
    }
}
