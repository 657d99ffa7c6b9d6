/*
 * Stores the given kbps value unchanged as the published target bitrate.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class TargetBitrateSetter(private val wellaRia: WellaRia) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(bitrate: Int) {
        wellaRia._targetBitrateKbps.value = bitrate
    }
}
