/*
 * A Runnable that refreshes one part of BondedUploadActivity's view, chosen by actionId. Id 0
 * brings the streaming panel and the upload button in line with isStreaming(), and any other id
 * scrolls contentScroll to an end. Both paths need the activity's binding to be set, or
 * throwUninitialized("binding") is raised.
 */
package app.ui.handlers;

import android.view.View;

import com.evdavio.ui.BondedUploadActivity;

import app.camera.ui.BondedUploadActivityBinding;
import app.ml.RuntimeChecks;

public final class BondedUploadRunnable implements Runnable {
    public final BondedUploadActivity activity;
    public final int actionId;

    public BondedUploadRunnable(BondedUploadActivity bondedUploadActivity, int i) {
        this.actionId = i;
        this.activity = bondedUploadActivity;
    }

    @Override
    public final void run() {
        BondedUploadActivity bondedUploadActivity = this.activity;
        switch (this.actionId) {
            case 0:
                RuntimeChecks.checkParameter("this$0", bondedUploadActivity);
                BondedUploadActivityBinding bondedUploadActivityBinding = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding != null) {
                    // The panel is VISIBLE only while isStreaming() is true and GONE otherwise, so
                    // it takes no layout space when hidden. updateUploadButton runs after the
                    // panel has changed.
                    bondedUploadActivityBinding.streamingPanel.setVisibility(bondedUploadActivity.isStreaming() ? View.VISIBLE : View.GONE);
                    bondedUploadActivity.updateUploadButton();
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            default:
                RuntimeChecks.checkParameter("this$0", bondedUploadActivity);
                BondedUploadActivityBinding bondedUploadActivityBinding2 = bondedUploadActivity.binding;
                if (bondedUploadActivityBinding2 != null) {
                    // Reached by every actionId except 0. fullScroll is given direction 130.
                    bondedUploadActivityBinding2.contentScroll.fullScroll(130);
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
        }
    }
}
