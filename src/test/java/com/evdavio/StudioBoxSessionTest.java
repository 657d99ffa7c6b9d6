package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import app.control.MCRBoxClient;
import app.control.McrBoxConnectionInfo;
import com.evdavio.streaming.StreamState;
import com.evdavio.streaming.StreamingService;
import com.evdavio.streaming.TransportMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.StudioBoxServer;

/**
 * The studio box's control session on the application's MCRBox client (the client PairingActivity
 * connects), against the studio-box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioBoxSessionTest {
    private StudioBoxServer box;
    private MCRBoxClient client;

    @Before
    public void pair() throws Exception {
        box = new StudioBoxServer(0, "secret");
        client = EvdaVioApp.instance.getMcrboxClient();
        client.connect(new McrBoxConnectionInfo("127.0.0.1", box.port(), "secret", "Studio"));
        assertTrue(StudioBoxPairingTest.pump(() -> box.registrations() >= 1, 10_000));
    }

    @After
    public void stop() throws Exception {
        client.disconnect();
        box.close();
    }

    private String response(String method, String params) throws Exception {
        String id = box.request(method, params);
        String[] answer = new String[1];
        StudioBoxPairingTest.pump(() -> {
            try {
                return (answer[0] = box.awaitResponse(id, 1)) != null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, 10_000);
        assertNotNull(method, answer[0]);
        return answer[0];
    }

    @Test
    public void registersWithTokenThenKeepsHeartbeatAndBatteryReports() throws Exception {
        assertTrue(box.received().get(0).contains("\"method\":\"device.register\""));
        assertTrue(box.received().get(0).contains("\"token\":\"secret\""));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertTrue(StudioBoxPairingTest.pump(() -> box.countMessages("ping", null) >= 1
                && box.countMessages("event", "battery.level_changed") >= 2, 15_000));
        assertTrue(box.received().toString().contains("\"level\":80"));
    }

    @Test
    public void reconnectsWithBackoffWhenTheBoxDropsIt() throws Exception {
        box.dropDevice();
        assertTrue(StudioBoxPairingTest.pump(() -> box.registrations() >= 2, 10_000));
        assertEquals(2, box.connections());
    }

    @Test
    public void boxConfiguresStartsAndAsksStatus() throws Exception {
        assertTrue(response("stream.configure", "{\"host\":\"127.0.0.1\",\"port\":9000,\"stream_id\":\"cam1\"}").contains("\"success\":true"));
        assertTrue(response("stream.start", "{}").contains("\"success\":true"));
        assertTrue(response("stream.status", "{}").contains("\"state\":\"idle\""));
        assertTrue(response("stream.stop", "{}").contains("\"code\":1006"));
        assertTrue(response("stream.configure", "{\"port\":9000}").contains("\"code\":1003"));
        assertTrue(response("no.such.method", "{}").contains("\"code\":1002"));
    }

    @Test
    public void boxStartsTheStreamOnTheMainScreenThenSeesItLiveAndStopsIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        StreamingService service = BoundServices.setUp(StreamingService.class);
        EvdaVioApp.instance.getSettings().setTransportMode(TransportMode.SRT);
        com.evdavio.ui.MainActivity menu = org.robolectric.Robolectric.buildActivity(com.evdavio.ui.MainActivity.class).setup().get();
        java.io.File received = java.io.File.createTempFile("received", ".ts");
        received.deleteOnExit();
        try (standin.StreamReceiver receiver = new standin.StreamReceiver(0, received.getPath())) {
            response("stream.configure", "{\"host\":\"127.0.0.1\",\"port\":" + receiver.getPort() + "}");
            response("stream.start", "{}");
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertTrue(next.getBooleanExtra("auto_start", false));
            org.robolectric.Robolectric.buildActivity(com.evdavio.ui.StreamingActivity.class, next).setup();
            assertTrue(StudioBoxPairingTest.pump(() -> service.getStreamState().getValue() == StreamState.STREAMING
                    && receiver.getBytes() > 0, 5_000));
            assertTrue(response("stream.status", "{}").contains("\"state\":\"streaming\""));
            assertTrue(response("stream.start", "{}").contains("\"code\":1005"));
            assertTrue(response("stream.stop", "{}").contains("\"success\":true"));
            // The service starts the app made, handed to the service as Android would.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(start, 0, 1);
            assertEquals(StreamState.STOPPED, service.getStreamState().getValue());
            assertTrue(response("stream.stop", "{}").contains("\"code\":1006"));
            long bytes = receiver.getBytes();
            StudioBoxPairingTest.pump(() -> false, 1_000);
            assertEquals(bytes, receiver.getBytes());
        }
    }

    @Test
    public void unpairFromSettingsEndsTheSessionForGood() throws Exception {
        // Settings → Forget pairing → the dialog's Forget button.
        com.evdavio.ui.SettingsActivity settings =
                org.robolectric.Robolectric.buildActivity(com.evdavio.ui.SettingsActivity.class).setup().get();
        settings.binding.btnUnpairMcrbox.performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.awaitDisconnected(5_000));
        StudioBoxPairingTest.pump(() -> false, 2_500);
        assertEquals(1, box.connections());
    }
}
