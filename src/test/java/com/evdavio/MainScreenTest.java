package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.evdavio.streaming.TransportMode;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.SettingsActivity;
import com.evdavio.ui.StreamingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsMainScreenWithFreeTier() {
        MainActivity activity = start();
        assertEquals(EvdaVioApp.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("FREE", ((TextView) activity.findViewById(R.id.tierBadge)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void settingsEntryOpensSettings() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnSettings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void proEntriesMeetTheGateForFreeUser() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.btnBondedUpload, R.id.btnRecordUpload, R.id.btnPairing}) {
            ShadowDialog.reset();
            activity.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.findViewById(R.id.btnSubscribeMonthly));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void streamOverBondedUplinkMeetsTheGateForFreeUser() {
        MainActivity activity = start();
        activity.getApp().getSettings().setTransportMode(TransportMode.WELLARIA);
        activity.findViewById(R.id.btnStartStream).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void streamAsksForPermissionsThenOpensStreamingScreen() {
        MainActivity activity = start();
        activity.getApp().getSettings().setTransportMode(TransportMode.SRT);
        activity.findViewById(R.id.btnStartStream).performClick();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.btnStartStream).performClick();
        assertEquals(StreamingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
