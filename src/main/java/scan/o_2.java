package scan;

/**
 * androidx.fragment's DialogFragment under the short name the decompiled files use, on the
 * framework DialogFragment: {@code L0} is its dismissed flag, {@code M0} its shown-by-me flag.
 */
@SuppressWarnings("deprecation")
public class o_2 extends android.app.DialogFragment {
    public boolean L0;
    public boolean M0;
}
