// Stand-in for Material Components' Snackbar (an AAR this build cannot use): the message is shown as a Toast
// and kept as the latest message (getLatestText); an action is kept but there is no bar to press it on.
package com.google.android.material.snackbar;

import android.view.View;
import android.widget.Toast;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static volatile CharSequence latestText;

    private final View view;
    private final CharSequence text;
    private final int duration;
    private View.OnClickListener action;

    private Snackbar(View view, CharSequence text, int duration) {
        this.view = view;
        this.text = text;
        this.duration = duration;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    public Snackbar setAction(CharSequence label, View.OnClickListener listener) {
        action = listener;
        return this;
    }

    public void show() {
        latestText = text;
        Toast.makeText(view.getContext(), text, duration == LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /** Stand-in detail: the text of the last message shown. */
    public static CharSequence getLatestText() {
        return latestText;
    }
}
