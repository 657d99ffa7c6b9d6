/*
 * Coroutine block that reports a failed bonded upload in the activity's status text. It chooses
 * between a cancellation notice and a failure line that names the file being uploaded. invoke
 * builds a fresh copy through create and runs it at once, so each call uses the activity,
 * exception and file captured at construction.
 */
package app.ui.handlers;

import kotlin.jvm.functions.Function2;

import app.camera.ui.BondedUploadActivityBinding;
import com.evdavio.ui.BondedUploadActivity;

import app.ml.ke;

public final class BondedUploadErrorLambda extends q6.g_2 implements Function2<Object, Object, Object> {
    public final BondedUploadActivity activity;
    public final Exception error;
    public final PickedFile stage;

    public BondedUploadErrorLambda(PickedFile pickedFile, BondedUploadActivity bondedUploadActivity, Exception exc, o6.e_2 continuation) {
        super(2, continuation);
        this.activity = bondedUploadActivity;
        this.error = exc;
        this.stage = pickedFile;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        BondedUploadActivity bondedUploadActivity = this.activity;
        Exception exc = this.error;
        PickedFile pickedFile = this.stage;
        return new BondedUploadErrorLambda(pickedFile, bondedUploadActivity, exc, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is only cast, never read, and the caller always gets Unit back.
        BondedUploadErrorLambda bondedUploadErrorLambda = (BondedUploadErrorLambda) create((f7.b0_2) obj, (o6.e_2) obj2);
        l6.j_2 unit = l6.j_2.a;
        bondedUploadErrorLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        // A requested cancel or a "cancel" error message counts as a cancellation, anything else as a failure.
        String str = "Upload cancelled.";
        if (!this.activity.uploadFinished) {
            String message = this.error.getMessage();
            if (!(message != null && e7.k_2.G(message, "cancel", true))) {
                // Example: file name clip.mp4 and message "timeout" give "Failed (clip.mp4):
                // timeout". A null message fails the null check, so it lands here and prints as
                // "Failed (clip.mp4): null".
                str = "Failed (" + this.stage.name + "): " + this.error.getMessage();
            }
        }
        BondedUploadActivityBinding binding = this.activity.binding;
        if (binding != null) {
            binding.statusText.setText(str);
            return l6.j_2.a;
        }
        // Without a binding the text cannot be set, and the block ends by throwing instead of
        // returning.
        ke.o("binding");
        throw null;
    }
}
