/*
 * Stand-in for androidx.core's ViewCompat (an AAR that this build cannot use): the members the app
 * calls, on the framework View.
 */
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    public static String getTransitionName(View view) {
        return view.getTransitionName();
    }
}
