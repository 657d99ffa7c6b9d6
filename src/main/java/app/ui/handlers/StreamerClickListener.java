/*
 * Click handler on the streaming screen for joining a discovered streamer. With caseId 0 it joins
 * the first entry of the streamer list straight away; any other caseId builds a "name (host)"
 * label for each streamer, shows them in a selection dialog titled "Select Streamer", and gives
 * the builder a SettingsDialogClickListener made with code 2 and the same list, so labels and list
 * entries share positions.
 */
package app.ui.handlers;

import android.view.View;

import com.wellaria.sdk.StreamerInfo;
import com.evdavio.R;
import com.evdavio.ui.StreamingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import f.k_2;
import app.ml.ke;

public final class StreamerClickListener implements View.OnClickListener {
    public final int caseId;
    public final StreamingActivity activity;
    /**
     * Held by reference as given; labels are built from it at click time, so the dialog reflects
     * the list's contents when clicked.
     */
    public final List streamers;

    public StreamerClickListener(StreamingActivity streamingActivity, List list, int caseId) {
        this.caseId = caseId;
        this.activity = streamingActivity;
        this.streamers = list;
    }

    @Override
    public final void onClick(View view) {
        StreamingActivity streamingActivity = this.activity;
        List streamers = this.streamers;
        switch (this.caseId) {
            case 0:
                ke.f("this$0", streamingActivity);
                ke.f("$streamers", streamers);
                // Case 0 assumes at least one streamer; an empty list throws here.
                streamingActivity.joinStreamer((StreamerInfo) streamers.get(0));
                break;
            default:
                ke.f("this$0", streamingActivity);
                ke.f("$streamers", streamers);
                Iterable iterable = streamers;
                ArrayList arrayList = new ArrayList(m6.k_2.A(iterable));
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    StreamerInfo streamerInfo = (StreamerInfo) it.next();
                    StringBuilder sb = new StringBuilder();
                    // Each label is name then host in parentheses, e.g. a streamer named Cam on
                    // host1 shows as "Cam (host1)".
                    sb.append(streamerInfo.getName());
                    sb.append(" (");
                    sb.append(streamerInfo.getHost());
                    sb.append(')');
                    arrayList.add(sb.toString());
                }
                // toArray with a zero-length array returns a new String[] sized to the label list.
                String[] strArr = (String[]) arrayList.toArray(new String[0]);
                f.k_2 alertDialogBuilder = new f.k_2(streamingActivity, R.style.Theme_EvdaVio_Dialog);
                alertDialogBuilder.g("Select Streamer");
                alertDialogBuilder.G.l = (CharSequence[]) strArr;
                alertDialogBuilder.G.n = new SettingsDialogClickListener(streamingActivity, 2, streamers);
                alertDialogBuilder.G.i = "Cancel";
                alertDialogBuilder.G.j = null;
                alertDialogBuilder.h();
                break;
        }
    }
}
