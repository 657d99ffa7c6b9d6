package app.protocol;

/** The app's Map-to-JSON conversion under the name ResponseMessage uses (see app.mlkit.internal.g1_2.k). */
public final class ResultMapper {
    private ResultMapper() {}

    public static Object toJson(Object value) {
        return app.mlkit.internal.g1_2.k(value);
    }
}
