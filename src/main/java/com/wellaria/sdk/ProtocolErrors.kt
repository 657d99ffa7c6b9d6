/*
 * Integer error codes for the protocol, where zero means no error and one through eight name
 * failures.
 */
package com.wellaria.sdk

/** Protocol error codes. */
object ProtocolErrors {
    const val NONE = 0
    const val INVALID_API_KEY = 1
    const val SESSION_EXPIRED = 2
    const val RATE_LIMITED = 3
    const val QUOTA_EXCEEDED = 4
    const val INVALID_PACKET = 5
    const val INTERNAL = 6
    const val EGRESS_FAILED = 7
    const val NOT_AUTHENTICATED = 8
}
