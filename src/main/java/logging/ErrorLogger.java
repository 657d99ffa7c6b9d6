package logging;

import android.util.Log;

/** R8 outline: {@code Log.e(tag, prefix + msg)}. */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static void log(String prefix, String msg, String tag) {
        Log.e(tag, prefix + msg);
    }
}
