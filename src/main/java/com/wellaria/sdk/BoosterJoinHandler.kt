/*
 * Handles a booster join: registers it as JOINING with the group brain, republishes the booster
 * list, replies with a join accept, registers its media endpoint, then notifies the app.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class BoosterJoinHandler(
    private val brain: GroupBrain,
    private val wellaRia: WellaRia,
    private val session: BondSession?,
    private val multicaster: WiFiMulticaster,
    private val control: WiFiControlChannel,
) : Lambda<Unit>(3), (String, String, String) -> Unit {
    override fun invoke(phoneId: String, name: String, remoteHost: String) {
        val info = BoosterInfo(
            id = phoneId,
            name = name,
            state = BoosterState.JOINING
        )

        brain.addBooster(info)
        // Filtering out the old entry first keeps one entry per id, so a rejoin replaces rather
        // than duplicates.
        wellaRia._boosters.value = wellaRia._boosters.value.filter { it.id != phoneId } + info

        // No join accept goes out while the session has no id; a missing booster token is sent as
        // an empty array.
        session?.sessionId?.let { sid ->
            control.sendJoinAccept(
                sessionId = sid,
                boosterToken = session?.serverBoosterToken ?: ByteArray(0),
                toBoosterId = phoneId
            )
        }

        multicaster.registerBoosterEndpoint(phoneId, remoteHost, WiFiMulticaster.DEFAULT_MEDIA_PORT)
        wellaRia.onBoosterJoined?.invoke(info)
        android.util.Log.i("WellaRia", "[MultiPhone] Booster joined: $name (${phoneId.take(8)}) at $remoteHost")
    }
}
