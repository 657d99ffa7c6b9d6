/*
 * Sets the bonded-upload screen's status text to "Uploading…". The value passed to invoke is not
 * used; each call goes through create to a fresh instance before invokeSuspend runs, and invoke
 * returns j_2.a.
 */
package app.ui.handlers;

import com.evdavio.ui.BondedUploadActivity;

import app.camera.ui.BondedUploadActivityBinding;
import l6.j_2;
import o6.e_2;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class UploadingStatusUpdater extends g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    @Override
    public final Object invoke(Object obj, Object continuation) {
        UploadingStatusUpdater uploadingStatusUpdater = (UploadingStatusUpdater) create(obj, (e_2) continuation);
        j_2 unit = j_2.a;
        uploadingStatusUpdater.invokeSuspend(unit);
        return unit;
    }

    public UploadingStatusUpdater(BondedUploadActivity bondedUploadActivity, e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new UploadingStatusUpdater(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        BondedUploadActivityBinding bondedUploadActivityBinding = this.activity.binding;
        if (bondedUploadActivityBinding != null) {
            // Only the label changes, and button states stay as they were. A null binding reaches
            // ke.o with "binding" and then throw null.
            bondedUploadActivityBinding.statusText.setText("Uploading…");
            return j_2.a;
        }
        ke.o("binding");
        throw null;
    }
}
