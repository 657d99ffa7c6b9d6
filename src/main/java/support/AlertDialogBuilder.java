package support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** appcompat's AlertDialog.Builder under the name the decompiled files use, built on the framework AlertDialog. */
public final class AlertDialogBuilder {
    public final AlertControllerParams params;

    public AlertDialogBuilder(Context context) {
        this.params = new AlertControllerParams(context);
    }

    public AlertDialogBuilder setTitle(int titleId) {
        return setTitle(params.context.getText(titleId));
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    /** A negative button that only closes the dialog. */
    public AlertDialogBuilder setNegativeButton(int textId) {
        params.negativeButtonText = params.context.getText(textId);
        params.negativeButtonListener = null;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(params.context.getText(textId), listener);
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        params.positiveButtonText = text;
        params.positiveButtonListener = listener;
        return this;
    }

    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(params.context);
        if (params.title != null) builder.setTitle(params.title);
        if (params.message != null) builder.setMessage(params.message);
        if (params.positiveButtonText != null) builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        if (params.negativeButtonText != null) builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        return builder.create();
    }

    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
