package prefs;

/** R8 outline: string concatenation. */
public final class PrefsUtils {
    private PrefsUtils() {}

    public static String concat(String a, String b) {
        return a + b;
    }
}
