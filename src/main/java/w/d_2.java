package w;

import android.util.Log;

/**
 * R8 outlines: {@code b(a, b, c)} = a + b + c; {@code c(prefix, message, tag)} = Log.i(tag, prefix + message).
 */
public final class d_2 {
    private d_2() {}

    public static String b(String a, String b, String c) {
        return a + b + c;
    }

    public static void c(String prefix, String message, String tag) {
        Log.i(tag, prefix + message);
    }
}
