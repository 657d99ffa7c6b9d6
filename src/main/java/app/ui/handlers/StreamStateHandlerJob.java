/*
 * Reacts to each new stream state by updating the streaming activity. It sets the connection and
 * SRT status indicators, shows a toast on reconnect and shows a persistent error banner on
 * failure. Every state, handled or not, ends with a refresh of the picture-in-picture parameters.
 * create stores the emitted state in the state field for invokeSuspend to read, so each value gets
 * its own instance.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.continuation.ResumeCallback;
import app.coroutines.ContinuationImpl2;
import kotlin.jvm.functions.Function2;
import app.lang.VoidResult;
import app.ml.RuntimeChecks;
import com.google.android.material.snackbar.Snackbar;
import com.evdavio.R;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.streaming.StreamState;
import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.StreamingActivity;

public final class StreamStateHandlerJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final StreamingActivity activity;
    public final StreamingService service;
    /**
     * Holds the StreamState passed to create; it is null on an instance made directly by the
     * constructor.
     */
    public Object state;

    public StreamStateHandlerJob(StreamingService streamingService, StreamingActivity streamingActivity, ResumeCallback continuation) {
        super(2, continuation);
        this.activity = streamingActivity;
        this.service = streamingService;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        StreamStateHandlerJob streamStateHandlerJob = new StreamStateHandlerJob(this.service, this.activity, continuation);
        streamStateHandlerJob.state = value;
        return streamStateHandlerJob;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object state, Object continuation) {
        return ((StreamStateHandlerJob) create((StreamState) state, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        StreamState streamState = (StreamState) this.state;
        // cases are the raw ordinals of the stream state
        switch (streamState.ordinal()) {
            case 1: {
                this.activity.updateConnectionStatus(StreamPhase.INIT);
                this.activity.updateSrtStatus(ConnectionState.CONNECTING);
                break;
            }
            case 2:
                // While the phase is already LIVE, this state does not move the indicator back to
                // CONNECTING.
                if (this.activity.connectionState != StreamPhase.LIVE) {
                    this.activity.updateConnectionStatus(StreamPhase.CONNECTING);
                }
                break;
            case 5: {
                this.activity.updateConnectionStatus(StreamPhase.RECONNECTING);
                this.activity.updateSrtStatus(ConnectionState.CONNECTING);
                Toast.makeText(this.activity, R.string.status_reconnecting, Toast.LENGTH_SHORT).show();
                break;
            }
            case 6: {
                this.activity.updateConnectionStatus(StreamPhase.ERROR);
                this.activity.updateSrtStatus(ConnectionState.DISCONNECTED);
                // The error text comes from the service first, then from the manager's shared
                // instance if it is initialized, and finally falls back to the fixed text. For
                // example, a null service error with an uninitialized manager gives "Unknown
                // error".
                String message = this.service.getLastError().getValue();
                if (message == null) {
                    WellaRiaManager.Companion companion = WellaRiaManager.Companion;
                    message = companion.isInitialized() ? companion.getInstance().getLastError().getValue() : null;
                    if (message == null) {
                        message = "Unknown error";
                    }
                }
                StreamingActivity streamingActivity = this.activity;
                // LENGTH_INDEFINITE keeps the banner up until it is dismissed, and the no-op OK
                // action lets the user close it, because a Snackbar dismisses itself when its
                // action is clicked.
                Snackbar banner = Snackbar.make(streamingActivity.findViewById(android.R.id.content), streamingActivity.getString(R.string.error_stream_failed, message), Snackbar.LENGTH_INDEFINITE);
                banner.setAction("OK", new NoOpClickListener());
                banner.show();
                break;
            }
            case 4: {
                this.activity.updateConnectionStatus(StreamPhase.OFF);
                this.activity.updateSrtStatus(ConnectionState.DISCONNECTED);
                break;
            }
            // Ordinal 0, ordinal 3 and any other unlisted value change no indicators but still
            // reach the picture-in-picture refresh below.
            default:
                break;
        }
        this.activity.updatePictureInPictureParams();
        return VoidResult.INSTANCE;
    }
}
