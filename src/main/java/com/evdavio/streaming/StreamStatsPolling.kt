package com.evdavio.streaming

/**
 * fetchStats.
 * Fetches the current stats from the native streamer for the stats polling loop
 */
internal suspend fun fetchStats() = NativeStreamer.getStats()
