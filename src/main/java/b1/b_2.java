package b1;

import android.content.Context;

/** androidx.core.content.ContextCompat (getColor) under the short name the decompiled files use. */
public final class b_2 {
    private b_2() {}

    /** getColor(context, id). */
    public static int a(Context context, int id) {
        return context.getColor(id);
    }
}
