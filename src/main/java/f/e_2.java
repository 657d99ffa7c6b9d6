package f;

/** An R8 string-building outline: {@code f(a, b, c, d, e)} is a StringBuilder holding the five in order. */
public final class e_2 {
    private e_2() {}

    public static StringBuilder f(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }
}
