package f;

/** R8 string-concatenation outline. */
public final class PrefsUtils {
    private PrefsUtils() {}

    public static String concat(String first, String second) {
        return first + second;
    }
}
