/*
 * Coroutine lambda that clears BondedUploadActivity's upload progress display for the file at
 * index. invoke builds a fresh instance through create and runs invokeSuspend at once, and that
 * body never suspends. It zeroes the progress bar and the speed-sampling fields, blanks the speed
 * text and hides the cancel button. When retryCount is above one, it also labels the current file.
 */
package app.ui.handlers;

import android.view.View;

import app.camera.ui.BondedUploadActivityBinding;
import app.continuation.ResumeHandle;
import app.coroutines.LaunchScope;
import kotlin.jvm.functions.Function2;
import app.lambda.ContinuationImpl2;
import app.ml.KotlinChecks;
import app.runtime.NoResult;
import app.util.PrefsUtils;

import com.evdavio.ui.BondedUploadActivity;

public final class UploadProgressResetLambda extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    /**
     * item and index are carried unchanged into each instance made by create.
     */
    public final PickedFile item;
    public final int index;
    public final BondedUploadActivity activity;

    public UploadProgressResetLambda(BondedUploadActivity activity, int index, PickedFile item, ResumeHandle completion) {
        super(2, completion);
        this.activity = activity;
        this.index = index;
        this.item = item;
    }

    @Override
    public final ResumeHandle create(Object obj, ResumeHandle continuation) {
        // The scope argument is not stored. Only the captured activity, index and item are copied.
        return new UploadProgressResetLambda(this.activity, this.index, this.item, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((UploadProgressResetLambda) create((LaunchScope) coroutineScope, (ResumeHandle) continuation)).invokeSuspend(NoResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        KotlinChecks.throwOnFailure(obj);
        BondedUploadActivityBinding progressBinding = this.activity.binding;
        if (progressBinding == null) {
            KotlinChecks.throwUninitializedPropertyAccessException("binding");
            throw null;
        } else {
            progressBinding.progressBar.setProgress(0);
            // The three speed-sampling values are reset together, so no sample from an earlier
            // transfer is left behind.
            this.activity.lastSampleNanos = 0;
            this.activity.lastSampleProgress = 0.0d;
            this.activity.smoothedBytesPerSec = 0.0d;
            BondedUploadActivityBinding speedBinding = this.activity.binding;
            if (speedBinding == null) {
                KotlinChecks.throwUninitializedPropertyAccessException("binding");
                throw null;
            } else {
                speedBinding.speedText.setText("");
                BondedUploadActivityBinding cancelBinding = this.activity.binding;
                if (cancelBinding == null) {
                    KotlinChecks.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    cancelBinding.cancelButton.setVisibility(View.GONE);
                    // retryCount serves as the file total here, and with a single file the label
                    // is left as it was.
                    if (this.activity.retryCount > 1) {
                        BondedUploadActivityBinding labelBinding = this.activity.binding;
                        if (labelBinding == null) {
                            KotlinChecks.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        } else {
                            // index is zero-based, so index 0 of 3 with item name clip.mp4 reads
                            // "File 1/3: clip.mp4".
                            labelBinding.fileLabelText.setText(PrefsUtils.joinParts("File ", this.index + 1, "/", this.activity.retryCount, ": ").append(this.item.name).toString());
                        }
                    }
                    return NoResult.INSTANCE;
                }
            }
        }
    }
}
