package app.ml;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/** Kotlin's {@code Intrinsics} under the short name the decompiled files use. */
public final class ke {
    private ke() {}

    /** checkNotNullParameter, with the name first. */
    public static void f(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** checkNotNullExpressionValue, with the expression first. */
    public static void e(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static boolean b(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void c(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Result.throwOnFailure. */
    public static void n(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static void o(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
