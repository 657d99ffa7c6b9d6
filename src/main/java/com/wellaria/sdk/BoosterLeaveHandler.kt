/*
 * Removes a leaving booster from the group brain, if one exists, and from the published booster
 * list.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class BoosterLeaveHandler(private val wellaRia: WellaRia) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(phoneId: String) {
        wellaRia.groupBrain?.removeBooster(phoneId)
        wellaRia._boosters.value = wellaRia._boosters.value.filter { it.id != phoneId }
    }
}
