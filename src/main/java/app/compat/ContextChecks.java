package app.compat;

import android.content.Context;
import android.os.Process;

/** androidx {@code ContextCompat.checkSelfPermission} under the name the decompiled files use. */
public final class ContextChecks {
    private ContextChecks() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
