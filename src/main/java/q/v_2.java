package q;

/** R8 string-concatenation outlines. */
public final class v_2 {
    private v_2() {}

    /** The tail of a generated toString: appends the last int field and the suffix. */
    public static String c(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String b(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }
}
