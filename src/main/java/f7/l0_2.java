package f7;

/** kotlinx.coroutines.Dispatchers under the short name the decompiled files use. */
public final class l0_2 {
    private l0_2() {}

    /** Dispatchers.Default. */
    public static final m7.d_2 a = m7.d_2.INSTANCE;
}
