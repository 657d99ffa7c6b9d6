package com.evdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.evdavio.billing.PaidStore;
import com.evdavio.kiosk.OrbiDeviceAdminReceiver;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.RecordUploadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.logging.SettingsRepository;
import standin.EnrolmentExchangeServer;

/** Kiosk and managed deployment: boot, device admin, managed configuration, enrolment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
public class KioskDeploymentTest {
    @Rule public final PaidStore.Pro pro = new PaidStore.Pro();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, OrbiDeviceAdminReceiver.class);

    private void restrictions(Bundle b) {
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private SettingsRepository settings() {
        return ((EvdaVioApp) app).getSettings();
    }

    @Test
    public void bootPreparesKioskAndOpensMainScreenForDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, app.getPackageName(), Manifest.permission.CAMERA));
    }

    @Test
    public void bootWithoutDeviceOwnerOpensNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceAdminEnabledArmsKioskAndDisabledOnlyLogs() {
        shadowOf(dpm).setDeviceOwner(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));

        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("OrbiDeviceAdmin").stream().anyMatch(l -> l.msg.equals("Device admin disabled")));
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
    }

    @Test
    public void managedConfigAppliedAtStartAndOnChange() throws Exception {
        Bundle b = new Bundle();
        b.putString("com.evdavio.extra.WELLARIA_SERVER_HOST", " bond.managed.example ");
        b.putInt("com.evdavio.extra.WELLARIA_SERVER_PORT", 29000);
        b.putString("com.evdavio.extra.WELLARIA_API_KEY", "wk_managed_1");
        b.putString("com.evdavio.extra.STORAGE_PROVIDER", "AWS");
        b.putBoolean("com.evdavio.extra.AUTO_RECORD_UPLOAD", false);
        restrictions(b);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> settings().getWellariaApiKey().equals("wk_managed_1"));
        assertEquals("bond.managed.example", settings().getWellariaServerHost());
        assertEquals(29000, settings().getWellariaServerPort());
        assertEquals("s3", app.getSharedPreferences("bonded_upload_v2", 0).getString("storageProvider", null));

        // A change: the new server is applied; the key already held wins over the new one.
        b.putString("com.evdavio.extra.WELLARIA_SERVER_HOST", "bond2.managed.example");
        b.putString("com.evdavio.extra.WELLARIA_API_KEY", "wk_managed_2");
        restrictions(b);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        await(() -> settings().getWellariaServerHost().equals("bond2.managed.example"));
        assertEquals("bond2.managed.example", settings().getWellariaServerHost());
        assertEquals("wk_managed_1", settings().getWellariaApiKey());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoRecordUploadOpensRecordScreenInDeploymentModeForPro() throws Exception {
        pro.subscribe();
        Bundle b = new Bundle();
        b.putString("com.evdavio.extra.WELLARIA_API_KEY", "wk_managed_1");
        b.putBoolean("com.evdavio.extra.AUTO_RECORD_UPLOAD", true);
        b.putBoolean("com.evdavio.extra.LOCK_CONTROLS", false);
        restrictions(b);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertNotNull(next[0]);
        assertEquals(RecordUploadActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("deployment_mode", false));
        assertTrue(next[0].getBooleanExtra("headless_mode", false)); // DIM_SCREEN absent: on
        assertFalse(next[0].getBooleanExtra("lock_controls", true));
    }

    @Test
    public void autoRecordUploadMeetsTheProGateForFreeUser() throws Exception {
        Bundle b = new Bundle();
        b.putString("com.evdavio.extra.WELLARIA_API_KEY", "wk_managed_1");
        b.putString("com.evdavio.extra.AUTO_RECORD_UPLOAD", "yes");
        restrictions(b);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubscribeMonthly));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enrolmentTokenExchangedForApiKey() throws Exception {
        try (EnrolmentExchangeServer server = new EnrolmentExchangeServer(0, "tok-123", "wk_enrolled_9")) {
            restrictions(enrolment(server, "tok-123"));
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> settings().getWellariaApiKey().equals("wk_enrolled_9"));
            assertEquals("wk_enrolled_9", settings().getWellariaApiKey());
            assertEquals("127.0.0.1", settings().getWellariaServerHost());
        }
    }

    @Test
    public void refusedEnrolmentTokenIsReportedAndNothingApplied() throws Exception {
        try (EnrolmentExchangeServer server = new EnrolmentExchangeServer(0, "tok-123", "wk_enrolled_9")) {
            restrictions(enrolment(server, "tok-wrong"));
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.mdm_no_api_key), ShadowToast.getTextOfLatestToast());
            assertEquals("", settings().getWellariaApiKey());
            assertEquals("west.relay.example", settings().getWellariaServerHost());
            assertTrue(ShadowLog.getLogsForTag("DeploymentConfig").stream().anyMatch(l -> l.msg.contains("HTTP 403")));
        }
    }

    private static Bundle enrolment(EnrolmentExchangeServer server, String token) {
        Bundle b = new Bundle();
        b.putString("com.evdavio.extra.WELLARIA_SERVER_HOST", "127.0.0.1");
        b.putString("com.evdavio.extra.WELLARIA_SERVER_SCHEME", "HTTP");
        b.putString("com.evdavio.extra.WELLARIA_API_PORT", String.valueOf(server.port()));
        b.putString("com.evdavio.mdm.extra.ENROLLMENT_TOKEN", token);
        return b;
    }
}
