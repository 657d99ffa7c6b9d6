/*
 * Adapts uploader callbacks to the UI thread: each invoke reads the argument according to kind and
 * posts a runnable with runOnUiThread rather than touching views directly. Kind 0 expects a String
 * and every other kind a Number, so a wrong type fails with ClassCastException.
 */
package app.ui.handlers;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import app.tasks.UiTaskRunnable;
import com.evdavio.ui.BondedUploadActivity;

import app.ml.ke;

/* kind 0 posts an uploader log line to the UI thread; the other kinds post upload progress (0..1). */
public final class BondedUploadLambda extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;
    public final BondedUploadActivity activity;

    public BondedUploadLambda(BondedUploadActivity bondedUploadActivity, int i) {
        super(1);
        this.kind = i;
        this.activity = bondedUploadActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        l6.j_2 unit = l6.j_2.a;
        BondedUploadActivity bondedUploadActivity = this.activity;
        int i = this.kind;
        // Progress routing: kind 1 posts ProgressUpdateRunnable kind 0, while any other nonzero
        // kind (2, or even a negative value) posts kind 1. Both runnable kinds update the bar in
        // the same way.
        if (i != 0) {
            if (i != 1) {
                double fraction = ((Number) obj).doubleValue();
                if (i != 1) {
                    bondedUploadActivity.runOnUiThread(new ProgressUpdateRunnable(bondedUploadActivity, fraction, 1));
                } else {
                    bondedUploadActivity.runOnUiThread(new ProgressUpdateRunnable(bondedUploadActivity, fraction, 0));
                }
            } else {
                double fraction2 = ((Number) obj).doubleValue();
                if (i != 1) {
                    bondedUploadActivity.runOnUiThread(new ProgressUpdateRunnable(bondedUploadActivity, fraction2, 1));
                } else {
                    bondedUploadActivity.runOnUiThread(new ProgressUpdateRunnable(bondedUploadActivity, fraction2, 0));
                }
            }
        } else {
            // The line is handed unchanged to UiTaskRunnable with selector 9 and posted.
            String str = (String) obj;
            ke.f("line", str);
            bondedUploadActivity.getClass();
            bondedUploadActivity.runOnUiThread(new UiTaskRunnable(bondedUploadActivity, 9, str));
        }
        return unit;
    }
}
