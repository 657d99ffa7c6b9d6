/*
 * Coroutine block that tells the user no bond server is set: it writes a fixed message to the
 * status text and then asks the activity to refresh its target label. invoke makes a fresh
 * instance through create, runs it immediately and returns Unit. The coroutine-scope argument is
 * cast but otherwise ignored.
 */
package app.ui.handlers;

import kotlin.jvm.functions.Function2;

import app.camera.ui.BondedUploadActivityBinding;
import com.evdavio.ui.BondedUploadActivity;

import app.ml.ke;

public final class NoServerConfiguredLambda extends q6.g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    public NoServerConfiguredLambda(BondedUploadActivity bondedUploadActivity, o6.e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        return new NoServerConfiguredLambda(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        NoServerConfiguredLambda noServerConfiguredLambda = (NoServerConfiguredLambda) create((f7.b0_2) obj, (o6.e_2) obj2);
        l6.j_2 unit = l6.j_2.a;
        noServerConfiguredLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        BondedUploadActivityBinding binding = this.activity.binding;
        if (binding != null) {
            binding.statusText.setText("No bond server configured. Set it in Settings first.");
            // The label refresh happens only after the status text is set. With no binding neither
            // step runs and the block throws.
            this.activity.updateTargetLabel();
            return l6.j_2.a;
        }
        ke.o("binding");
        throw null;
    }
}
