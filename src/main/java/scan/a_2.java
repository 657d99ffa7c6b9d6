package scan;

import android.app.FragmentTransaction;

/**
 * androidx.fragment's BackStackRecord (one fragment transaction) under the short name the
 * decompiled files use: {@code o} allows reordering, {@code e} adds a fragment under a tag,
 * {@code d} commits.
 */
@SuppressWarnings("deprecation")
public final class a_2 {
    private final FragmentTransaction transaction;
    public boolean o;

    public a_2(k0_2 fragmentManager) {
        this.transaction = fragmentManager.manager.beginTransaction();
    }

    public final void e(int containerViewId, o_2 fragment, String tag, int command) {
        transaction.add(containerViewId, fragment, tag);
    }

    public final int d(boolean allowStateLoss) {
        transaction.setReorderingAllowed(o);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
