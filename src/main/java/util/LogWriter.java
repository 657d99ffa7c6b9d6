package util;

import android.util.Log;

/** R8 outline of a warning log line whose message is prefix + detail. */
public final class LogWriter {
    private LogWriter() {}

    public static void warn(String prefix, String detail, String tag) {
        Log.w(tag, prefix + detail);
    }
}
