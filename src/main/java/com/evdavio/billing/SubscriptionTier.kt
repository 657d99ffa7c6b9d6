/*
 * Enumerates three subscription tiers: one free and two PRO variants.
 */
package com.evdavio.billing

enum class SubscriptionTier {
    FREE,

    PRO_PLAY_STORE,

    PRO_API_KEY,
}
