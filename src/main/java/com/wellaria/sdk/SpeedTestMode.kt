/*
 * Names the direction a speed test runs: upload, download or both.
 */
package com.wellaria.sdk

enum class SpeedTestMode {
    UPLOAD, DOWNLOAD, BIDIRECTIONAL
}
