package w;

import android.util.Log;

/** R8 outline of a warning log line whose message is prefix + detail. */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static void log(String prefix, String detail, String tag) {
        Log.w(tag, prefix + detail);
    }
}
