/*
 * Immutable color format choice made of a display label, a value string and a bit depth. Two
 * options are equal only when all three fields match, and hashCode draws on the same three fields.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.ml.ke;

public final class ColorFormatOption {

    public final String display;
    public final int bitDepth;
    public final String value;

    /**
     * Arguments come in the order display, value, bitDepth, which differs from the field
     * declaration order.
     */
    public ColorFormatOption(String str, String str2, int i) {
        this.display = str;
        this.value = str2;
        this.bitDepth = i;
    }

    /**
     * display has no getter; only bitDepth and value are exposed this way.
     */
    public final int getBitDepth() {
        return this.bitDepth;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColorFormatOption colorFormatOption)) {
            return false;
        }
        if (!ke.b(this.display, colorFormatOption.display) || !ke.b(this.value, colorFormatOption.value)) {
            return false;
        }
        if (this.bitDepth == colorFormatOption.bitDepth) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // display.hashCode() is called directly, so a null display makes hashCode throw
        // NullPointerException.
        int hash = this.display.hashCode() * 31;
        int combined = a_2.i(this.value, hash, 31);
        return Integer.hashCode(this.bitDepth) + combined;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ColorFormatOption(display=");
        sb.append(this.display);
        sb.append(", value=");
        sb.append(this.value);
        sb.append(", bitDepth=");
        return q.v_2.c(sb, this.bitDepth, ")");
    }
}
