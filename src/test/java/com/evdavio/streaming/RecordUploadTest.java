package com.evdavio.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.camera.lifecycle.LifecycleCamera;

import com.evdavio.EvdaVioApp;
import com.evdavio.R;
import com.evdavio.shadows.ShadowBoundNetwork;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.RecordUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.S3Server;

/** Issue 11: record and upload, reached from the main menu's Record + Upload entry as a Pro user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoundNetwork.class)
public class RecordUploadTest {
    private static final String TOKEN = "s3-token-1";
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private S3Server s3;
    private RecordUploadService service;

    @Before
    public void setUp() throws Exception {
        File image = File.createTempFile("camera", ".png");
        image.deleteOnExit();
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) picture.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
        ImageIO.write(picture, "png", image);
        System.setProperty(LifecycleCamera.IMAGE_PROPERTY, image.getPath());
        s3 = new S3Server(0, Files.createTempDirectory("s3-objects").toFile(), TOKEN);
    }

    @After
    public void tearDown() {
        if (service != null) service.cancel();
        for (int i = controllers.size() - 1; i >= 0; i--) controllers.get(i).pause().stop().destroy();
        System.clearProperty(LifecycleCamera.IMAGE_PROPERTY);
        s3.close();
    }

    private static EvdaVioApp app() {
        return (EvdaVioApp) RuntimeEnvironment.getApplication();
    }

    /** A Pro user by a cached licence (as KioskDeploymentTest does), with the upload target set to the S3 stand-in. */
    private void proUserWithTarget() {
        app().getSettings().prefs.edit().putString("pro_api_key", "evk_test_licence")
                .putLong("last_license_validation", System.currentTimeMillis())
                .putString("cached_features", "{}").putString("cached_license_id", "lic-1").commit();
        app().getLicenseManager().initializeFromCache();
        app().getSubscriptionManager().refreshTier();
        app().getSharedPreferences("bonded_upload_v2", 0).edit().putString("controlUrl", s3.baseUrl())
                .putString("controlToken", TOKEN).putString("storageProvider", "s3").commit();
    }

    /** The app with camera and microphone granted; the record service is handed to binders as Android does. */
    private ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        service = Robolectric.setupService(RecordUploadService.class);
        Intent bind = new Intent(app, RecordUploadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, RecordUploadService.class), service.onBind(bind));
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(menu);
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** Opens the screen from the main menu's Record + Upload entry. */
    private RecordUploadActivity open() {
        MainActivity menu = start().get();
        menu.findViewById(R.id.btnRecordUpload).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(RecordUploadActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RecordUploadActivity> screen = Robolectric.buildActivity(RecordUploadActivity.class, next).setup();
        controllers.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** Hands the service starts the app made to the record service, as Android would. */
    private void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (RecordUploadService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private RecordUploadService.RecordState state() {
        return service.getState().getValue();
    }

    /** Records until the first 6-second segment is cut and uploaded. */
    private RecordUploadActivity recordFirstSegment() throws InterruptedException {
        RecordUploadActivity screen = open();
        screen.binding.recordButton.performClick();
        await(() -> state() == RecordUploadService.RecordState.RECORDING);
        assertEquals(RecordUploadService.RecordState.RECORDING, state());
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        await(() -> s3.completedKeys().stream().anyMatch(k -> k.contains("/seg-00001-")));
        return screen;
    }

    private String prefix() {
        return "mobile-android/" + service.getRecordingId() + "/";
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    @Test
    public void recordCutsSegmentsUploadsEachAndShowsProgress() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordFirstSegment();

        File segment = s3.object(s3.completedKeys().get(0));
        assertTrue(segment.getPath(), segment.getPath().contains(prefix() + "seg-00001-"));
        byte[] ts = Files.readAllBytes(segment.toPath());
        assertEquals(0, ts.length % 188);
        assertEquals(0x47, ts[0]);
        assertEquals("Recording…", text(screen.binding.statusText));
        assertEquals("Stop", text(screen.binding.recordButton));
        assertTrue(text(screen.binding.progressText), text(screen.binding.progressText).startsWith("Recording • rec "));
        assertTrue(text(screen.binding.progressText).contains("up 1"));
        assertTrue(text(screen.binding.elapsedText).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(screen.binding.bitrateText).endsWith(" Mbps"));
    }

    @Test
    public void stopDrainsQueueAndUploadsPlaylistMetadataAndManifest() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordFirstSegment();
        screen.binding.recordButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop recording?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> state() == RecordUploadService.RecordState.DONE);

        assertEquals(RecordUploadService.RecordState.DONE, state());
        List<String> keys = s3.completedKeys();
        assertTrue(keys.toString(), keys.contains(prefix() + "manifest.json"));
        String playlist = new String(Files.readAllBytes(s3.object(prefix() + "index.m3u8").toPath()));
        assertTrue(playlist.startsWith("#EXTM3U"));
        assertTrue(playlist.contains("seg-00001-") && playlist.contains("seg-00002-") && playlist.endsWith("#EXT-X-ENDLIST\n"));
        String metadata = new String(Files.readAllBytes(s3.object(prefix() + "metadata.json").toPath()));
        assertTrue(metadata.contains("\"segmentCount\": 2") && metadata.contains("\"provider\": \"s3\""));
        assertEquals("Upload complete.", text(screen.binding.statusText));
        assertEquals("Done", text(screen.binding.recordButton));
        assertTrue(RecordUploadService.Companion.pendingRecordings(app()).isEmpty());
    }
}
