package util;

import android.util.Log;

/** The R8-outlined logging helper the decompiled files call: {@code Log.w(tag, prefix + message)}. */
public final class LogWriter {
    private LogWriter() {}

    public static void warn(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
