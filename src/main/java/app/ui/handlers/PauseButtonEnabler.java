/*
 * Restores the bonded-upload screen's controls: the pause button reads "Pause" and is enabled, and
 * the control button is enabled. The value passed to create is dropped, so every call has the same
 * effect. invoke returns j_2.a.
 */
package app.ui.handlers;

import com.evdavio.ui.BondedUploadActivity;

import app.camera.ui.BondedUploadActivityBinding;
import l6.j_2;
import o6.e_2;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class PauseButtonEnabler extends g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;

    @Override
    public final Object invoke(Object obj, Object continuation) {
        PauseButtonEnabler pauseButtonEnabler = (PauseButtonEnabler) create(obj, (e_2) continuation);
        j_2 unit = j_2.a;
        pauseButtonEnabler.invokeSuspend(unit);
        return unit;
    }

    public PauseButtonEnabler(BondedUploadActivity bondedUploadActivity, e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new PauseButtonEnabler(this.activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        // The binding is read again before each of the three steps. If any read finds null, ke.o
        // receives "binding" and throw null raises NullPointerException should it return. Steps
        // already done stay applied, so a null at the second read leaves the text set but the
        // buttons unchanged.
        BondedUploadActivityBinding bondedUploadActivityBinding = this.activity.binding;
        if (bondedUploadActivityBinding != null) {
            bondedUploadActivityBinding.pauseButton.setText("Pause");
            BondedUploadActivityBinding bondedUploadActivityBinding2 = this.activity.binding;
            if (bondedUploadActivityBinding2 != null) {
                bondedUploadActivityBinding2.pauseButton.setEnabled(true);
                BondedUploadActivityBinding bondedUploadActivityBinding3 = this.activity.binding;
                if (bondedUploadActivityBinding3 != null) {
                    bondedUploadActivityBinding3.controlButton.setEnabled(true);
                    return j_2.a;
                }
                ke.o("binding");
                throw null;
            }
            ke.o("binding");
            throw null;
        }
        ke.o("binding");
        throw null;
    }
}
