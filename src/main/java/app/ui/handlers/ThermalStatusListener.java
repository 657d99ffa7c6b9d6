/*
 * Logs each thermal status change reported by PowerManager under a readable name. From SEVERE
 * upward, it also posts a StreamingErrorRunnable carrying that name to the streaming activity's UI
 * thread.
 */
package app.ui.handlers;

import android.os.PowerManager;

import com.evdavio.ui.StreamingActivity;

import app.ml.ke;

public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final StreamingActivity activity;

    public ThermalStatusListener(StreamingActivity streamingActivity) {
        this.activity = streamingActivity;
    }

    @Override // android.os.PowerManager.OnThermalStatusChangedListener
    public final void onThermalStatusChanged(int i) {
        String str;
        StreamingActivity streamingActivity = this.activity;
        ke.f("this$0", streamingActivity);
        // Codes 0 to 6 follow PowerManager's THERMAL_STATUS constants. Any other code is passed to
        // q.v_2.b between "UNKNOWN(" and ")".
        switch (i) {
            case 0:
                str = "NONE";
                break;
            case 1:
                str = "LIGHT";
                break;
            case 2:
                str = "MODERATE";
                break;
            case 3:
                str = "SEVERE";
                break;
            case 4:
                str = "CRITICAL";
                break;
            case 5:
                str = "EMERGENCY";
                break;
            case 6:
                str = "SHUTDOWN";
                break;
            default:
                str = q.v_2.b("UNKNOWN(", i, ")");
                break;
        }
        w.d_2.c("Thermal status changed: ", str, "StreamingActivity");
        // SEVERE and above
        if (i >= 3) {
            // The runnable receives the status name and 0 as its third argument. An unknown code
            // of 3 or more, such as 7, also triggers it.
            streamingActivity.runOnUiThread(new StreamingErrorRunnable(streamingActivity, str, 0));
        }
    }
}
