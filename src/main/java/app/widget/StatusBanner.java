package app.widget;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** The name the decompiled handlers use for Material's Snackbar; delegates to it. */
public final class StatusBanner {
    private final Snackbar snackbar;

    private StatusBanner(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static StatusBanner make(View view, CharSequence text, int duration) {
        return new StatusBanner(Snackbar.make(view, text, duration));
    }

    public StatusBanner setAction(CharSequence label, View.OnClickListener listener) {
        snackbar.setAction(label, listener);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
