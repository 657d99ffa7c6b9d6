package a0;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/** androidx.core's ContextCompat under the short name the decompiled files use. */
public final class f_2 {
    private f_2() {}

    /** getMainExecutor. */
    public static Executor m(Context context) {
        return ContextCompat.getMainExecutor(context);
    }
}
