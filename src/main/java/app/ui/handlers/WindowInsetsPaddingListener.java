/*
 * Pads a view by its starting padding plus the current window insets, on whichever of the four
 * sides were enabled at construction. It adds to the saved initial padding rather than the view's
 * current padding, so repeated inset dispatches do not pile up. The same insets object is handed
 * back to the caller unchanged.
 */
package app.ui.handlers;

import android.view.View;

import app.graphics.EdgeInsets;
import app.ml.RuntimeChecks;
import app.view.ApplyInsetsListener;
import app.view.WindowInsetsState;

public final class WindowInsetsPaddingListener implements ApplyInsetsListener {
    public final InitialPadding initial;
    public final boolean paddingBottom;
    public final boolean paddingLeft;
    public final boolean paddingRight;
    public final boolean paddingTop;

    public WindowInsetsPaddingListener(InitialPadding initialPadding, boolean left, boolean top, boolean right, boolean bottom) {
        this.initial = initialPadding;
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override // app.view.ApplyInsetsListener
    public final WindowInsetsState onApplyWindowInsets(View view, WindowInsetsState windowInsetsState) {
        RuntimeChecks.checkNotNullParameter("$initial", this.initial);
        RuntimeChecks.checkNotNullParameter("view", view);
        EdgeInsets insets = windowInsetsState.mImpl.getInsets(135);
        RuntimeChecks.checkNotNullExpressionValue("getInsets(...)", insets);
        // For example, an initial top of 16 with top enabled and a top inset of 48 gives a top
        // padding of 64, while a disabled side keeps its initial value.
        view.setPadding(this.initial.left + (this.paddingLeft ? insets.left : 0), this.initial.top + (this.paddingTop ? insets.top : 0), this.initial.right + (this.paddingRight ? insets.right : 0), this.initial.bottom + (this.paddingBottom ? insets.bottom : 0));
        return windowInsetsState;
    }
}
