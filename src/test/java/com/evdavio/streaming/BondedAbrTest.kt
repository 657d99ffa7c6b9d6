package com.evdavio.streaming

import com.evdavio.wellaria.WellaRiaManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Adaptive bitrate on the bonded uplink (its own JVM: the manager's first recommendation). */
@RunWith(RobolectricTestRunner::class)
class BondedAbrTest : BondedStreamingFixture() {
    @Test
    fun serverRecommendationSetsTheEncoderBitrate() {
        prefs.edit().putInt("video_bitrate", 2500).commit()
        goLive()
        // The bond server recommends at least 4000 kbps in its media feedback.
        runUntil { encoderKbps() >= 4000 }
        assertEquals(WellaRiaManager.getInstance().recommendedBitrateKbps.value, encoderKbps())
        // The feedback shows no congestion and no loss, so the SDK's ABR probes upward from there.
        runUntil { encoderKbps() > 4000 }
    }

    private fun encoderKbps(): Int = ReflectionHelpers.getField(NativeStreamer, "encoderBitrateKbps")
}
