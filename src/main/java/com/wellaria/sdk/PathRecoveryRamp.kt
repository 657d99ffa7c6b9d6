package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.delay

/** After warmup, shifts the recovered path's share of the total rate from 14% up to 50% in five steps. */
internal suspend fun rampPathTraffic(
    recoveredPathId: PathId,
    recovered: PathPacing,
    total: Double,
    surviving: PathPacing,
) {
    delay(3000L)
    Log.i("BondSession", "[PathRecovered] $recoveredPathId warmup complete — starting traffic ramp")
    for (i in 1..5) {
        delay(1000L)
        // When i is 1, this gives 0.05+0.09=0.14.
        val pct = 0.05 + 0.45 * (i.toDouble() / 5.0)
        // The clamp means the two rates need not sum to total. With total 1e6, the recovered share
        // of 140,000 is raised to 500,000.
        val recRate = (total * pct).coerceIn(500_000.0, 2.0E8)
        val otherRate = (total * (1.0 - pct)).coerceIn(500_000.0, 2.0E8)
        recovered.seedRate(recRate)
        surviving.seedRate(otherRate)
    }
}
