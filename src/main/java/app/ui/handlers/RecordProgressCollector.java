/*
 * Flow collector that turns each SegmentUploadSession.Progress emission into three text views: a
 * multi-part status summary, an hh:mm:ss elapsed clock and an aggregate bitrate. Before writing
 * anything it checks the record service's current state. Progress that arrives with no service, no
 * state or a DONE state changes nothing, and every emission returns Unit.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.camera.ui.RecordUploadActivityBinding;
import com.wellaria.sdk.SegmentUploadSession;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;

import java.util.Arrays;

import app.ml.ke;

/* Shows segment upload progress while recording or draining. */
public final class RecordProgressCollector implements i7.b_2 {
    public final RecordUploadActivity activity;

    public RecordProgressCollector(RecordUploadActivity recordUploadActivity) {
        this.activity = recordUploadActivity;
    }

    @Override
    public final Object b(Object obj, o6.e_2 continuation) {
        String str;
        SegmentUploadSession.Progress progress = (SegmentUploadSession.Progress) obj;
        // A null progress, a missing recordService or a null state flow all end the call early
        // without touching the views.
        if (progress != null) {
            RecordUploadActivity recordUploadActivity = this.activity;
            RecordUploadService recordUploadService = recordUploadActivity.recordService;
            if (recordUploadService != null) {
                i7.h_2 stateFlow = recordUploadService.getState();
                if (stateFlow == null) {
                    return l6.j_2.a;
                }
                RecordUploadService.RecordState recordState = (RecordUploadService.RecordState) stateFlow.getValue();
                // Progress is shown only while the state is something other than DONE. DRAINING
                // picks the "Draining" prefix and every other state picks "Recording".
                if (recordState == null || recordState == RecordUploadService.RecordState.DONE) {
                    return l6.j_2.a;
                }
                Object[] objArr = {Double.valueOf(progress.getAggregateMbps())};
                if (recordState == RecordUploadService.RecordState.DRAINING) {
                    str = "Draining";
                } else {
                    str = "Recording";
                }
                RecordUploadActivityBinding binding = recordUploadActivity.binding;
                if (binding == null) {
                    ke.o("binding");
                    throw null;
                }
                StringBuilder sb = new StringBuilder();
                // Example: recorded 12, uploaded 10, pending 2, uploading 1 and failed 0 give
                // "Recording • rec 12  up 10  pend 2  ▲1". The failed marker is left out because
                // its count is zero.
                sb.append(str + " • rec " + progress.getRecorded() + "  up " + progress.getUploaded() + "  pend " + progress.getPending());
                if (progress.getUploading() > 0) {
                    sb.append("  ▲" + progress.getUploading());
                }
                if (progress.getFailed() > 0) {
                    sb.append("  ✗" + progress.getFailed());
                }
                // The second line starts with a newline and formats the bitrate in the default
                // locale, so 4.26 shows as 4.3, or as 4,3 where a comma is the decimal separator.
                String str2 = String.format("\n%.1f Mbps • wifi " + RecordUploadActivity.formatBytes(progress.getWifiBytes()) + " • cell " + RecordUploadActivity.formatBytes(progress.getCellBytes()), Arrays.copyOf(objArr, 1));
                ke.e("format(...)", str2);
                sb.append(str2);
                String string = sb.toString();
                ke.e("toString(...)", string);
                binding.progressText.setText(string);
                RecordUploadActivityBinding binding2 = recordUploadActivity.binding;
                if (binding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                // The (long) cast drops any fraction of the elapsed seconds before the clock is
                // built.
                long elapsedSec = p3.e1_2.h((long) progress.getElapsedSec(), 0L);
                long j = 3600;
                long j2 = elapsedSec / j;
                long j3 = elapsedSec % j;
                long j4 = 60;
                // Example: 3725 seconds gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 3725
                // % 60 = 5 seconds, shown as 01:02:05. Hours above 99 simply widen the first
                // field.
                String elapsed = a_2.q(new Object[]{Long.valueOf(j2), Long.valueOf(j3 / j4), Long.valueOf(elapsedSec % j4)}, 3, "%02d:%02d:%02d", "format(...)");
                binding2.elapsedText.setText(elapsed);
                RecordUploadActivityBinding binding3 = recordUploadActivity.binding;
                if (binding3 == null) {
                    ke.o("binding");
                    throw null;
                }
                String bitrate = a_2.q(new Object[]{Double.valueOf(progress.getAggregateMbps())}, 1, "%.1f Mbps", "format(...)");
                binding3.bitrateText.setText(bitrate);
            }
            return l6.j_2.a;
        }
        return l6.j_2.a;
    }
}
