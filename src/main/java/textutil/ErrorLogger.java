package textutil;

/** An R8 string-concatenation outline under the name the decompiled files use. */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static String join(String a, String b, String c) {
        return a + b + c;
    }
}
