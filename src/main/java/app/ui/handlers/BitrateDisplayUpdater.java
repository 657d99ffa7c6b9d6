/*
 * Shows a positive integer on the streaming activity's camera screen as whole-Mbps text. invoke
 * boxes the incoming number and passes it to create, which builds a fresh instance holding it in
 * bitrate. invokeSuspend then runs on that new instance, so the instance that received invoke
 * keeps its own state.
 */
package app.ui.handlers;

import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import l6.j_2;
import o6.e_2;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class BitrateDisplayUpdater extends g_2 implements Function2<Object, Object, Object> {
    public int bitrate;
    public final StreamingActivity activity;

    @Override
    public final Object invoke(Object obj, Object continuation) {
        int intValue = ((Number) obj).intValue();
        BitrateDisplayUpdater bitrateDisplayUpdater = (BitrateDisplayUpdater) create(Integer.valueOf(intValue), (e_2) continuation);
        j_2 unit = j_2.a;
        bitrateDisplayUpdater.invokeSuspend(unit);
        // Returns j_2.a whatever invokeSuspend yields.
        return unit;
    }

    public BitrateDisplayUpdater(StreamingActivity streamingActivity, e_2 continuation) {
        super(2, continuation);
        this.activity = streamingActivity;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        BitrateDisplayUpdater bitrateDisplayUpdater = new BitrateDisplayUpdater(this.activity, continuation);
        bitrateDisplayUpdater.bitrate = ((Number) obj).intValue();
        return bitrateDisplayUpdater;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        int i = this.bitrate;
        // Zero or negative values leave the label as it was. Integer division truncates: 4500
        // shows "4 Mbps" and 999 shows "0 Mbps".
        if (i > 0) {
            CameraScreenBinding cameraScreenBinding = this.activity.binding;
            if (cameraScreenBinding != null) {
                cameraScreenBinding.optionTwoText.setText((i / 1000) + " Mbps");
            } else {
                // With no binding, ke.o receives the field name, and throw null raises
                // NullPointerException if ke.o returns.
                ke.o("binding");
                throw null;
            }
        }
        return j_2.a;
    }
}
