package app.kotlin;

/** kotlin.Unit under the name the decompiled files use (see l6.j_2). */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {}

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
