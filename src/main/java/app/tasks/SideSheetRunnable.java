package app.tasks;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Kind 0 reports a typeface failure with value as its code. Any other kind treats target as a
 * SideSheetBehavior and value as the state to apply.
 */
public final class SideSheetRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The argument order (value, kind, target) differs from the field order, so swapped ints
     * compile silently.
     */
    public SideSheetRunnable(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int value = this.value;
        Object obj = this.target;
        switch (kind) {
            case 0:
                ((ResourceSupport) obj).onTypefaceFailed(value);
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) obj;
                View view = (View) sideSheetBehavior.p.get();
                // A null view makes the run do nothing.
                if (view != null) {
                    sideSheetBehavior.y(view, value, false);
                    return;
                }
                return;
        }
    }
}
