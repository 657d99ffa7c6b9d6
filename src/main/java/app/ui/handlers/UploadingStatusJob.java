/*
 * Coroutine body that sets the bonded-upload screen's status line to "Uploading…" when run. create
 * builds a fresh instance holding the same activity for the given continuation, ignoring the value
 * argument. invoke runs that instance straight away with a unit input.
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

public final class UploadingStatusJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    public UploadingStatusJob(BondedUploadActivity bondedUploadActivity, ResumeCallback continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        return new UploadingStatusJob(this.activity, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((UploadingStatusJob) create((LaunchScope) scope, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        BondedUploadActivityBinding bondedUploadActivityBinding = this.activity.binding;
        // The binding is read when the job runs, not when it is built, so it must exist by then.
        // If it is null, the uninitialized-property error is raised and the text is not set.
        if (bondedUploadActivityBinding == null) {
            RuntimeChecks.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        bondedUploadActivityBinding.statusText.setText("Uploading…");
        return VoidResult.INSTANCE;
    }
}
