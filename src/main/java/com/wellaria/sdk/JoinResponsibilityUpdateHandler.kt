/*
 * Logs each responsibility update's modulus and range, then applies the update to the bond's
 * responsibility filter. The step is skipped when there is no filter.
 */
package com.wellaria.sdk

import android.util.Log

internal class JoinResponsibilityUpdateHandler(private val bond: WellaRia) : (ResponsibilitySet) -> Unit {
    override fun invoke(set: ResponsibilitySet) {
        Log.i("WellaRia", "[MultiPhone] responsibility update: modulus=${set.modulus}, range=${set.rangeStart}..${set.rangeEnd}")
        bond.responsibilityFilter?.updateResponsibility(set)
    }
}
