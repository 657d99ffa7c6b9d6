/*
 * Sets layout suppression on a ViewGroup: from API 29 it calls suppressLayout directly, and on
 * older releases it tries the call until one NoSuchMethodError clears the shared static flag that
 * gates later attempts.
 */
package app.mlkit.internal;

import android.os.Build;
import android.view.ViewGroup;

public abstract class LayoutSuppressor {
    public static boolean suppressLayoutAllowed = true;

    public static void setSuppressLayout(ViewGroup viewGroup, boolean suppressLayout) {
        if (Build.VERSION.SDK_INT >= 29) {
            viewGroup.suppressLayout(suppressLayout);
        } else if (suppressLayoutAllowed) {
            try {
                viewGroup.suppressLayout(suppressLayout);
            } catch (NoSuchMethodError e) {
                suppressLayoutAllowed = false;
            }
        }
    }
}
