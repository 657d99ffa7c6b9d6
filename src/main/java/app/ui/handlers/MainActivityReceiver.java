/*
 * One BroadcastReceiver class serves two MainActivity registrations, chosen by mode. Mode 0
 * refreshes the bonded state when app restrictions change. Any other mode handles the start-stream
 * broadcast: it checks the activity's required permissions, then either asks for them or opens
 * StreamingActivity with auto start.
 */
package app.ui.handlers;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import app.ml.KotlinChecks;

import com.evdavio.ui.MainActivity;
import com.evdavio.ui.StreamingActivity;

/**
 * Consolidated BroadcastReceivers for MainActivity.
 */
public final class MainActivityReceiver extends BroadcastReceiver {
    /**
     * 0 selects the restrictions handler, and every other value selects the start-stream handler.
     */
    public final int mode;
    public final MainActivity activity;

    public MainActivityReceiver(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity a = activity;
        switch (mode) {
            case 0:
                // A null intent or a null action compares unequal, so nothing happens.
                if (KotlinChecks.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.APPLICATION_RESTRICTIONS_CHANGED")) {
                    a.refreshBondedState(true);
                }
                break;
            default:
                if (KotlinChecks.areEqual(intent != null ? intent.getAction() : null, "com.evdavio.action.MCRBOX_START_STREAM")) {
                    // At the first permission not granted, it shows a toast, requests the whole
                    // set again through the launcher and returns without starting the stream.
                    for (String perm : a.requiredPermissions) {
                        if (ContextCompat.checkSelfPermission(a, perm) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(a, "Camera permission required", Toast.LENGTH_SHORT).show();
                            a.permissionLauncher.launch(a.requiredPermissions);
                            return;
                        }
                    }
                    Intent startIntent = new Intent(a, StreamingActivity.class);
                    // Lets StreamingActivity begin streaming as soon as it opens.
                    startIntent.putExtra("auto_start", true);
                    a.startActivity(startIntent);
                }
                break;
        }
    }
}
