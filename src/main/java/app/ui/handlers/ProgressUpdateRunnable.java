/*
 * Runnable posted by BondedUploadLambda to apply a progress fraction on the UI thread. Both kinds
 * run the same steps: set the progress bar to the fraction as a whole percentage, then pass the
 * raw fraction to the activity's updateProgress.
 */
package app.ui.handlers;

import app.camera.ui.BondedUploadActivityBinding;
import com.evdavio.ui.BondedUploadActivity;

import app.ml.ke;

/* Updates the upload progress bar and label. */
public final class ProgressUpdateRunnable implements Runnable {

    public final int kind;
    public final BondedUploadActivity activity;
    public final double fraction;

    public ProgressUpdateRunnable(BondedUploadActivity bondedUploadActivity, double d, int i) {
        this.kind = i;
        this.activity = bondedUploadActivity;
        this.fraction = d;
    }

    @Override
    public final void run() {
        BondedUploadActivity bondedUploadActivity;
        int i = this.kind;
        double d = this.fraction;
        bondedUploadActivity = this.activity;
        switch (i) {
            case 0:
                ke.f("this$0", bondedUploadActivity);
                BondedUploadActivityBinding binding = bondedUploadActivity.binding;
                if (binding != null) {
                    // The cast truncates toward zero, so 0.375 becomes 37 and 0.9999 becomes 99.
                    // The value reaches 100 only when the fraction is at least 1.0.
                    binding.uploadProgress.setProgress((int) (100 * d));
                    // The bar is set first, then updateProgress gets the unscaled fraction rather
                    // than the truncated percentage.
                    bondedUploadActivity.updateProgress(d);
                    return;
                } else {
                    ke.o("binding");
                    throw null;
                }
            default:
                ke.f("this$0", bondedUploadActivity);
                BondedUploadActivityBinding binding2 = bondedUploadActivity.binding;
                if (binding2 != null) {
                    binding2.uploadProgress.setProgress((int) (100 * d));
                    bondedUploadActivity.updateProgress(d);
                    return;
                } else {
                    ke.o("binding");
                    throw null;
                }
        }
    }
}
