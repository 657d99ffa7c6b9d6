/*
 * Passes the Uris from a content-pick result to BondedUploadActivity.addFile, one call per element
 * in list order.
 */
package app.ui.handlers;

import android.net.Uri;

import com.evdavio.ui.BondedUploadActivity;

import java.util.Iterator;
import java.util.List;

import app.ml.RuntimeChecks;
import app.util.ResultCallback;

public final class BondedUploadResultCallback implements ResultCallback {
    public final BondedUploadActivity activity;
    public final int actionId;

    public BondedUploadResultCallback(BondedUploadActivity bondedUploadActivity, int i) {
        this.actionId = i;
        this.activity = bondedUploadActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        List list = (List) obj;
        BondedUploadActivity bondedUploadActivity = this.activity;
        // Both actionId branches do the same work. Every element is cast to Uri, so an element of
        // another type throws ClassCastException partway through, after the earlier files were
        // already added.
        switch (this.actionId) {
            case 0:
                RuntimeChecks.checkParameter("this$0", bondedUploadActivity);
                // A null result adds nothing, and an empty list loops zero times, so neither case
                // changes the activity.
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        bondedUploadActivity.addFile((Uri) it.next());
                    }
                    break;
                }
                break;
            default:
                RuntimeChecks.checkParameter("this$0", bondedUploadActivity);
                if (list != null) {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        bondedUploadActivity.addFile((Uri) it2.next());
                    }
                    break;
                }
                break;
        }
    }
}
