/*
 * Coroutine body that copies the picked file, given by its uri and name, into the app's cache
 * through the bonded-upload activity. Whatever that copy call returns becomes the coroutine's
 * result. create rebuilds the job with the same activity and file for the given continuation, and
 * invoke runs it at once.
 */
package app.ui.handlers;

import app.continuation.ResumeCallback;
import app.coroutines.ContinuationImpl2;
import kotlin.jvm.functions.Function2;
import app.lang.VoidResult;
import app.ml.RuntimeChecks;
import app.scope.LaunchScope;
import com.evdavio.ui.BondedUploadActivity;

public final class StartBondedUploadJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;
    public final PickedFile request;

    public StartBondedUploadJob(BondedUploadActivity bondedUploadActivity, PickedFile pickedFile, ResumeCallback continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
        this.request = pickedFile;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        return new StartBondedUploadJob(this.activity, this.request, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((StartBondedUploadJob) create((LaunchScope) scope, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        // The copy runs on whatever dispatcher started this job; nothing here switches threads.
        return this.activity.copyUriToCache(this.request.uri, this.request.name);
    }
}
