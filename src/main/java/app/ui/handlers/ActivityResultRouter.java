package app.ui.handlers;

import android.view.View;

import android.content.Intent;

import com.evdavio.wellaria.BoosterJoinPayload;
import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.RecordUploadActivity;
import com.evdavio.ui.StreamingActivity;

import java.util.Map;

import app.camera.ui.CameraScreenBinding;
import app.camera.ui.RecordUploadActivityBinding;
import app.logging.FileLogger;
import app.ml.ke;

/**
 * CallbackRouter's activity-result callbacks, kept apart from its camera and network callbacks:
 * variant 0 is the Record + Upload permission result, any other the booster's QR scan result.
 */
public final class ActivityResultRouter implements c.b_2 {
    public final int variant;
    public final Object target;

    public ActivityResultRouter(int i, Object obj) {
        this.variant = i;
        this.target = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        int i = this.variant;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                RecordUploadActivity recordUploadActivity = (RecordUploadActivity) obj2;
                Map map = (Map) obj;
                ke.f("this$0", recordUploadActivity);
                // Only an explicit FALSE blocks capture. A permission missing from the map does
                // not count as denied.
                if (ke.b(map.get("android.permission.CAMERA"), Boolean.FALSE) || ke.b(map.get("android.permission.RECORD_AUDIO"), Boolean.FALSE)) {
                    RecordUploadActivityBinding recordUploadActivityBinding = recordUploadActivity.binding;
                    if (recordUploadActivityBinding != null) {
                        recordUploadActivityBinding.permissionText.setText("Camera + microphone permission required to record.");
                        return;
                    } else {
                        ke.o("binding");
                        throw null;
                    }
                }
                // Capture is started before auto-recording.
                recordUploadActivity.startCapture();
                recordUploadActivity.autoStartRecording();
                return;
            default:
                StreamingActivity streamingActivity = (StreamingActivity) obj2;
                c.a_2 activityResult = (c.a_2) obj;
                ke.f("this$0", streamingActivity);
                Intent intent;
                // -1 is Activity.RESULT_OK. Any other result, or no returned Intent, is ignored
                // silently.
                if (activityResult.d != -1 || (intent = activityResult.e) == null) {
                    return;
                }
                String stringExtra = intent.getStringExtra("booster_join_payload");
                // A missing extra or a payload that from() rejects ends the flow with no UI
                // change.
                if (stringExtra != null) {
                    BoosterJoinPayload boosterJoinPayload = BoosterJoinPayload.Companion.from(stringExtra);
                    if (boosterJoinPayload == null) {
                        return;
                    }
                    // The log line carries name, host and control port, but not the API key.
                    FileLogger.info("StreamingActivity", f.e_2.f("Booster: QR scanned \u2014 joining ", boosterJoinPayload.getN(), " at ", boosterJoinPayload.getH(), ":").append(boosterJoinPayload.getC()).toString());
                    CameraScreenBinding cameraScreenBinding = streamingActivity.binding;
                    if (cameraScreenBinding == null) {
                        ke.o("binding");
                        throw null;
                    }
                    cameraScreenBinding.statusText.setText(w.d_2.b("Joining ", boosterJoinPayload.getN(), "..."));
                    CameraScreenBinding cameraScreenBinding2 = streamingActivity.binding;
                    if (cameraScreenBinding2 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    cameraScreenBinding2.secondaryButton.setVisibility(View.GONE);
                    Intent intent2 = new Intent(streamingActivity, StreamingService.class);
                    intent2.setAction("com.evdavio.action.JOIN_STREAMER_QR");
                    intent2.putExtra("streamer_name", boosterJoinPayload.getN());
                    intent2.putExtra("streamer_host", boosterJoinPayload.getH());
                    intent2.putExtra("streamer_control_port", boosterJoinPayload.getC());
                    intent2.putExtra("streamer_server_host", boosterJoinPayload.getS());
                    intent2.putExtra("streamer_server_port", boosterJoinPayload.getP());
                    // The key extra is left out when empty, so the service never receives an empty
                    // key.
                    if (boosterJoinPayload.getK().length() > 0) {
                        intent2.putExtra("streamer_api_key", boosterJoinPayload.getK());
                    }
                    streamingActivity.startService(intent2);
                    return;
                }
                return;
        }
    }
}
