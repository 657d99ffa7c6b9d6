package notice;

import android.view.View;
import android.widget.Toast;

/**
 * Material's Snackbar under the name the decompiled files use; Material cannot be had here, so the
 * message shows as a toast over the view's window.
 */
public final class Banner {
    private final View view;
    private final CharSequence text;
    private final int duration;

    private Banner(View view, CharSequence text, int duration) {
        this.view = view;
        this.text = text;
        this.duration = duration;
    }

    public static Banner make(View view, CharSequence text, int duration) {
        return new Banner(view, text, duration);
    }

    public void show() {
        Toast.makeText(view.getContext(), text, duration == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
