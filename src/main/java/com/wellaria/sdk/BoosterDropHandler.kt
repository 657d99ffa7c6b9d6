/*
 * Removes every entry with the dropped id from the published booster list and logs it, leaving the
 * group brain untouched.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class BoosterDropHandler(private val wellaRia: WellaRia) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(id: String) {
        wellaRia._boosters.value = wellaRia._boosters.value.filter { it.id != id }
        android.util.Log.i("WellaRia", "[MultiPhone] Booster $id dropped")
    }
}
