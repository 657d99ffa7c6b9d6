package q;

import android.util.Log;

/** R8 outline of an error log line whose message is prefix + detail. */
public final class LogWriter {
    private LogWriter() {}

    public static void log(String prefix, String detail, String tag) {
        Log.e(tag, prefix + detail);
    }

    /** String-concatenation outline: sb + value + suffix. */
    public static String concat(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
