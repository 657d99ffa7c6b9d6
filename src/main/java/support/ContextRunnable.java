package support;

import android.content.Context;

/**
 * androidx.profileinstaller's delayed background write under the name the decompiled files use; the
 * profile installer is not part of this build, so the write has nothing to do.
 */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ContextRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
