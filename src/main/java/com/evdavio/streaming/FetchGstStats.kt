/*
 * Forwards to NativeStreamer.getStats and returns its result unchanged.
 */
package com.evdavio.streaming

internal fun fetchGstStats() = NativeStreamer.getStats()
