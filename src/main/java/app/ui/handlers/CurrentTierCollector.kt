package app.ui.handlers

import app.boot.BillingStateLambda
import com.evdavio.ui.MainActivity

/**
 * Collects the current tier from the app and hands each value to [BillingStateLambda].
 */
class CurrentTierCollector(private val activity: MainActivity) {
    /**
     * Suspends while the tier flow keeps emitting, and hands each value to BillingStateLambda.
     */
    suspend operator fun invoke(): Unit = activity.app.subscriptionManager.currentTier.collect(BillingStateLambda(activity, 1))
}
