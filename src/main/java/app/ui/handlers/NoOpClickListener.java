/*
 * Click listener whose onClick does nothing, for controls that need a listener but no action of
 * their own.
 */
package app.ui.handlers;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
