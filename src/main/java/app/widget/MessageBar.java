package app.widget;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** The name the decompiled handlers use for Material's Snackbar; delegates to it. */
public final class MessageBar {
    private final Snackbar snackbar;

    private MessageBar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static MessageBar make(View view, CharSequence text, int duration) {
        return new MessageBar(Snackbar.make(view, text, duration));
    }

    public MessageBar setAction(CharSequence label, View.OnClickListener listener) {
        snackbar.setAction(label, listener);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
