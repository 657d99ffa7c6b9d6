package z3;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Material's BottomSheetDialogFragment under the short name the decompiled files use, with the
 * short names of the members they override: r = onCreateView, J = getTheme, A = onViewCreated,
 * D = requireActivity.
 */
@SuppressWarnings("deprecation")
public abstract class j_2 extends BottomSheetDialogFragment {

    public View r(LayoutInflater inflater, ViewGroup group) {
        return null;
    }

    public int J() {
        return 0;
    }

    public void A(View view) {
    }

    public final Activity D() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    @Override
    public final int getTheme() {
        return J();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return r(inflater, container);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        A(view);
    }
}
