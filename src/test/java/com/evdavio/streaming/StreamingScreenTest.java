package com.evdavio.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.lifecycle.LifecycleCamera;

import com.evdavio.EvdaVioApp;
import com.evdavio.ui.StreamingActivity;
import com.herohan.uvcapp.CameraHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The live-streaming screen, reached as the main menu's stream entry starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamingScreenTest {
    private StreamingService service;
    private ActivityController<StreamingActivity> controller;

    @Before
    public void setUp() throws Exception {
        File image = File.createTempFile("camera", ".png");
        image.deleteOnExit();
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) picture.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
        ImageIO.write(picture, "png", image);
        System.setProperty(LifecycleCamera.IMAGE_PROPERTY, image.getPath());
        System.clearProperty(CameraHelper.IMAGE_PROPERTY);
        app().getSettings().setResolution("480p");
        app().getSettings().setTransportMode(TransportMode.SRT);
        settings().edit().putBoolean("abr_enabled", false).apply();
    }

    @After
    public void tearDown() {
        if (service != null) service.stopStreaming();
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty(LifecycleCamera.IMAGE_PROPERTY);
    }

    private static EvdaVioApp app() {
        return (EvdaVioApp) RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences settings() {
        return app().getSettings().prefs;
    }

    /** The main menu; the streaming service is handed over to binders the way Android hands the app's own service. */
    private com.evdavio.ui.MainActivity mainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        service = com.evdavio.BoundServices.setUp(StreamingService.class);
        com.evdavio.ui.MainActivity menu = Robolectric.buildActivity(com.evdavio.ui.MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** Follows the activity start the main menu made. */
    private StreamingActivity follow(com.evdavio.ui.MainActivity menu) {
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(StreamingActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(StreamingActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Opens the screen from the main menu's stream entry. */
    private StreamingActivity open() {
        com.evdavio.ui.MainActivity menu = mainMenu();
        menu.findViewById(com.evdavio.R.id.btnStartStream).performClick();
        return follow(menu);
    }

    private static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private void useUdp(int port) {
        app().getSettings().setTransportMode(TransportMode.UDP);
        settings().edit().putString("srt_host", "127.0.0.1").putInt("srt_port", port).apply();
    }

    @Test
    public void openingShowsCameraPreviewAndControls() {
        StreamingActivity activity = open();
        assertTrue(activity.serviceBound);
        ImageView picture = (ImageView) activity.binding.previewView.getChildAt(0);
        assertNotNull(picture.getDrawable());
        assertEquals("Go live", activity.binding.primaryButton.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.primaryButton.getVisibility());
        assertEquals("READY", activity.binding.statusText.getText().toString());
    }

    @Test
    public void statusReturnsToLiveWhenTheSrtLinkRecovers() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            useUdp(receiver.getLocalPort());
            StreamingActivity activity = open();
            activity.binding.primaryButton.performClick();
            runFor(1500);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("LIVE", activity.binding.statusText.getText().toString());
            activity.updateStreamStats(linkStats(SrtConnectionState.RECONNECTING));
            assertEquals("RECONNECTING", activity.binding.statusText.getText().toString());
            activity.updateStreamStats(linkStats(SrtConnectionState.CONNECTED));
            assertEquals("LIVE", activity.binding.statusText.getText().toString());
        }
    }

    private static StreamStats linkStats(SrtConnectionState state) {
        return new StreamStats(0.0, 0L, 0L, 0.0, 0L, 0L, 0L, 0L, state, 0.0, 0.0, 0L, true);
    }

    @Test
    public void goLiveSendsTsPacketsToUdpReceiverAndStatsCountUp() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            useUdp(receiver.getLocalPort());
            StreamingActivity activity = open();
            activity.binding.primaryButton.performClick();
            runFor(300);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            receiver.receive(packet);
            assertEquals(0, packet.getLength() % 188);
            assertEquals(0x47, packet.getData()[0] & 0xff);
            runFor(1500);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(StreamState.STREAMING, service.getStreamState().getValue());
            assertTrue(service.getStreamStats().getValue().getBytesSent() > 0);
            assertEquals("LIVE", activity.binding.statusText.getText().toString());
            assertTrue(activity.binding.sliderLabelThreeText.getText().toString().matches("[0-9.,]+ [KMG]B"));
            assertEquals("Stop", activity.binding.primaryButton.getText().toString());
        }
    }

    @Test
    public void stopButtonStopsTheStream() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            useUdp(receiver.getLocalPort());
            StreamingActivity activity = open();
            activity.binding.primaryButton.performClick();
            runFor(300);
            activity.binding.primaryButton.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(StreamState.STOPPED, service.getStreamState().getValue());
            assertEquals("OFF", activity.binding.statusText.getText().toString());
            runFor(200);
            receiver.setSoTimeout(300);
            while (true) {
                try {
                    receiver.receive(new DatagramPacket(new byte[2048], 2048));
                } catch (java.net.SocketTimeoutException drained) {
                    break;
                }
            }
        }
    }

    @Test
    public void remoteStopActionStopsTheStream() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            useUdp(receiver.getLocalPort());
            // A control server's "start stream" request reaches the app as this broadcast.
            com.evdavio.ui.MainActivity menu = mainMenu();
            menu.sendBroadcast(new Intent("com.evdavio.action.MCRBOX_START_STREAM").setPackage(menu.getPackageName()));
            ShadowLooper.idleMainLooper();
            StreamingActivity activity = follow(menu);
            runFor(200);
            assertEquals(StreamState.STREAMING, service.getStreamState().getValue());
            service.onStartCommand(new Intent(StreamingService.ACTION_STOP), 0, 2);
            ShadowLooper.idleMainLooper();
            assertEquals(StreamState.STOPPED, service.getStreamState().getValue());
            assertEquals("Go live", activity.binding.primaryButton.getText().toString());
        }
    }

    @Test
    public void refusedRtmpConnectionIsRetriedUntilTheServerIsUp() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        app().getSettings().setTransportMode(TransportMode.RTMP);
        app().getSettings().setRtmpServer("127.0.0.1");
        settings().edit().putInt("rtmp_port", port).apply();
        StreamingActivity activity = open();
        activity.binding.primaryButton.performClick();
        assertEquals(StreamState.RECONNECTING, service.getStreamState().getValue());
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(StreamState.STREAMING, service.getStreamState().getValue());
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                runFor(300);
                InputStream in = peer.getInputStream();
                assertEquals(0x47, in.read());
            }
        }
    }

    @Test
    public void cameraControlsDriveTheCamera() {
        StreamingActivity activity = open();
        activity.binding.optionOneButton.performClick();
        activity.binding.autoModeSwitch.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1.5f, activity.cameraManager.getZoom(), 0.001f);
        assertTrue(activity.cameraManager.isTorchOn());
        activity.binding.optionSixButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.cameraManager.isHeadless());
        activity.binding.gridSwitch.setChecked(true);
        activity.binding.optionEightButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0.0, activity.cameraManager.getVirtualPan(), 0.001);
        assertTrue(activity.cameraManager.isHeadless()); // turning virtual PTZ on keeps the preview off
        assertEquals(View.VISIBLE, activity.binding.footerPanel.getVisibility());
        activity.binding.lensButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.cameraManager.isUsingFrontCamera());
    }

    @Test
    public void virtualPtzStreamsACaptureWiderButShorterThanTheTarget() throws Exception {
        File image = File.createTempFile("wide", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(1000, 100, BufferedImage.TYPE_INT_RGB), "png", image);
        System.setProperty(LifecycleCamera.IMAGE_PROPERTY, image.getPath());
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            useUdp(receiver.getLocalPort());
            StreamingActivity activity = open();
            activity.binding.gridSwitch.setChecked(true);
            activity.binding.primaryButton.performClick();
            runFor(1500);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(service.getStreamStats().getValue().getInputFps() > 0);
        }
    }

    @Test
    public void externalCameraWithoutDeviceFallsBackToInternalCamera() {
        settings().edit().putBoolean("use_external_camera", true).apply();
        StreamingActivity activity = open();
        assertFalse(activity.usingExternalCamera);
        assertEquals(View.VISIBLE, activity.binding.previewView.getVisibility());
        assertEquals(View.GONE, activity.binding.cameraTextureView.getVisibility());
        assertNotNull(((ImageView) activity.binding.previewView.getChildAt(0)).getDrawable());
    }
}
