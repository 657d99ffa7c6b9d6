package app.runtime;

/** kotlin.Unit under the name the decompiled files use (see l6.j_2). */
public final class NoResult {
    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
