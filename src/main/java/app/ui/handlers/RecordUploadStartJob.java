/*
 * Coroutine that, once started in a scope, launches four child coroutines in that same scope. The
 * children carry the record-upload service's state, progress, error and backpressure values into
 * the activity. create stores the scope it is given in the scope field and invokeSuspend reads it
 * back, so create must run before invokeSuspend, which is the order invoke uses.
 */
package app.ui.handlers;

import app.continuation.ResumeCallback;
import app.coroutines.ContinuationImpl2;
import kotlin.jvm.functions.Function2;
import app.lang.VoidResult;
import app.ml.RuntimeChecks;
import app.mlkit.internal.CoroutineBuildersKt;
import app.scope.LaunchScope;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;

public final class RecordUploadStartJob extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    public final RecordUploadActivity activity;
    public final RecordUploadService service;
    /**
     * Set only by create, so it is null on an instance made directly by the constructor;
     * invokeSuspend needs an instance that came from create.
     */
    public Object scope;

    public RecordUploadStartJob(RecordUploadService recordUploadService, RecordUploadActivity recordUploadActivity, ResumeCallback continuation) {
        super(2, continuation);
        this.service = recordUploadService;
        this.activity = recordUploadActivity;
    }

    @Override
    public final ResumeCallback create(Object value, ResumeCallback continuation) {
        RecordUploadStartJob recordUploadStartJob = new RecordUploadStartJob(this.service, this.activity, continuation);
        recordUploadStartJob.scope = value;
        return recordUploadStartJob;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((RecordUploadStartJob) create((LaunchScope) scope, (ResumeCallback) continuation)).invokeSuspend(VoidResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        RuntimeChecks.throwOnFailure(result);
        LaunchScope launchScope = (LaunchScope) this.scope;
        // The four children are launched without waiting on any of them, so this body returns at
        // once while they keep running as siblings in launchScope.
        CoroutineBuildersKt.launch(launchScope, null, 0, new RecordUploadStateCollector(this.service, this.activity, null), 3);
        CoroutineBuildersKt.launch(launchScope, null, 0, new RecordUploadProgressCollector(this.service, this.activity, null), 3);
        CoroutineBuildersKt.launch(launchScope, null, 0, new RecordUploadErrorObserver(this.service, this.activity, null), 3);
        CoroutineBuildersKt.launch(launchScope, null, 0, new RecordUploadBackpressureObserver(this.service, this.activity, null), 3);
        return VoidResult.INSTANCE;
    }
}
