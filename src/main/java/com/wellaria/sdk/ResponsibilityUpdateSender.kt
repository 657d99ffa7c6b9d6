/*
 * Sends each booster its own responsibility assignment over the WiFi control channel; with no
 * channel, nothing is sent.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class ResponsibilityUpdateSender(private val wellaRia: WellaRia) : Lambda<Unit>(1), (Map<String, ResponsibilitySet>) -> Unit {
    override fun invoke(assignments: Map<String, ResponsibilitySet>) {
        assignments.forEach { (boosterId, assignment) ->
            wellaRia.wifiControlChannel?.sendResponsibilityUpdate(assignment, boosterId)
        }
    }
}
