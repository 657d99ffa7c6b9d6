package app.ui;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import i4.h_2;
import i4.i_2;

import app.mlkit.internal.k0_2;

/**
 * Font-load callback whose behaviour depends on type: 0 refreshes a Chip, any other value flags an
 * i_2 helper and notifies its listener.
 */
public final class FontCallbackAdapter extends k0_2 {
    public final int type;
    public final Object state;

    public FontCallbackAdapter(int type, Object state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public final void d(int reason) {
        switch (this.type) {
            // Type 0 ignores a failed load, keeping the chip's current text and font.
            case 0:
                break;
            default:
                i_2 helper = (i_2) this.state;
                helper.d = true;
                h_2 listener = (h_2) helper.e.get();
                if (listener != null) {
                    listener.a();
                }
                break;
        }
    }

    @Override
    public final void e(Typeface fontTypeface, boolean isSynchronous) {
        int type = this.type;
        Object target = this.state;
        switch (type) {
            case 0:
                Chip chip = (Chip) target;
                // Setting the text again, then requesting layout and a redraw, makes the chip
                // measure and draw again once the font arrives.
                chip.setText(chip.J.i1 ? chip.J.j0 : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                break;
            default:
                // Only asynchronous loads notify; a synchronous result sets no flag and calls no
                // listener.
                if (!isSynchronous) {
                    i_2 helper = (i_2) target;
                    helper.d = true;
                    h_2 listener = (h_2) helper.e.get();
                    if (listener != null) {
                        listener.a();
                    }
                }
                break;
        }
    }
}
