/*
 * Runs as a two-argument suspend lambda whose body writes a fixed prompt asking for the Direct-S3
 * control-plane URL into the bonded upload screen's status text, then returns Unit.
 */
package app.ui.handlers;

import com.evdavio.ui.BondedUploadActivity;

import continuations.Continuation;
import core.Unit;
import app.camera.ui.BondedUploadActivityBinding;
import kotlin.jvm.functions.Function2;
import lambdas.SuspendLambdaBase;
import runtime.Checks;
import app.coroutines.CoroutineScope;

public final class BondedUploadStatusUpdater extends SuspendLambdaBase implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    public BondedUploadStatusUpdater(BondedUploadActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument is ignored, and each call builds a fresh instance bound to the same
        // activity.
        return new BondedUploadStatusUpdater(activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        BondedUploadStatusUpdater updater = (BondedUploadStatusUpdater) create((CoroutineScope) coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // The body never suspends, so invoke always hands back Unit.
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Checks.throwOnFailure(obj);

        BondedUploadActivityBinding binding = activity.binding;
        // Throws if the activity's view binding has not been assigned yet.
        if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
        binding.statusText.setText("Set the Direct-S3 control-plane URL first.");

        return Unit.INSTANCE;
    }
}
