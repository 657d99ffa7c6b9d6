package b1;

import android.content.Context;
import android.content.Intent;

/** androidx.core.content.ContextCompat (startForegroundService) under the short name the decompiled files use. */
public final class d_2 {
    private d_2() {}

    /** startForegroundService(context, intent). */
    public static void b(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
