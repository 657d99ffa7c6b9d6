package colors;

import android.content.Context;

/** androidx.core's ContextCompat.getColor under the name the decompiled files use. */
public final class ColorResolver {
    private ColorResolver() {}

    public static int resolve(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
