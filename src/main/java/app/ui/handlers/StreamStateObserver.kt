/*
 * Maps each StreamingService stream state onto the StreamingActivity's controls. collectLatest
 * runs one branch per emitted state, and a newer state cancels any branch still running.
 * Connecting and Connected show the live layout with a STOP button, and Connected also starts the
 * stats job and pushes bonding details to the activity's callbacks. Idle and Error restore the
 * START layout and stop the stats job, and run suspends for as long as the flow is collected.
 */
package app.ui.handlers

import com.evdavio.streaming.StreamingService
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

class StreamStateObserver(
    private val service: StreamingService,
    private val activity: StreamingActivity
) {
    suspend fun run() {
        service.streamState.collectLatest { state ->
            when (state) {
                is StreamingService.StreamState.Connected -> {
                    // Swipe-to-dismiss stays off while connecting or connected, and comes back on
                    // Idle or on an Error that is not during a reconnect.
                    activity.disableSwipeToDismiss()
                    activity.binding.btnToggle.text = "STOP"
                    activity.binding.btnSettings.gone()
                    activity.binding.btnInfo.visible()
                    activity.binding.btnChat.visible()
                    activity.binding.streamStatusText.text = "Connected"
                    activity.binding.topStatusBar.visible()
                    activity.binding.pathStatusText.visible()
                    activity.binding.hwEncoderStatusText.visible()

                    // Each bonding lookup is null-checked on its own; with no bonding service, the
                    // UI update, listener count and chat state are skipped, but the stats job
                    // still starts.
                    service.getBondingService()?.let { bonding ->
                        activity.updateStreamingUI(bonding.setup, bonding.serverName)
                    }
                    activity.startStatsJob()
                    // The refresh callback runs before the current listener count is pushed, and a
                    // null callback is skipped.
                    activity.onListenerCountChangedRefresh?.invoke()
                    service.getBondingService()?.listenerCount?.let {
                        activity.onListenerCountChanged?.invoke(it)
                    }
                    service.getBondingService()?.viewerChatEnabled?.let {
                        activity.onChatStateChanged?.invoke(it)
                    }
                }
                is StreamingService.StreamState.Streaming -> {
                    // Streaming changes only the status text and leaves every other view as the
                    // previous state set it.
                    activity.binding.streamStatusText.text = "Streaming"
                }
                is StreamingService.StreamState.Connecting -> {
                    activity.disableSwipeToDismiss()
                    activity.binding.btnToggle.text = "STOP"
                    activity.binding.btnSettings.gone()
                    activity.binding.btnInfo.visible()
                    activity.binding.btnChat.visible()
                    activity.binding.topStatusBar.visible()
                    activity.binding.pathStatusText.visible()
                    activity.binding.hwEncoderStatusText.visible()
                    activity.binding.streamStatusText.text = "Connecting"
                }
                is StreamingService.StreamState.Idle -> {
                    activity.enableSwipeToDismiss()
                    activity.binding.btnToggle.text = "START"
                    activity.binding.streamStatusText.text = ""
                    activity.binding.btnSettings.visible()
                    activity.binding.btnInfo.gone()
                    activity.binding.btnChat.gone()
                    activity.binding.chatPanel.gone()
                    activity.binding.topStatusBar.gone()
                    activity.binding.pathStatusText.gone()
                    activity.binding.hwEncoderStatusText.gone()
                    // Only Idle reloads settings and reports chat as disabled; the Error branch
                    // does neither.
                    activity.loadSettings()
                    activity.stopStatsJob()
                    activity.onChatStateChanged?.invoke(false)
                }
                is StreamingService.StreamState.Error -> {
                    // While the status text starts with "Reconnecting", an error is ignored and
                    // the live layout and stats job stay as they are.
                    if (!activity.binding.streamStatusText.text.startsWith("Reconnecting")) {
                        activity.enableSwipeToDismiss()
                        activity.binding.btnToggle.text = "START"
                        activity.binding.streamStatusText.text = ""
                        activity.binding.btnSettings.visible()
                        activity.binding.btnInfo.gone()
                        activity.binding.btnChat.gone()
                        activity.binding.chatPanel.gone()
                        activity.binding.topStatusBar.gone()
                        activity.binding.pathStatusText.gone()
                        activity.binding.hwEncoderStatusText.gone()
                        activity.stopStatsJob()
                    }
                }
            }
        }
    }
}
