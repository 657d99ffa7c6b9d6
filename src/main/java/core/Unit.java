package core;

/** kotlin.Unit under the name the decompiled files use (see l6.j_2). */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
