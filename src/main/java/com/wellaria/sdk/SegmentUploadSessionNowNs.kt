/*
 * Declares a file-private lambda returning System.nanoTime(), a monotonic nanosecond clock
 * reading.
 */
package com.wellaria.sdk

private val SegmentUploadSessionNowNs = { System.nanoTime() }
