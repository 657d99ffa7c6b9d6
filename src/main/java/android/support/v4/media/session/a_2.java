package android.support.v4.media.session;

/** R8 outline holder: shared steps of generated hashCode methods. */
public final class a_2 {
    private a_2() {}

    /** One hash step for a boolean field: (acc + Boolean.hashCode(value)) * factor. */
    public static int j(boolean value, int acc, int factor) {
        return (acc + Boolean.hashCode(value)) * factor;
    }
}
