package diagnostics;

import android.util.Log;

/** R8 outline: {@code Log.e(tag, prefix + msg)}. */
public final class LogWriter {
    private LogWriter() {}

    public static void logFailure(String prefix, String msg, String tag) {
        Log.e(tag, prefix + msg);
    }
}
