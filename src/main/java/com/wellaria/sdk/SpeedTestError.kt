/*
 * Defines a closed set of speed test failures as singleton exceptions, each overriding message
 * with fixed text, so a when over them can be exhaustive.
 */
package com.wellaria.sdk

sealed class SpeedTestError : Exception() {
    object ConnectionFailed : SpeedTestError() {
        override val message: String = "Speed test connection failed"
    }
    object Timeout : SpeedTestError() {
        override val message: String = "Speed test timed out"
    }
    object InvalidResponse : SpeedTestError() {
        override val message: String = "Invalid speed test response"
    }
}
