package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

/**
 * Logs a responsibility update and hands it to the current [ResponsibilityFilter], if any.
 */
internal class BoosterResponsibilityUpdateHandler(private val wellaRia: WellaRia) : Lambda<Unit>(1), (ResponsibilitySet) -> Unit {
    override fun invoke(set: ResponsibilitySet) {
        android.util.Log.d("WellaRia", "[MultiPhone] responsibility update: modulus=${set.modulus}, range=${set.rangeStart}..${set.rangeEnd}")
        // With no filter yet, the update is logged but otherwise discarded; nothing retries it.
        wellaRia.responsibilityFilter?.updateResponsibility(set)
    }
}
