package app.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// After 10s, if this server is still the pending one, clears it and records the current endpoint
// as having shown the control onboarding.
internal class OnboardingMarkerSaver(
    private val owner: WellariaControlClient,
    private val serverId: String,
) : suspend (CoroutineScope) -> Unit {
    /** As ParseIncomingMessage launches it. */
    constructor(owner: WellariaControlClient, serverId: String, completion: o6.e_2?) : this(owner, serverId)

    override suspend fun invoke(launched: CoroutineScope) = save()

    suspend fun save() {
        delay(10_000L)
        // Another server may have become pending during the wait, and this run then leaves it
        // alone.
        if (owner.keyState.value != serverId) return
        owner.keyState.value = null
        val endpoint = owner.settings.wellariaApiEndpoint ?: return
        val prefs = owner.settings.prefs
        val shown = prefs.getStringSet("wellaria_control_onboarding_shown_servers", emptySet<String>()) ?: emptySet<String>()
        if (endpoint !in shown) {
            // Re-reads the set and writes a new one, because the set returned by getStringSet must
            // not be modified.
            val current = prefs.getStringSet("wellaria_control_onboarding_shown_servers", emptySet<String>()) ?: emptySet<String>()
            prefs.edit().putStringSet("wellaria_control_onboarding_shown_servers", current + endpoint).apply()
        }
    }
}
