package app.ml;

/** Kotlin's {@code Intrinsics} under a second renamed class; the same checks as {@link RuntimeChecks}. */
public final class KotlinChecks extends RuntimeChecks {
    private KotlinChecks() {}
}
