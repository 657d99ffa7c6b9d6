/*
 * Defines a sealed set of exceptions for configuration, connection, authentication, quota and
 * server failures, each with a ready message. Cases without detail are singleton objects with
 * fixed text, while cases that carry detail are data classes whose message comes from the caller
 * or from a field. fromProtocolError turns a numeric protocol error code into one of these cases.
 * Because the class is sealed, a when over BondError can be exhaustive.
 */
package com.wellaria.sdk

/**
 * No message reaches the Exception constructor, so every subclass must override message itself.
 */
sealed class BondError : Exception() {
    object NotConfigured : BondError() {
        override val message = "WellaRia not configured. Call configure() first."
    }

    object InvalidConfiguration : BondError() {
        override val message = "Invalid configuration."
    }

    object Timeout : BondError() {
        override val message = "Connection timeout."
    }

    object AuthenticationFailed : BondError() {
        override val message = "Authentication failed. Check your API key."
    }

    data class ConnectionFailed(override val message: String) : BondError()

    data class ServerDiscoveryFailed(override val message: String) : BondError()

    object NoServersAvailable : BondError() {
        override val message = "No servers available. Check your network connection."
    }

    object NotConnected : BondError() {
        override val message = "Not connected to server."
    }

    object SessionExpired : BondError() {
        override val message = "Session expired."
    }

    object SendFailed : BondError() {
        override val message = "Failed to send data."
    }

    object InvalidApiKey : BondError() {
        override val message = "Invalid API key. Verify your API key is correct and active."
    }

    object RateLimited : BondError() {
        override val message = "Rate limited. Too many connection attempts — try again later."
    }

    object QuotaExceeded : BondError() {
        override val message = "Quota exceeded. Your account has reached its usage limit."
    }

    object EgressDisabled : BondError() {
        override val message = "Remote egress configuration is disabled by the server operator."
    }

    object NotAuthenticated : BondError() {
        override val message = "Not authenticated. Session requires re-authentication."
    }

    data class NetworkTestError(override val message: String) : BondError()

    data class ConnectTokenFailed(override val message: String) : BondError()

    /**
     * The message is built from the region field, so RegionUnavailable("X") reads "No healthy
     * bonding capacity in region X. Pick a different region or use Auto."
     */
    data class RegionUnavailable(val region: String) : BondError() {
        override val message = "No healthy bonding capacity in region $region. " +
            "Pick a different region or use Auto."
    }

    /**
     * The raw protocol code is kept, so callers can tell codes 6 and 7 and unmapped codes apart.
     */
    data class ServerError(val code: Int, override val message: String) : BondError()

    companion object {
        /**
         * Codes 1 to 4 and 8 map to fixed objects and ignore message. Code 5, zero, negative and
         * any other code fall to else, so fromProtocolError(5) yields ServerError(5, "Unknown
         * server error").
         */
        fun fromProtocolError(code: Int, message: String? = null): BondError {
            // An empty message is treated like a missing one, so the default text is used
            val detail = message?.takeIf { it.isNotEmpty() }
            return when (code) {
                1    -> InvalidApiKey
                2    -> SessionExpired
                3    -> RateLimited
                4    -> QuotaExceeded
                6    -> ServerError(code, detail ?: "Internal server error")
                7    -> ServerError(code, detail ?: "Egress pipeline failed")
                8    -> NotAuthenticated
                else -> ServerError(code, detail ?: "Unknown server error")
            }
        }
    }
}
