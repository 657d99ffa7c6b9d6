package support;

import android.content.Context;
import android.content.DialogInterface;

/** appcompat's AlertController.AlertParams under the name the decompiled files use: what the builder gathered. */
public final class AlertControllerParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;

    public AlertControllerParams(Context context) {
        this.context = context;
    }
}
