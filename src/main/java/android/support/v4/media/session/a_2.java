package android.support.v4.media.session;

import android.content.SharedPreferences;

/** R8 outline holder: one-line SharedPreferences writes. */
public final class a_2 {
    private a_2() {}

    /** {@code edit().putString(key, value).apply()} */
    public static void t(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** {@code edit().putInt(key, value).apply()} */
    public static void s(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
