package q;

/** An R8 string-concatenation outline: {@code b(a, i, c)} = a + i + c. */
public final class v_2 {
    private v_2() {}

    public static String b(String a, int i, String c) {
        return a + i + c;
    }
}
