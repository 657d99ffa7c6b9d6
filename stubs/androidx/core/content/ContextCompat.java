// Stand-in for androidx.core's ContextCompat (an AAR that this build cannot use): the framework calls
// it wraps on current Android versions.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
