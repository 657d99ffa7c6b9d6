package app.lang;

/** kotlin.Unit under the name the decompiled files use (see l6.j_2). */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
