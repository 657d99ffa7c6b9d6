package core

import com.evdavio.EvdaVioApp
import com.evdavio.billing.SubscriptionManager

/** Reaches the application's managers from code that has no Application at hand. */
object ServiceLocator {
    @JvmStatic
    fun get(): ServiceLocator = this

    fun subscriptionManager(): SubscriptionManager = EvdaVioApp.instance.subscriptionManager

    /** The application builds its managers at start, so nothing is left to prepare. */
    fun prepare() {}
}
