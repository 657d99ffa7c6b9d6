package app.mlkit.internal;

/** The app's Map-to-JSON conversion under the name WellariaControlClient uses (see g1_2.k). */
public final class JsonConversions {
    private JsonConversions() {}

    public static Object toJsonElement(Object value) {
        return g1_2.k(value);
    }
}
