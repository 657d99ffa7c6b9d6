/*
 * Tracks sends and confirmed deliveries for two upload paths, with ETHERNET sharing the Wi-Fi
 * state, and turns them into a weighted choice of path. Callers report each send through
 * recordSent and each confirmed delivery through recordDelivered, while selectPath and diagnostics
 * read the resulting scores. Every public method except recordDelivered first runs refresh, which
 * either closes a one-second sample into a smoothed delivery count or puts a path on cooldown. All
 * times are caller-supplied microseconds, and zero in a time field means not yet set.
 */
package com.wellaria.sdk

/**
 * Splits uploads between Wi-Fi and cellular by their recent delivery rates.
 *
 * A path that keeps sending without deliveries, or whose delivery rate drops too low,
 * is put on cooldown and gets no traffic until the cooldown ends.
 */
internal class UploadPathScheduler {

    /**
     * Mutable counters for one path. The sample counters cover the window since sampleStartUs,
     * while sentSinceDelivery is reset by each delivery. deliveredEwma is measured in deliveries
     * per sample and starts at 1.0.
     */
    data class PathState(
        var sentSinceDelivery: Int = 0,
        var sentInSample: Int = 0,
        var deliveredInSample: Int = 0,
        var deliveredEwma: Double = 1.0,
        var lastDeliveryUs: Long = 0L,
        var sampleStartUs: Long = 0L,
        var cooldownUntilUs: Long = 0L
    )

    private var wifi = PathState()
    private var cellular = PathState()
    /**
     * Counts only the selectPath calls that reach the weighted split, and its remainder modulo
     * 1000 decides each pick.
     */
    private var pickCounter = 0L

    /** Call when a transfer sent on [path] is confirmed delivered. */
    fun recordDelivered(path: PathId, nowUs: Long) {
        // Unlike recordSent, this does not call refresh, so the sample closes only at the next
        // send, selection or diagnostics call.
        when (path) {
            PathId.WIFI, PathId.ETHERNET -> {
                if (wifi.sampleStartUs == 0L) wifi.sampleStartUs = nowUs
                wifi.deliveredInSample++
                wifi.sentSinceDelivery = 0
                wifi.lastDeliveryUs = nowUs
            }
            PathId.CELLULAR -> {
                if (cellular.sampleStartUs == 0L) cellular.sampleStartUs = nowUs
                cellular.deliveredInSample++
                cellular.sentSinceDelivery = 0
                cellular.lastDeliveryUs = nowUs
            }
            else -> {}
        }
    }

    fun diagnostics(nowUs: Long): String {
        refresh(nowUs)
        return " uploadW=%.0f/%.0f cool=%d/%d".format(
            score(wifi, nowUs), score(cellular, nowUs), remainingCooldownMs(wifi, nowUs), remainingCooldownMs(cellular, nowUs)
        )
    }

    fun selectPath(nowUs: Long): PathId {
        refresh(nowUs)
        val wifiReady = nowUs >= wifi.cooldownUntilUs
        val cellularReady = nowUs >= cellular.cooldownUntilUs
        when {
            wifiReady && !cellularReady -> return PathId.WIFI
            cellularReady && !wifiReady -> return PathId.CELLULAR
            // When both paths are cooling down, Wi-Fi is returned.
            !wifiReady && !cellularReady -> return PathId.WIFI
        }
        val wifiScore = maxOf(score(wifi, nowUs), 0.01)
        val cellScore = maxOf(score(cellular, nowUs), 0.01)
        val wifiShare = (wifiScore / (wifiScore + cellScore))
            .coerceIn(MIN_PROBE_SHARE, MAX_PRIMARY_SHARE)
        pickCounter++
        val useWifi = (pickCounter % 1000L) < (wifiShare * 1000.0)
        return if (useWifi) PathId.WIFI else PathId.CELLULAR
    }

    fun recordSent(path: PathId, nowUs: Long) {
        when (path) {
            PathId.WIFI, PathId.ETHERNET -> {
                if (wifi.sampleStartUs == 0L) wifi.sampleStartUs = nowUs
                wifi.sentSinceDelivery++
                wifi.sentInSample++
            }
            PathId.CELLULAR -> {
                if (cellular.sampleStartUs == 0L) cellular.sampleStartUs = nowUs
                cellular.sentSinceDelivery++
                cellular.sentInSample++
            }
            else -> {}
        }
        refresh(nowUs)
    }

    private fun refresh(nowUs: Long) {
        refresh(PathId.WIFI, nowUs)
        refresh(PathId.CELLULAR, nowUs)
    }

    private fun refresh(path: PathId, nowUs: Long) {
        val s = when (path) {
            PathId.WIFI, PathId.ETHERNET -> wifi
            PathId.CELLULAR -> cellular
            else -> return
        }
        if (s.sampleStartUs == 0L) {
            s.sampleStartUs = nowUs
            return
        }
        // The quiet check can fire before the sample window ends, but only after at least 128
        // sends with no delivery between them.
        if (s.sentSinceDelivery >= MIN_SENT_FOR_DEGRADE) {
            // Never delivered anything since the sample started.
            val wedgedNoDelivery = s.lastDeliveryUs == 0L &&
                (nowUs - s.sampleStartUs) >= DELIVERY_QUIET_US
            // Stopped delivering after having delivered before.
            val goneQuiet = s.lastDeliveryUs > 0L &&
                (nowUs - s.lastDeliveryUs) >= DELIVERY_QUIET_US
            if (wedgedNoDelivery || goneQuiet) {
                degrade(s, nowUs)
                return
            }
        }
        if (nowUs - s.sampleStartUs < DELIVERY_SAMPLE_US) return
        if (s.sentInSample >= MIN_SENT_FOR_DEGRADE) {
            // For example, 200 sends in the sample need 10 deliveries to avoid a degrade.
            val minDelivered = maxOf(2, s.sentInSample / 20) // <5% delivery = degraded
            if (s.deliveredInSample < minDelivered) {
                degrade(s, nowUs)
                return
            }
        }
        // With a previous value of 1.0 and 40 deliveries in the sample, the new value is 0.75 + 10
        // = 10.75.
        s.deliveredEwma = 0.75 * s.deliveredEwma + 0.25 * s.deliveredInSample
        s.sentInSample = 0
        s.deliveredInSample = 0
        s.sampleStartUs = nowUs
    }

    private fun degrade(s: PathState, nowUs: Long) {
        // maxOf means a repeated degrade can extend a running cooldown but never shorten it.
        s.cooldownUntilUs = maxOf(s.cooldownUntilUs, nowUs + COOLDOWN_US)
        s.sentSinceDelivery = 0
        s.sentInSample = 0
        s.deliveredInSample = 0
        s.sampleStartUs = nowUs
        // Quartering the smoothed count, with a floor of 0.01, keeps the path's share low after
        // the cooldown ends until new samples raise it.
        s.deliveredEwma = maxOf(0.01, s.deliveredEwma * 0.25)
    }

    private fun remainingCooldownMs(s: PathState, nowUs: Long): Long =
        if (s.cooldownUntilUs > nowUs) (s.cooldownUntilUs - nowUs) / 1000 else 0

    private fun score(s: PathState, nowUs: Long): Double {
        if (nowUs < s.cooldownUntilUs) return 0.0
        // A path that has sent in this sample but has never seen a delivery scores exactly the
        // minimum probe share.
        if (s.lastDeliveryUs == 0L && s.sentInSample > 0) return MIN_PROBE_SHARE
        return s.deliveredEwma
    }

    companion object {
        private const val MIN_SENT_FOR_DEGRADE = 128
        private const val DELIVERY_SAMPLE_US = 1_000_000L
        private const val DELIVERY_QUIET_US = 1_000_000L // ~1s with no deliveries while still sending
        private const val COOLDOWN_US = 1_500_000L
        private const val MIN_PROBE_SHARE = 0.05
        private const val MAX_PRIMARY_SHARE = 0.95
    }
}
