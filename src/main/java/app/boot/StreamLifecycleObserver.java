package app.boot;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.EvdaVioApp;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.streaming.StreamState;
import com.evdavio.streaming.StreamingService;

import app.control.ControlConnectionState;
import app.control.WellariaControlClient;
import app.logging.FileLogger;

import e7.k_2;

import i7.j_2;

import java.io.File;

import m6.o_2;

import app.ml.ke;

// Resumes pending recording uploads when the app comes to the foreground and resets the control client when it leaves
public final class StreamLifecycleObserver implements DefaultLifecycleObserver {
    public final EvdaVioApp app;

    public StreamLifecycleObserver(EvdaVioApp app) {
        this.app = app;
    }

    @Override
    public final void onStart(LifecycleOwner lifecycleOwner) {
        // The client kick and the billing reverification run on every foreground entry, even for
        // users who may not use WellaRia.
        EvdaVioApp app = this.app;
        app.getControlClient().kick();
        app.getSubscriptionManager().foregroundReverifyIfNeeded();
        // Pending uploads are resumed only for users allowed to use WellaRia.
        if (!app.getSubscriptionManager().canUseWellaRia()) {
            return;
        }
        RecordUploadService.Companion companion = RecordUploadService.Companion;
        // At most one recording is resumed per onStart. A null result means nothing is started.
        File recording = (File) o_2.I(companion.pendingRecordings(app));
        if (recording == null) {
            return;
        }
        SharedPreferences sharedPreferences = app.getSharedPreferences("bonded_upload_v2", 0);
        S3DirectUploader.StorageProvider storageProvider = companion.storageProviderForRecording(recording);
        // The provider is taken from the recording first, then from the last stored upload
        // settings.
        if (storageProvider == null) {
            storageProvider = companion.storageProviderFromExtra(sharedPreferences.getString("storageProvider", null));
        }
        // Blank stored values fall back to the defaults
        String controlUrl = sharedPreferences.getString("controlUrl", null);
        if (controlUrl != null && k_2.R(controlUrl)) {
            controlUrl = null;
        }
        if (controlUrl == null) {
            controlUrl = companion.defaultControlUrl(storageProvider);
        }
        ke.c(controlUrl);
        String controlToken = sharedPreferences.getString("controlToken", null);
        if (controlToken != null && k_2.R(controlToken)) {
            controlToken = null;
        }
        if (controlToken == null) {
            controlToken = app.getSubscriptionManager().activeBondingKey();
        }
        ke.c(controlToken);
        // Without a usable URL the drain is skipped silently; a missing token is logged instead.
        if (k_2.R(controlUrl)) {
            return;
        }
        if (k_2.R(controlToken)) {
            FileLogger.warn("EvdaVioApp", "Auto-drain skipped for " + recording.getName() + ": control-plane token not configured");
            return;
        }
        Intent intent = new Intent(app, RecordUploadService.class);
        intent.setAction("com.evdavio.action.RECORD_RESUME");
        intent.putExtra("dir", recording.getName());
        intent.putExtra("control_url", controlUrl);
        // The token goes only into the intent extras. The log line below prints the recording and
        // provider, not the token.
        intent.putExtra("control_token", controlToken);
        intent.putExtra("storage_provider", storageProvider.getWireName());
        FileLogger.info("EvdaVioApp", "Auto-draining pending recording " + recording.getName() + " via " + storageProvider.getWireName());
        ContextCompat.startForegroundService(app, intent);
    }

    /**
     * On leaving the foreground while no stream is live, a control client that is not idle is
     * disconnected and its state forced to IDLE.
     */
    @Override
    public final void onStop(LifecycleOwner lifecycleOwner) {
        WellariaControlClient controlClient = this.app.getControlClient();
        if (StreamingService.getCurrentState() == StreamState.STREAMING) return;
        j_2 connectionState = controlClient.connectionState;
        if (connectionState.getValue() == ControlConnectionState.IDLE) return;
        controlClient.disconnect(false);
        // Setting IDLE here makes a second onStop return early at the check above.
        connectionState.c(ControlConnectionState.IDLE);
    }
}
