package compat;

import android.content.Context;
import android.content.Intent;

/** androidx.core's ContextCompat.startForegroundService under the name the decompiled files use. */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static void startForeground(Context context, Intent intent) {
        b1.d_2.b(context, intent);
    }
}
