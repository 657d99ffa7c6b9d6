package w;

import android.util.Log;

/** An R8 logging outline: {@code c(prefix, message, tag)} = Log.i(tag, prefix + message). */
public final class d_2 {
    private d_2() {}

    public static void c(String prefix, String message, String tag) {
        Log.i(tag, prefix + message);
    }
}
