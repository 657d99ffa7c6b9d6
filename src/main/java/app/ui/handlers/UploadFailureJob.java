/*
 * Coroutine body that writes an upload failure to the bonded-upload screen's status line, naming
 * the picked file and the exception's message. create copies the file, activity and exception into
 * a fresh instance for the given continuation. invoke runs that instance at once with a unit
 * input.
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

public final class UploadFailureJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;
    public final Exception error;
    public final PickedFile request;

    public UploadFailureJob(PickedFile pickedFile, BondedUploadActivity bondedUploadActivity, Exception error, ResumeCallback continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
        this.request = pickedFile;
        this.error = error;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        return new UploadFailureJob(this.request, this.activity, this.error, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((UploadFailureJob) create((LaunchScope) scope, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        BondedUploadActivityBinding bondedUploadActivityBinding = this.activity.binding;
        // The binding is read when the job runs, not when it is built; if it is still null, the
        // uninitialized-property error is raised and no text is set.
        if (bondedUploadActivityBinding == null) {
            RuntimeChecks.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // For example, file "clip.mp4" with exception message "timeout" gives "Failed (clip.mp4):
        // timeout". An exception with no message shows "null" there, because string concatenation
        // turns null into that text.
        bondedUploadActivityBinding.statusText.setText("Failed (" + this.request.name + "): " + this.error.getMessage());
        return VoidResult.INSTANCE;
    }
}
