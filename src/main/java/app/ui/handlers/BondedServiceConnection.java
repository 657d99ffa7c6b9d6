/*
 * Links BondedUploadActivity to StreamingService. On connect it stores the service from a local
 * binder, and on disconnect it clears it. Either way it posts a mode-0 BondedUploadRunnable to the
 * UI thread so the activity can react.
 */
package app.ui.handlers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.BondedUploadActivity;

public final class BondedServiceConnection implements ServiceConnection {
    public final BondedUploadActivity activity;

    public BondedServiceConnection(BondedUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Any other binder type is treated as no binder, so streamingService becomes null instead
        // of the cast failing.
        if (!(iBinder instanceof StreamingService.LocalBinder)) {
            iBinder = null;
        }
        StreamingService.LocalBinder localBinder = (StreamingService.LocalBinder) iBinder;
        activity.streamingService = localBinder != null ? localBinder.getService() : null;
        activity.runOnUiThread(new BondedUploadRunnable(activity, 0));
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        activity.streamingService = null;
        activity.runOnUiThread(new BondedUploadRunnable(activity, 0));
    }
}
