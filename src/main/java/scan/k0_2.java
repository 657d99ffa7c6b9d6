package scan;

/** androidx.fragment's FragmentManager under the short name the decompiled files use: the activity's framework one. */
@SuppressWarnings("deprecation")
public final class k0_2 {
    final android.app.FragmentManager manager;

    public k0_2(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
