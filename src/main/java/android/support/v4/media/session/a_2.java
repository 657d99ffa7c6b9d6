package android.support.v4.media.session;

import android.content.SharedPreferences;

/** R8 outline holder: shared steps of generated hashCode methods and one-line preference writes. */
public final class a_2 {
    private a_2() {}

    /** One hash step for a boolean field: (acc + Boolean.hashCode(value)) * factor. */
    public static int j(boolean value, int acc, int factor) {
        return (acc + Boolean.hashCode(value)) * factor;
    }

    /** One hash step for an object field: (acc + value.hashCode()) * factor. */
    public static int i(Object value, int acc, int factor) {
        return (acc + value.hashCode()) * factor;
    }

    /** One hash step for an int field: (acc + Integer.hashCode(value)) * factor. */
    public static int D(int value, int acc, int factor) {
        return (acc + Integer.hashCode(value)) * factor;
    }

    /** {@code String.format(format, *args.copyOf(count))}; the last argument names the checked expression. */
    public static String q(Object[] args, int count, String format, String expression) {
        return String.format(format, java.util.Arrays.copyOf(args, count));
    }

    /** The tail of a generated toString: appends the last field and the suffix. */
    public static String p(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    /** {@code edit().putString(key, value).apply()} */
    public static void t(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** {@code edit().putInt(key, value).apply()} */
    public static void s(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
