/*
 * Coroutine lambda that handles each streamer info value it is given, switching StreamingActivity
 * between a connected boosting view and an idle booster-mode view. invoke builds a fresh instance
 * holding the value through create and runs invokeSuspend at once. That body never suspends and
 * always returns NoResult.INSTANCE. A non-null info shows the connection, hides the secondary
 * button and restarts restoreJob with a BoostStatsUpdater. A null info cancels that job, may show
 * a paused snackbar, resets the panels and lists the manager's discovered streamers.
 */
package app.ui.handlers;

import android.view.View;

import app.camera.ui.CameraScreenBinding;
import app.continuation.ResumeHandle;
import app.coroutines.LaunchedJob;
import kotlin.jvm.functions.Function2;
import app.lambda.ContinuationImpl2;
import app.lifecycle.LifecycleScopes;
import app.ml.KotlinChecks;
import app.mlkit.internal.JobLauncher;
import app.runtime.NoResult;
import com.google.android.material.snackbar.Snackbar;

import com.wellaria.sdk.StreamerInfo;
import com.evdavio.R;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import java.util.List;

public final class StreamerInfoCollector extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    /**
     * Value captured by create for one run. Null selects the disconnected branch in invokeSuspend.
     */
    public Object info;
    public final StreamingActivity activity;
    public final WellaRiaManager manager;

    public StreamerInfoCollector(WellaRiaManager manager, StreamingActivity activity, ResumeHandle completion) {
        super(2, completion);
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final ResumeHandle create(Object obj, ResumeHandle continuation) {
        // Each invocation gets its own instance, so info belongs to one value and is never shared
        // between runs.
        StreamerInfoCollector streamerInfoCollector = new StreamerInfoCollector(manager, activity, continuation);
        streamerInfoCollector.info = obj;
        return streamerInfoCollector;
    }

    @Override
    public final Object invoke(Object streamerInfo, Object continuation) {
        return ((StreamerInfoCollector) create((StreamerInfo) streamerInfo, (ResumeHandle) continuation)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Checks the resume value before the body runs, and invoke always passes
        // NoResult.INSTANCE.
        KotlinChecks.throwOnFailure(obj);
        StreamerInfo streamerInfo = (StreamerInfo) this.info;
        if (streamerInfo != null) {
            // Records that a streamer was connected, so the next null value knows to show the
            // booster-paused snackbar.
            activity.ptzPending = true;
            CameraScreenBinding statusBinding = activity.binding;
            // Each binding read is checked again. A null binding never reaches the UI calls
            // because the helper is called and throw null ends the branch.
            if (statusBinding == null) {
                KotlinChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            } else {
                statusBinding.statusText.setText("Connected to " + streamerInfo.getName());
                CameraScreenBinding secondaryBinding = activity.binding;
                if (secondaryBinding == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    secondaryBinding.secondaryButton.setVisibility(View.GONE);
                    CameraScreenBinding timerBinding = activity.binding;
                    if (timerBinding == null) {
                        KotlinChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    } else {
                        timerBinding.timerText.setText("BOOSTING");
                        CameraScreenBinding actionBinding = activity.binding;
                        if (actionBinding == null) {
                            KotlinChecks.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        } else {
                            actionBinding.actionButton.setVisibility(View.VISIBLE);
                            // Passed true while the action button is visible, and false in the
                            // disconnected branch where the button is hidden.
                            StreamingActivity.setControlsSideInset(activity, true);
                            // The earlier job is cancelled before a new one is launched, so a
                            // repeated connected value does not leave an older BoostStatsUpdater
                            // running next to the new one.
                            LaunchedJob previousJob = activity.restoreJob;
                            if (previousJob != null) {
                                previousJob.cancel(null);
                            }
                            StreamingActivity scopeOwner = activity;
                            // The job runs in the activity's lifecycle scope, and its handle stays
                            // in restoreJob so the null branch or the next value can cancel it.
                            scopeOwner.restoreJob = JobLauncher.launch(LifecycleScopes.scopeOf(scopeOwner), null, 0, new BoostStatsUpdater(scopeOwner, null), 3);
                            return NoResult.INSTANCE;
                        }
                    }
                }
            }
        } else {
            // The snackbar appears only on the first null after a connected value, and clearing
            // the flag keeps any further nulls quiet.
            if (activity.ptzPending) {
                activity.ptzPending = false;
                CameraScreenBinding overlayBinding = activity.binding;
                if (overlayBinding == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    Snackbar.make(overlayBinding.overlayContainer, overlayBinding.overlayContainer.getResources().getText(R.string.booster_paused_snackbar), Snackbar.LENGTH_LONG).show();
                }
            }
            // The stats job is cancelled whether or not a streamer had been connected, and
            // restoreJob still holds the cancelled job afterwards.
            LaunchedJob runningJob = activity.restoreJob;
            if (runningJob != null) {
                runningJob.cancel(null);
            }
            CameraScreenBinding topPanelBinding = activity.binding;
            if (topPanelBinding == null) {
                KotlinChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            } else {
                topPanelBinding.topPanel.setVisibility(View.GONE);
                CameraScreenBinding modeTextBinding = activity.binding;
                if (modeTextBinding == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    modeTextBinding.timerText.setText("BOOSTER MODE");
                    CameraScreenBinding actionHideBinding = activity.binding;
                    if (actionHideBinding == null) {
                        KotlinChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    } else {
                        actionHideBinding.actionButton.setVisibility(View.GONE);
                        StreamingActivity.setControlsSideInset(activity, false);
                        StreamingActivity statusActivity = activity;
                        StreamPhase streamPhase = StreamPhase.OFF;
                        // The status is set to OFF before the streamer list is shown.
                        statusActivity.updateConnectionStatus(streamPhase);
                        CameraScreenBinding levelBinding = activity.binding;
                        if (levelBinding == null) {
                            KotlinChecks.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        } else {
                            levelBinding.levelPanel.setVisibility(View.GONE);
                            // Reads the manager's current discovered list right now, so the idle
                            // view shows streamers that are already known without waiting for a
                            // new update.
                            StreamingActivity.showDiscoveredStreamers(activity, (List) manager.getDiscoveredStreamers().getValue());
                            return NoResult.INSTANCE;
                        }
                    }
                }
            }
        }
    }
}
