/*
 * Handles binding to the streaming service. On connect it stores the service, then starts two
 * lifecycleScope collectors, one for stream state and one for stream stats. Outside booster mode
 * it starts video capture, from a UVC camera or the internal one, and starts audio capture with
 * callbacks that push frames and samples. It starts a Wellaria stats job only for that transport
 * mode. On disconnect it clears only the service reference and the bound flag.
 */
package app.ui.handlers

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.util.Size

import androidx.lifecycle.lifecycleScope

import com.evdavio.EvdaVioApp
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.streaming.StreamingService
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.StreamingActivity

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Reacts to the streaming service binding: starts capture and stats collection. */
class StreamingServiceConnection(
    private val activity: StreamingActivity
) : ServiceConnection {
    override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
        with(activity) {
            // A binder that is not a StreamingService.LocalBinder makes this cast throw.
            val localBinder = binder as StreamingService.LocalBinder
            streamingService = localBinder.getService()
            serviceBound = true
            Log.d("StreamingActivity", "Service connected")

            streamingService?.let { svc ->
                lifecycleScope.launch {
                    // collectLatest cancels the handling of a state as soon as a newer one
                    // arrives.
                    svc.streamState.collectLatest { state -> updateConnectionState(state) }
                }
                lifecycleScope.launch {
                    collectStreamStats(svc, activity)
                }
            }

            // Booster mode skips both video and audio capture.
            if (!StreamingActivity.isBoosterMode()) {
                val s = EvdaVioApp.instance.settings
                val (width, height) = s.getResolutionDimensions().let { (it.first as Int) to (it.second as Int) }
                val uvc = uvcCameraManager
                // The UVC path is taken only when the use_external_camera pref is on and a UVC
                // manager exists; otherwise the internal camera starts at the same size.
                if (s.prefs.getBoolean("use_external_camera", false) && uvc != null) {
                    val target = s.buildStreamConfig().videoSourceFormat
                    uvc.setTargetResolution(Size(width, height))
                    uvc.setPreferredSourceFormat(target)
                    uvc.setFrameCallback { d, w, h, t -> pushVideoFrame(d, w, h, t) }
                    uvc.startPreview(binding.cameraTextureView)
                    binding.previewView.visibility = android.view.View.GONE
                    binding.cameraTextureView.visibility = android.view.View.VISIBLE
                    usingExternalCamera = true
                    Log.i("StreamingActivity", "UVC capture path: target ${width}x${height}, device=${uvc.getDeviceName() ?: "(none yet)"}")
                    // Posted to the root view so that the check runs after the current UI work;
                    // with no device attached and an empty device list, it switches to the
                    // internal camera.
                    binding.rootView.post { if (!uvc.hasDevice() && uvc.getDeviceList().isEmpty()) fallBackToInternalCamera() }
                } else {
                    startInternalCamera(width, height, s.getFrameRate())
                }
                // Capture is configured for the sample_rate pref, defaulting to 48000, with 2
                // channels.
                audioCapture.configure(s.prefs.getInt("sample_rate", 48000), 2)
                audioCapture.setAudioCallback { d, o, l, t -> pushAudioSamples(d, o, l, t) }
                audioCapture.start()
            }

            if (EvdaVioApp.instance.settings.getTransportMode() ==
                TransportMode.WELLARIA
            ) {
                // Any earlier stats job is cancelled first, so repeated connections do not stack
                // collectors.
                statsJob?.cancel()
                val manager = WellaRiaManager.getInstance()
                statsJob = lifecycleScope.launch { manager.runStatsUpdates(activity) }
            } else {
                binding.btnSubscriptionAction.visibility = android.view.View.GONE
            }
        }
    }

    override fun onServiceDisconnected(className: ComponentName?) {
        with(activity) {
            // The collectors started on connect keep running here; only the service reference and
            // the bound flag are cleared.
            streamingService = null
            serviceBound = false
            Log.d("StreamingActivity", "Service disconnected")
        }
    }
}
