package android.support.v4.media.session;

import android.content.SharedPreferences;

/** R8 outline holder: shared steps of generated hashCode methods and preference writes. */
public final class a_2 {
    private a_2() {}

    /** One hash step for a boolean field: (acc + Boolean.hashCode(value)) * factor. */
    public static int j(boolean value, int acc, int factor) {
        return (acc + Boolean.hashCode(value)) * factor;
    }

    /** prefs.edit().putString(key, value).apply(). */
    public static void t(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** prefs.edit().putInt(key, value).apply(). */
    public static void s(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
