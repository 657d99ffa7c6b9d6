package strictmode;

/** androidx.fragment's FragmentStrictMode under the name the decompiled files use: the default policy. */
public final class StrictChecks {
    public static Policy policy = new Policy();

    private StrictChecks() {}
}
