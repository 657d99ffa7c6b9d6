package app.text;

/** The R8-outlined string concatenation the decompiled files call as {@code ErrorLogger.join(a, b, c)}. */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static String join(String a, String b, String c) {
        return a + b + c;
    }
}
