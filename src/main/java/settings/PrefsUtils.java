package settings;

import android.content.SharedPreferences;

/** R8 outline: {@code edit().putBoolean(key, value).apply()}. */
public final class PrefsUtils {
    private PrefsUtils() {}

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
