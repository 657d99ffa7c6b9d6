package app.ml;

/** Kotlin's {@code Intrinsics} under a second renamed class; the same checks as {@link RuntimeChecks}. */
public final class KotlinChecks {
    private KotlinChecks() {}

    public static void checkNotNullExpressionValue(String expression, Object value) {
        RuntimeChecks.checkNotNullExpressionValue(expression, value);
    }

    public static boolean areEqual(Object first, Object second) {
        return RuntimeChecks.areEqual(first, second);
    }

    public static void throwOnFailure(Object result) {
        RuntimeChecks.throwOnFailure(result);
    }

    public static void throwUninitializedPropertyAccessException(String propertyName) {
        RuntimeChecks.throwUninitializedPropertyAccessException(propertyName);
    }
}
