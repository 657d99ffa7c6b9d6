/*
 * Writes one StreamStats snapshot into the streaming activity's view binding on each call to
 * update. The SRT connection state drives three things: a one-to-one ConnectionState for
 * updateSrtStatus, a guarded StreamPhase change, and the popup's status label and colours. The
 * bitrate line shows either the ABR target or the bytes sent, chosen by a stored preference, while
 * the other popup fields come straight from the snapshot. Each call also reads the live thermal
 * status and the battery broadcast, so those fields refresh with every snapshot. The activity's
 * pauseRequested flag is shared state, used here to show the software-encoder warning only once.
 */
package app.ui.handlers

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.streaming.SrtConnectionState
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamStats
import com.evdavio.ui.StreamingActivity

/**
 * Applies a [StreamStats] snapshot to the streaming screen: the timer, the
 * connection status, the popup overlay stats, and thermal + battery status.
 */
class StreamStatsUpdater(private val activity: StreamingActivity) {

    /**
     * A null snapshot returns at once, leaving every view with its previous values.
     */
    fun update(stats: StreamStats?) {
        val stats = stats ?: return
        val activity = activity
        val binding = activity.binding

        // Timer and current bitrate
        binding.sliderValueFiveText.text = stats.formattedDuration
        // Uses one decimal place, so 4.96 shows as "5.0 Mbps".
        binding.titleText.text = "%.1f Mbps".format(stats.bitrateMbps)

        // Update SRT connection state (for UI feedback)
        val connState = when (stats.connectionState) {
            SrtConnectionState.DISCONNECTED -> ConnectionState.DISCONNECTED
            SrtConnectionState.CONNECTING -> ConnectionState.CONNECTING
            SrtConnectionState.CONNECTED -> ConnectionState.CONNECTED
            SrtConnectionState.RECONNECTING -> ConnectionState.RECONNECTING
        }
        activity.updateSrtStatus(connState)

        // Update StreamPhase based on SRT connection states
        when (stats.connectionState) {
            // LIVE is set only from CONNECTING, INIT, or RECONNECTING while the service streams, and
            // RECONNECTING only from LIVE. DISCONNECTED and CONNECTING leave the phase untouched.
            SrtConnectionState.CONNECTED -> {
                // SRT is connected
                if (activity.connectionState == StreamPhase.CONNECTING || activity.connectionState == StreamPhase.INIT ||
                    (activity.connectionState == StreamPhase.RECONNECTING &&
                        activity.streamingService?.streamState?.value == StreamState.STREAMING)) {
                    // Leaving RECONNECTING also needs the service to be streaming; if
                    // streamingService is null, the safe call yields null and the phase stays
                    // RECONNECTING.
                    activity.updateConnectionStatus(StreamPhase.LIVE)
                }
            }
            SrtConnectionState.RECONNECTING -> {
                // Only LIVE moves to RECONNECTING, so repeated RECONNECTING snapshots do not call
                // updateConnectionStatus again, and INIT or CONNECTING are left as they are.
                if (activity.connectionState == StreamPhase.LIVE) {
                    activity.updateConnectionStatus(StreamPhase.RECONNECTING)
                }
            }
            else -> {}
        }

        // Update popup overlay - connection status
        val (statusText, statusColor) = when (stats.connectionState) {
            SrtConnectionState.DISCONNECTED -> "Disconnected" to R.color.text_hint
            SrtConnectionState.CONNECTING -> "Connecting..." to R.color.status_connecting
            SrtConnectionState.CONNECTED -> "Connected" to R.color.status_connected
            // A reconnecting link is shown to the user as "Connection Lost" in the error colour,
            // not as a retry.
            SrtConnectionState.RECONNECTING -> "Connection Lost" to R.color.status_error
        }
        binding.popupLabelText.text = statusText
        binding.popupLabelText.setTextColor(ContextCompat.getColor(activity, statusColor))

        // Colour the popup separator pill to match the current status
        (binding.popupSeparator.background as? GradientDrawable)
            ?.setColor(ContextCompat.getColor(activity, statusColor))

        // Update popup overlay - bitrate / ABR target
        val prefs = EvdaVioApp.instance.settings.prefs
        // ABR mode is assumed when the preference has never been written.
        val isAbrEnabled = prefs.getBoolean("abr_enabled", true)

        if (isAbrEnabled) {
            binding.popupValueText.text = "Bitrate (ABR)"
            // Show target bitrate instead of data sent
            val targetKbps = if (WellaRiaManager.isInitialized()) {
                // Reads the target rather than the measured rate. If WellaRiaManager is not
                // initialized, this shows "0.0 Mbps".
                WellaRiaManager.getInstance().recommendedBitrateKbps.value
            } else 0
            binding.popupHintText.text = "Target"
            // The target is in kbps, so 2500 shows as "2.5 Mbps".
            binding.sliderLabelThreeText.text = "%.1f Mbps".format(targetKbps / 1000.0)
        } else {
            binding.popupValueText.text = "Bitrate"
            binding.popupHintText.text = "Data Sent"
            val bytesSent = stats.bytesSent
            // Uses decimal units with the largest threshold checked first; 1_500_000 bytes shows
            // as "1.5 MB" and 999 shows as "999 B".
            val displayText = when {
                bytesSent >= 1_000_000_000 -> "%.1f GB".format(bytesSent / 1_000_000_000.0)
                bytesSent >= 1_000_000 -> "%.1f MB".format(bytesSent / 1_000_000.0)
                bytesSent >= 1_000 -> "%.1f KB".format(bytesSent / 1_000.0)
                else -> "$bytesSent B"
            }
            binding.sliderLabelThreeText.text = displayText
        }

        // This footer always shows the measured bitrate, whether or not ABR mode is on.
        binding.popupFooterTwoText.text = "%.1f Mbps".format(stats.bitrateMbps)

        // FPS display - color when dropping frames
        binding.popupFooterFiveText.text = "%.1f".format(stats.inputFps)
        binding.popupFooterSixText.text = "%.1f".format(stats.outputFps)
        // Only the output FPS is recoloured when frames drop; the input FPS keeps its default
        // colour.
        val fpsColor = if (stats.isDroppingFrames) {
            ContextCompat.getColor(activity, R.color.status_error)
        } else {
            ContextCompat.getColor(activity, R.color.text_primary)
        }
        binding.popupFooterSixText.setTextColor(fpsColor)

        // Latency display
        binding.sliderLabelTwoText.text = "%.0f ms".format(stats.rtt)

        // Bandwidth display
        binding.popupFooterOneText.text = "%.1f Mbps".format(stats.bandwidth / 1_000_000.0)

        // Packet stats
        binding.popupFooterSevenText.text = stats.packetsLost.toString()
        // The retransmit count is written to a slider label, while lost packets go to a popup
        // footer.
        binding.sliderLabelOneText.text = stats.packetsRetransmitted.toString()

        // HW/SW encoder mode display
        if (stats.hardwareEncoderActive) {
            binding.popupFooterFourText.text = "HW"
            binding.popupFooterFourText.setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        } else {
            binding.popupFooterFourText.text = "SW"
            binding.popupFooterFourText.setTextColor(ContextCompat.getColor(activity, R.color.status_warning))
            // Warn once when the software encoder fallback is detected
            if (!activity.pauseRequested) {
                activity.pauseRequested = true
                Snackbar.make(
                    binding.rootView,
                    "Software encoder active — performance may be limited. Consider a different video preset.",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }

        // Duration
        binding.popupFooterThreeText.text = stats.formattedDuration

        // =====================================================
        // THERMAL & BATTERY STATUS
        // Update status row with thermal info and color-code
        // =====================================================
        val thermalText: String
        val thermalColor: Int
        // PowerManager.currentThermalStatus exists only from API 29 (Q), so older devices get a
        // fixed "N/A" text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            val thermalStatus = powerManager.currentThermalStatus
            thermalText = when (thermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "Nominal"
                PowerManager.THERMAL_STATUS_LIGHT -> "Light"
                PowerManager.THERMAL_STATUS_MODERATE -> "Moderate"
                PowerManager.THERMAL_STATUS_SEVERE -> "Severe"
                PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
                PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
                else -> "Unknown ($thermalStatus)"
            }
            thermalColor = when {
                // The thermal constants rise with severity, so ">= SEVERE" also covers CRITICAL,
                // EMERGENCY and SHUTDOWN.
                thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> ContextCompat.getColor(activity, R.color.status_disconnected)
                thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE -> ContextCompat.getColor(activity, R.color.status_streaming)
                else -> ContextCompat.getColor(activity, R.color.text_secondary)
            }
        } else {
            thermalText = "N/A (API < 29)"
            thermalColor = ContextCompat.getColor(activity, R.color.text_secondary)
        }
        binding.popupStatusText.text = thermalText
        binding.popupStatusText.setTextColor(thermalColor)

        // Update divider colour based on thermal status
        val dividerColor = when {
            // Reads the thermal status again instead of reusing thermalStatus, and uses its own
            // colour set: error, connecting or connected.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                when {
                    pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> ContextCompat.getColor(activity, R.color.status_error)
                    pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE -> ContextCompat.getColor(activity, R.color.status_connecting)
                    else -> ContextCompat.getColor(activity, R.color.status_connected)
                }
            }
            else -> ContextCompat.getColor(activity, R.color.status_connected)
        }
        (binding.popupBottomDivider.background as? GradientDrawable)
            ?.setColor(dividerColor)

        // Update subtitle with battery info
        val batteryIntent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // registerReceiver with a null receiver returns the current sticky battery broadcast
        // without registering. If it returns null, the subtitle keeps its previous text.
        if (batteryIntent != null) {
            // The extra is in tenths of a degree, so 312 becomes 31.2 and is shown as "31°C".
            val temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Level 45 on scale 50 gives 90. A scale of 0 gives -1, and a missing level with the
            // default scale of 100 also gives -1.
            val batteryPct = if (scale > 0) (level * 100 / scale) else -1
            // Any non-zero plugged value, whatever the power source, counts as charging.
            val isCharging = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            val chargingIcon = if (isCharging) "⚡" else ""

            // Produces text such as "90%⚡ 31°C", with the icon left out when the device is not
            // plugged in.
            binding.popupSubtitleText.text = "$batteryPct%$chargingIcon ${"%.0f°C".format(temperature)}"
        }
    }
}
