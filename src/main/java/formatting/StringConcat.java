package formatting;

/** An R8-outlined string concatenation (prefix + int + suffix) under the name the decompiled files use. */
public final class StringConcat {
    private StringConcat() {}

    public static String concat(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }
}
