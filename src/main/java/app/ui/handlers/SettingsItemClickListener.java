/*
 * Reacts to item selection in the settings screen's drop-down lists, with caseId choosing which
 * list this listener serves. Most cases only swap the description text under a list, picking it by
 * the selected position from a fixed string array, so each array must match the order and length
 * of its list's items. Other cases write state into the activity (pendingIndex, mergeBufferMs),
 * copy a video preset into the codec, resolution, frame rate and bitrate fields, or call back into
 * refreshFormatOptions, applyRtmpPreset or applySrtPreset. Each case reads the activity binding
 * and throws if it is not yet set.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import com.evdavio.streaming.VideoCodec;
import com.evdavio.ui.SettingsActivity;

import java.util.Iterator;
import java.util.List;

import app.camera.ui.ActivitySettingsBinding;
import app.mlkit.internal.f1_2;
import q.LogWriter;
import app.ml.ke;

public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Picks the branch in onItemClick; 0 to 13 each have their own case and every other value is
     * handled as the bonding mode list.
     */
    public final int caseId;
    public final SettingsActivity activity;

    public SettingsItemClickListener(SettingsActivity settingsActivity, int caseId) {
        this.caseId = caseId;
        this.activity = settingsActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.caseId) {
            case 0:
                ke.f("this$0", settingsActivity);
                // Two role descriptions indexed directly by position, so the role list needs this
                // same order, and a position above 1 would throw.
                List listAsList = f1_2.r(new String[]{"This device encodes video and distributes packets to booster phones via WiFi.", "This device receives the stream via WiFi and uploads its share over cellular."});
                // The binding is checked after the description list is built but before any text
                // is set, so a missing binding throws with the screen unchanged.
                ActivitySettingsBinding activitySettingsBinding = settingsActivity.binding;
                if (activitySettingsBinding == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding.textMultiPhoneRoleDescription.setText((CharSequence) listAsList.get(position));
                break;
            case 1:
                ke.f("this$0", settingsActivity);
                // The chosen index is recorded before the codec, resolution, frame rate and bitrate
                // fields are updated from the matching entry; Save stores what the fields show.
                settingsActivity.pendingIndex = position;
                // supportedVideoPresets is read through get() and indexed by the same position, so
                // that list and the drop-down must share one order.
                VideoPreset videoPreset = (VideoPreset) ((List) settingsActivity.supportedVideoPresets.get()).get(position);
                ActivitySettingsBinding activitySettingsBinding2 = settingsActivity.binding;
                if (activitySettingsBinding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                // Only HEVC is told apart; every other codec value is shown as H.264 (AVC).
                // Passing false to setText keeps the drop-down from filtering on the new text.
                activitySettingsBinding2.spinnerVideoCodec.setText((CharSequence) (videoPreset.codec == VideoCodec.HEVC ? "HEVC (H.265)" : "H.264 (AVC)"), false);
                activitySettingsBinding2.inputResolution.setText((CharSequence) videoPreset.resolution, false);
                activitySettingsBinding2.inputFramerate.setText((CharSequence) String.valueOf(videoPreset.frameRate), false);
                // The slider takes the preset's kbps as a float, e.g. 4500 kbps becomes 4500.0.
                activitySettingsBinding2.sliderVideoBitrate.setValue((float) videoPreset.bitrateKbps);
                break;
            case 2:
                ke.f("this$0", settingsActivity);
                // Cases 2 and 8 do the same thing: rebuild the format options with true.
                settingsActivity.refreshFormatOptions(true);
                break;
            case 3:
                ke.f("this$0", settingsActivity);
                // Descriptions in list order: auto first, then 1, 2, 4 and 8 sockets. Only the
                // text changes here; no value is stored on the activity.
                List listAsList2 = f1_2.r(new String[]{"Auto: 2 at <5 Mbps, 4 at 5-20 Mbps, 8 at >20 Mbps", "Single socket — zero inter-socket reordering, lower throughput", "Two sockets — low-mid bitrate (2-5 Mbps)", "Four sockets — mid bitrate (5-20 Mbps)", "Eight sockets — max throughput for high bitrate (>20 Mbps)"});
                ActivitySettingsBinding activitySettingsBinding3 = settingsActivity.binding;
                if (activitySettingsBinding3 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding3.textSocketsPerPathDescription.setText((CharSequence) listAsList2.get(position));
                break;
            case 4:
                ke.f("this$0", settingsActivity);
                // Burst descriptions in list order: 200 (default), 100, 400, then EDPF. As with
                // the socket list, nothing is saved in this case.
                List listAsList3 = f1_2.r(new String[]{"Default: 200 packets per socket before rotating. Zero inter-socket reordering within each burst.", "100 packets per socket burst. More frequent rotation, slightly more reordering risk.", "400 packets per socket burst. Less rotation, better ordering but less parallelism.", "EDPF: each FEC group goes to the fastest socket. Best load balancing but causes inter-socket reordering."});
                ActivitySettingsBinding activitySettingsBinding4 = settingsActivity.binding;
                if (activitySettingsBinding4 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding4.textGroupsPerBurstDescription.setText((CharSequence) listAsList3.get(position));
                break;
            case 5:
                ke.f("this$0", settingsActivity);
                // These are parallel lists. The delay value in milliseconds at a position goes to
                // mergeBufferMs, e.g. position 2 stores 500, and its text goes to the
                // description.
                List listAsList4 = f1_2.r(new Integer[]{0, 250, 500, 1000, 2000, 3000, 5000});
                List listAsList5 = f1_2.r(new String[]{"Immediate delivery. No delay but no path redundancy benefit on the server side.", "250ms buffer. Suitable for low-latency redundant streams on similar-speed paths.", "500ms buffer. Recommended for WiFi + Cellular redundant mode.", "1s buffer. For paths with moderate RTT differences.", "2s buffer. High tolerance for path asymmetry.", "3s buffer. Very high tolerance — covers most cellular stalls.", "5s buffer. Maximum tolerance — for extreme path asymmetry or lossy cellular."});
                // The stored value comes from the Integer list and the text from the String list,
                // both seven long, so an added option needs an entry in each.
                settingsActivity.mergeBufferMs = ((Number) listAsList4.get(position)).intValue();
                ActivitySettingsBinding activitySettingsBinding5 = settingsActivity.binding;
                if (activitySettingsBinding5 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding5.textMergeBufferDescription.setText((CharSequence) listAsList5.get(position));
                break;
            case 6:
                ke.f("this$0", settingsActivity);
                // MTU descriptions in list order; the usable payload drops by 100 bytes per step,
                // from 1415 to 1315 to 1215.
                List listAsList6 = f1_2.r(new String[]{"Standard Ethernet MTU. 1415 bytes usable payload per packet.", "For restrictive cellular networks. 1315 bytes usable payload.", "For very restrictive networks. 1215 bytes usable payload."});
                ActivitySettingsBinding activitySettingsBinding6 = settingsActivity.binding;
                if (activitySettingsBinding6 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding6.textMtuDescription.setText((CharSequence) listAsList6.get(position));
                break;
            case 7:
                ke.f("this$0", settingsActivity);
                // Find the option whose label is shown in the colour format field
                ColorFormatOption colorFormatOption = null;
                // Walks formatOptions in order and stops at the first option whose display label
                // passes the check against the colour format field's current text.
                Iterator it = ((Iterable) settingsActivity.formatOptions).iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    String str = ((ColorFormatOption) next).display;
                    ActivitySettingsBinding activitySettingsBinding7 = settingsActivity.binding;
                    if (activitySettingsBinding7 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    if (ke.b(str, activitySettingsBinding7.inputColorFormat.getText().toString())) {
                        colorFormatOption = (ColorFormatOption) next;
                        break;
                    }
                }
                // If no label matches, nothing changes: the bit depth keeps its text and the
                // options are not rebuilt.
                if (colorFormatOption != null) {
                    ActivitySettingsBinding activitySettingsBinding8 = settingsActivity.binding;
                    if (activitySettingsBinding8 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    // The bit depth field is filled from the matched option's bitDepth with a
                    // "-bit" suffix, and only after that are the format options rebuilt.
                    activitySettingsBinding8.inputBitDepth.setText((CharSequence) LogWriter.concat(new StringBuilder(), colorFormatOption.bitDepth, "-bit"), false);
                    settingsActivity.refreshFormatOptions(true);
                }
                break;
            case 8:
                ke.f("this$0", settingsActivity);
                settingsActivity.refreshFormatOptions(true);
                break;
            case 9:
                ke.f("this$0", settingsActivity);
                // Seven descriptions for 1 to 7 TS packets per IP packet; position 5 picks the
                // six-packet default text.
                List listAsList7 = f1_2.r(new String[]{"1 TS packet per IP packet. Lowest latency, highest overhead.", "2 TS packets per IP packet. Low latency, high overhead.", "3 TS packets per IP packet. Balanced latency and overhead.", "4 TS packets per IP packet. Good efficiency for most networks.", "5 TS packets per IP packet. Good efficiency, slightly lower overhead.", "6 TS packets per IP packet. Recommended default. Good balance of efficiency and compatibility.", "7 TS packets per IP packet. Maximum efficiency, fits within typical MTU."});
                ActivitySettingsBinding activitySettingsBinding9 = settingsActivity.binding;
                if (activitySettingsBinding9 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding9.textTsPacketsDescription.setText((CharSequence) listAsList7.get(position));
                break;
            case 10:
                ke.f("this$0", settingsActivity);
                // Cases 10 and 12 both index the shared encoderPresets list by position and differ
                // only in which apply method receives the entry.
                settingsActivity.applyRtmpPreset(settingsActivity.encoderPresets.get(position));
                break;
            case 11:
                ke.f("this$0", settingsActivity);
                // The label at this position is then used as the lookup key in audioCodecLabels to
                // find the description text.
                String str2 = settingsActivity.audioEncoderLabels.get(position);
                ActivitySettingsBinding activitySettingsBinding10 = settingsActivity.binding;
                if (activitySettingsBinding10 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding10.textAudioCodecDescription.setText((CharSequence) settingsActivity.audioCodecLabels.get(str2));
                break;
            case 12:
                ke.f("this$0", settingsActivity);
                settingsActivity.applySrtPreset(settingsActivity.encoderPresets.get(position));
                break;
            case 13:
                ke.f("this$0", settingsActivity);
                // Bonding preset and bonding mode cases take their description from the option
                // object itself rather than from a local string array.
                BondingPreset bondingPreset = settingsActivity.bondingPresetOptions.get(position);
                ActivitySettingsBinding activitySettingsBinding11 = settingsActivity.binding;
                if (activitySettingsBinding11 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding11.textBondingPresetDescription.setText(bondingPreset.description);
                break;
            default:
                ke.f("this$0", settingsActivity);
                BondingModeOption bondingModeOption = settingsActivity.bondingModeOptions.get(position);
                ActivitySettingsBinding activitySettingsBinding12 = settingsActivity.binding;
                if (activitySettingsBinding12 == null) {
                    ke.o("binding");
                    throw null;
                }
                activitySettingsBinding12.textBondingModeDescription.setText(bondingModeOption.description);
                break;
        }
    }
}
