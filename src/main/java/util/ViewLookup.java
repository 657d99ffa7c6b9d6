package util;

import android.view.View;
import android.view.ViewGroup;

/** androidx.viewbinding's ViewBindings.findChildViewById: the first view with the id below the root. */
public final class ViewLookup {
    private ViewLookup() {}

    public static View findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }
}
