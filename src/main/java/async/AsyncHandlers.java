package async;

import android.os.Handler;
import android.os.Looper;

/** androidx.core's HandlerCompat under the name the decompiled files use: create = createAsync. */
public final class AsyncHandlers {
    private AsyncHandlers() {}

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
