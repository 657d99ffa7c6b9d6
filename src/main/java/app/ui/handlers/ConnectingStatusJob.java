/*
 * Coroutine body that sets the bonded-upload screen's status line to "Connecting…" when it runs.
 * create builds a fresh instance holding the same activity for the given continuation and ignores
 * the value argument. invoke runs that new instance at once with a unit input, and invokeSuspend
 * does the UI write.
 */
package app.ui.handlers;

import app.camera.ui.BondedUploadActivityBinding;
import app.continuation.ResumeCallback;
import app.coroutines.ContinuationImpl2;
import kotlin.jvm.functions.Function2;
import app.lang.VoidResult;
import app.ml.RuntimeChecks;
import app.scope.LaunchScope;
import com.evdavio.ui.BondedUploadActivity;

public final class ConnectingStatusJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    public ConnectingStatusJob(BondedUploadActivity bondedUploadActivity, ResumeCallback continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        return new ConnectingStatusJob(this.activity, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        // Each call to invoke builds a new instance, so one job object can be started several
        // times without the runs sharing state.
        return ((ConnectingStatusJob) create((LaunchScope) scope, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        BondedUploadActivityBinding bondedUploadActivityBinding = this.activity.binding;
        // If the binding is still null, an uninitialized-property error is raised, and the throw
        // null keeps execution from ever reaching setText with a null binding.
        if (bondedUploadActivityBinding == null) {
            RuntimeChecks.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        bondedUploadActivityBinding.statusText.setText("Connecting…");
        return VoidResult.INSTANCE;
    }
}
