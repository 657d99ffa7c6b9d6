package l6;

/**
 * kotlin.Unit under the short name the decompiled files use. They keep the value in locals of
 * this type, so it is a singleton of its own; callers that expect Unit ignore the value.
 */
public final class j_2 {
    public static final j_2 a = new j_2();

    private j_2() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
