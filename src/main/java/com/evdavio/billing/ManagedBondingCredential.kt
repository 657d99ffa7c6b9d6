package com.evdavio.billing

/**
 * Bonding server credential handed out by the backoffice with an active Pro subscription.
 * [expiresAt] is in epoch seconds, null when the backoffice gave none.
 */
data class ManagedBondingCredential(
    val apiKey: String,
    val serverHost: String,
    val serverPort: Int,
    val expiresAt: Long?,
)
