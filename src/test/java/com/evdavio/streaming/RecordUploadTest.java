package com.evdavio.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.camera.lifecycle.LifecycleCamera;

import com.evdavio.EvdaVioApp;
import com.evdavio.R;
import com.evdavio.billing.PaidStore;
import com.evdavio.shadows.ShadowBoundNetwork;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.RecordUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.S3Server;

/** Record and upload, reached from the main menu's Record + Upload entry as a Pro user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBoundNetwork.class, PaidStore.class}, instrumentedPackages = "com.android.billingclient.api")
public class RecordUploadTest {
    private static final String TOKEN = "s3-token-1";
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    @Rule public final PaidStore.Pro pro = new PaidStore.Pro();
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

    /** A Pro user by a purchase, with the upload target set to the S3 stand-in. */
    private void proUserWithTarget() {
        pro.subscribe();
        app().getSharedPreferences("bonded_upload_v2", 0).edit().putString("controlUrl", s3.baseUrl())
                .putString("controlToken", TOKEN).putString("storageProvider", "s3").commit();
    }

    /** The app with camera and microphone granted; the record service is handed to binders as Android does. */
    private ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        service = com.evdavio.BoundServices.setUp(RecordUploadService.class);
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

        await(() -> text(screen.binding.progressText).contains("up 1"));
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
        // The screen shows the end once the service's DONE reaches it on the main looper.
        await(() -> "Upload complete.".equals(text(screen.binding.statusText)));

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

    /** Records a little, then cancels: the open segment is kept on disk for a later resume. */
    private RecordUploadActivity recordThenCancel() throws InterruptedException {
        RecordUploadActivity screen = open();
        screen.binding.recordButton.performClick();
        await(() -> state() == RecordUploadService.RecordState.RECORDING);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        screen.binding.cancelButton.performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void cancelKeepsLocalSegmentsAndScreenOffersThePendingRecording() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordThenCancel();

        assertEquals(RecordUploadService.RecordState.IDLE, state());
        assertEquals("Cancelled. Local segments kept for resume.", text(screen.binding.statusText));
        assertEquals(View.VISIBLE, screen.binding.pendingUploadPanel.getVisibility());
        File dir = screen.pendingRecordingDir;
        assertEquals(service.getRecordingId(), dir.getName());
        assertTrue(new File(dir, "queue.json").isFile());
        assertEquals(1, dir.listFiles((d, n) -> n.endsWith(".ts")).length);
        assertTrue(text(screen.binding.pendingUploadText).startsWith("Saved recording " + dir.getName() + ": 1 segment(s)"));
        assertTrue(s3.completedKeys().isEmpty());
    }

    @Test
    public void resumeAfterAFailedStartUploadsThePendingRecording() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordThenCancel();
        String id = screen.pendingRecordingDir.getName();
        // Another stream holds the media pipeline, so the next recording fails to start.
        app().getSettings().setTransportMode(TransportMode.WELLARIA);
        assertTrue(NativeStreamer.INSTANCE.createPipeline(app().getSettings().buildStreamConfig()) && NativeStreamer.INSTANCE.start());
        screen.binding.recordButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RecordUploadService.RecordState.ERROR, state());
        assertEquals("Recording failed.", text(screen.binding.statusText));
        NativeStreamer.INSTANCE.stop();
        controllers.get(controllers.size() - 1).pause().resume();
        assertEquals(id, screen.pendingRecordingDir.getName());
        screen.binding.resumeUploadButton.performClick();
        deliverServiceStarts();
        await(() -> "Upload complete.".equals(text(screen.binding.statusText)));

        assertEquals(RecordUploadService.RecordState.DONE, state());
        assertTrue(s3.completedKeys().toString(), s3.completedKeys().contains("mobile-android/" + id + "/manifest.json"));
    }

    @Test
    public void resumeFromScreenUploadsThePendingRecording() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordThenCancel();
        String id = screen.pendingRecordingDir.getName();
        screen.binding.resumeUploadButton.performClick();
        deliverServiceStarts();
        await(() -> "Upload complete.".equals(text(screen.binding.statusText)));

        assertEquals(RecordUploadService.RecordState.DONE, state());
        assertTrue(s3.completedKeys().toString(), s3.completedKeys().stream().anyMatch(k -> k.startsWith("mobile-android/" + id + "/seg-00001-")));
        assertTrue(s3.completedKeys().contains("mobile-android/" + id + "/index.m3u8"));
        assertTrue(new String(Files.readAllBytes(s3.object("mobile-android/" + id + "/metadata.json").toPath())).contains("\"resumed\": true"));
        assertEquals("Upload complete.", text(screen.binding.statusText));
        assertEquals(View.GONE, screen.binding.pendingUploadPanel.getVisibility());
        assertTrue(RecordUploadService.Companion.pendingRecordings(app()).isEmpty());
    }

    @Test
    public void pendingRecordingResumesByItselfWhenAppReturnsToForeground() throws Exception {
        proUserWithTarget();
        String id = recordThenCancel().pendingRecordingDir.getName();
        // The app goes to the background, then the user opens it again.
        List<ActivityController<?>> open = new ArrayList<>(controllers);
        controllers.clear();
        for (ActivityController<?> c : open) c.pause().stop();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(again);
        ShadowLooper.idleMainLooper();

        Intent resume = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (id.equals(i.getStringExtra("dir"))) resume = i;
        }
        assertNotNull(resume);
        assertEquals(RecordUploadService.ACTION_RESUME, resume.getAction());
        assertEquals(s3.baseUrl(), resume.getStringExtra("control_url"));
        assertEquals("s3", resume.getStringExtra("storage_provider"));
        service.onStartCommand(resume, 0, 2);
        await(() -> state() == RecordUploadService.RecordState.DONE);
        assertTrue(s3.completedKeys().contains("mobile-android/" + id + "/manifest.json"));
        for (ActivityController<?> c : open) c.destroy();
    }

    @Test
    public void discardRemovesThePendingRecordingFolder() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordThenCancel();
        File dir = screen.pendingRecordingDir;
        assertTrue(dir.isDirectory());
        screen.binding.discardUploadButton.performClick();

        assertFalse(dir.exists());
        assertNull(screen.pendingRecordingDir);
        assertEquals(View.GONE, screen.binding.pendingUploadPanel.getVisibility());
        assertTrue(RecordUploadService.Companion.pendingRecordings(app()).isEmpty());
    }

    @Test
    public void cameraControlsReachTheCamera() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = open();
        CameraManager camera = screen.cameraManager;
        screen.binding.zoomButton.performClick();
        assertEquals(View.VISIBLE, screen.binding.zoomPanel.getVisibility());
        screen.binding.zoomInButton.performClick();
        screen.binding.exposureUpButton.performClick();
        screen.binding.torchButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1.5f, camera.getZoom(), 0.01f);
        assertEquals(0.5f, camera.getExposureCompensation(), 0.1f);
        assertTrue(camera.isTorchOn());

        screen.binding.ptzButton.performClick();
        assertEquals(View.VISIBLE, screen.binding.ptzPanel.getVisibility());
        assertEquals(View.GONE, screen.binding.zoomPanel.getVisibility());
        screen.binding.ptzSwitch.setChecked(true);
        screen.binding.panRightButton.performClick();
        screen.binding.tiltUpButton.performClick();
        assertTrue(camera.isVirtualPTZEnabled());
        assertEquals(0.6, camera.getVirtualPan(), 1e-9);
        assertEquals(0.4, camera.getVirtualTilt(), 1e-9);
        screen.binding.switchCameraButton.performClick();
        assertTrue(camera.isUsingFrontCamera());
    }

    @Test
    public void headlessButtonIsOnScreenAtTheDefaultSizeAndTurnsHeadlessOn() {
        pro.subscribe();
        RecordUploadActivity screen = open();
        View headless = screen.binding.headlessButton;
        headless.requestRectangleOnScreen(new Rect(0, 0, headless.getWidth(), headless.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(headless.getGlobalVisibleRect(shown));
        assertEquals(headless.getWidth() + "x" + headless.getHeight(), shown.width() + "x" + shown.height());
        headless.performClick();
        assertTrue(screen.headlessMode);
    }

    @Test
    public void managedDeploymentRecordsHeadlessAndUnlocksWithFiveTaps() throws Exception {
        proUserWithTarget();
        android.os.Bundle managed = new android.os.Bundle();
        managed.putString("com.evdavio.extra.WELLARIA_API_KEY", "wk_managed_1");
        managed.putBoolean("com.evdavio.extra.AUTO_RECORD_UPLOAD", true);
        managed.putBoolean("com.evdavio.extra.DIM_SCREEN", true);
        managed.putBoolean("com.evdavio.extra.LOCK_CONTROLS", true);
        shadowOf((android.content.RestrictionsManager) app().getSystemService(android.content.Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(managed);
        MainActivity menu = start().get();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
        ActivityController<RecordUploadActivity> controller = Robolectric.buildActivity(RecordUploadActivity.class, next[0]).setup();
        controllers.add(controller);
        RecordUploadActivity screen = controller.get();
        await(() -> state() == RecordUploadService.RecordState.RECORDING);
        assertEquals(RecordUploadService.RecordState.RECORDING, state());
        assertEquals(View.GONE, screen.binding.settingsPanel.getVisibility());

        // Locked: stopping asks for the unlock first, no stop dialog.
        screen.binding.recordButton.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(text(screen.binding.lockOverlayText).endsWith("to stop"));

        // Headless a few seconds into the recording: no preview, no controls, the unlock hotspot.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.headlessMode);
        assertEquals(View.INVISIBLE, screen.binding.cameraPreview.getVisibility());
        assertEquals(View.GONE, screen.binding.controlsPanel.getVisibility());
        assertEquals(View.VISIBLE, screen.binding.lockOverlayText.getVisibility());

        for (int i = 0; i < 4; i++) screen.binding.lockOverlayText.performClick();
        assertEquals("Recording locked\nTap 1 more time(s) to unlock controls", text(screen.binding.lockOverlayText));
        screen.binding.lockOverlayText.performClick();
        assertEquals(View.GONE, screen.binding.lockOverlayText.getVisibility());
        assertEquals(View.VISIBLE, screen.binding.controlsPanel.getVisibility());

        screen.binding.recordButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RecordUploadService.RecordState.DRAINING, state());
    }

    @Test
    public void freeUserMeetsTheProGate() {
        MainActivity menu = start().get();
        menu.findViewById(R.id.btnRecordUpload).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubscribeMonthly));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void refusedUploadIsReportedAndTheSegmentKeptForRetry() throws Exception {
        proUserWithTarget();
        app().getSharedPreferences("bonded_upload_v2", 0).edit().putString("controlToken", "wrong-token").commit();
        RecordUploadActivity screen = open();
        screen.binding.recordButton.performClick();
        await(() -> state() == RecordUploadService.RecordState.RECORDING);
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: segment 1 failed: control plane /v1/uploads: HTTP 401"));
        assertNull(service.getError().getValue());
        assertTrue(s3.completedKeys().isEmpty());
        File dir = new File(RecordUploadService.Companion.recordRoot(app()), service.getRecordingId());
        assertTrue(dir.listFiles((d, n) -> n.startsWith("seg-00001-")).length == 1);
        assertEquals(RecordUploadService.RecordState.RECORDING, state());
    }

    @Test
    public void resumeWithoutTokenAsksForItAndStartsNothing() throws Exception {
        proUserWithTarget();
        RecordUploadActivity screen = recordThenCancel();
        deliverServiceStarts();
        screen.binding.controlTokenInput.setText("");
        screen.binding.resumeUploadButton.performClick();

        assertEquals("Set the control-plane token first.", text(screen.binding.statusText));
        assertEquals(View.VISIBLE, screen.binding.pendingUploadPanel.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
