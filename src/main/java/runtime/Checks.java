package runtime;

/** Kotlin's {@code Intrinsics} under another renamed class: the same checks as {@link app.ml.RuntimeChecks}. */
public final class Checks extends app.ml.RuntimeChecks {
    private Checks() {}
}
