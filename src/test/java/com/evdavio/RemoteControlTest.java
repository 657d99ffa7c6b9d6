package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.widget.TextView;

import androidx.camera.lifecycle.LifecycleCamera;
import app.control.ControlConnectionState;
import app.control.WellariaControlClient;
import app.logging.SettingsRepository;
import com.evdavio.streaming.CameraManager;
import com.evdavio.streaming.StreamState;
import com.evdavio.streaming.StreamingService;
import com.evdavio.streaming.TransportMode;
import com.evdavio.ui.MainActivity;
import com.evdavio.ui.SettingsActivity;
import com.evdavio.ui.StreamingActivity;
import com.evdavio.wellaria.WellaRiaManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.BondServer;
import standin.ControlServer;

/** Remote control by the bonding server, against the control server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ControlServer server;
    private BondServer bond;
    private StreamingService service;
    private ActivityController<StreamingActivity> screen;

    @After
    public void stopServer() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.stopStreaming();
        if (bond != null) {
            WellaRiaManager.Companion.getInstance().disconnect();
            bond.close();
        }
        System.clearProperty(LifecycleCamera.IMAGE_PROPERTY);
        if (server != null) server.close();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static WellariaControlClient client() {
        return EvdaVioApp.instance.getControlClient();
    }

    /** Server and key set, remote control on; the default network comes up, as the client listens for it. */
    private WellariaControlClient connect(String registerReply) throws Exception {
        return connect(registerReply, "127.0.0.1");
    }

    private WellariaControlClient connect(String registerReply, String host) throws Exception {
        server = new ControlServer(0, registerReply);
        EvdaVioApp app = EvdaVioApp.instance;
        app.getSettings().setTransportMode(TransportMode.WELLARIA);
        app.getSettings().prefs.edit()
                .putString("wellaria_server_host", host)
                .putInt("wellaria_api_port", server.port())
                .putString("wellaria_api_key", "ob_test_key")
                .putBoolean("wellaria_remote_control_enabled", true)
                .apply();
        networkAvailable();
        return client();
    }

    private static void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) EvdaVioApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
    }

    private static void networkLost() {
        ConnectivityManager cm = (ConnectivityManager) EvdaVioApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
    }

    /** The next message from the device containing [fragment], while the app's main thread runs. */
    private JSONObject received(String fragment) throws Exception {
        String[] holder = new String[1];
        waitFor(fragment, () -> {
            try {
                holder[0] = server.await(fragment, 20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return holder[0] != null;
        });
        return new JSONObject(holder[0]);
    }

    private JSONObject result(String id) throws Exception {
        return received("\"id\":\"" + id + "\"");
    }

    /**
     * The server's stream.start, with the main menu open: the streaming screen opens and goes live
     * over the bonded uplink (bond server stand-in on a Wi-Fi network).
     */
    private StreamingActivity streamingScreen() throws Exception {
        bond = new BondServer(0, tmp.newFolder("bond"), "ob_test_key");
        EvdaVioApp.instance.getSettings().prefs.edit().putString("wellaria_server_mode", "manual")
                .putInt("wellaria_server_port", bond.port()).apply();
        ConnectivityManager cm = EvdaVioApp.instance.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        File image = tmp.newFile("camera.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        System.setProperty(LifecycleCamera.IMAGE_PROPERTY, image.getPath());
        shadowOf(EvdaVioApp.instance).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        service = BoundServices.setUp(StreamingService.class);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        result(server.request("stream.start", null));
        screen = Robolectric.buildActivity(StreamingActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        waitFor("live", () -> service.getStreamState().getValue() == StreamState.STREAMING);
        return screen.get();
    }

    @Test
    public void sessionRegistersAnswersPingsAndReconnectsAfterADrop() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);

        JSONObject register = new JSONObject(server.await("\"method\":\"device.register\"", 1000));
        JSONObject params = register.getJSONObject("params");
        assertEquals("android", params.getString("platform"));
        assertEquals("1.14.0", params.getString("app_version"));
        String deviceId = params.getString("device_id");
        String path = server.paths().get(0);
        assertTrue(path, path.startsWith("/api/evdavio/ws?api_key=ob_test_key&device_id=" + deviceId));
        assertNotNull(server.await("\"event\":\"device.capabilities\"", 1000));

        server.ping();
        received("\"type\":\"pong\"");
        // The app's own pings, every 5 s while registered.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            received("\"type\":\"ping\"");
        }

        server.drop();
        waitFor("reconnect scheduled", () -> client.connectionState.getValue() == ControlConnectionState.RECONNECTING);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("second connection", () -> server.connections() == 2
                && client.connectionState.getValue() == ControlConnectionState.CONNECTED);

        // Network change: the session is torn down on loss and comes back when a network is available.
        networkLost();
        waitFor("teardown", () -> client.connectionState.getValue() == ControlConnectionState.RECONNECTING);
        networkAvailable();
        waitFor("third connection", () -> server.connections() == 3
                && client.connectionState.getValue() == ControlConnectionState.CONNECTED);
    }

    @Test
    public void approvalWaitAndRefusalAreHandled() throws Exception {
        WellariaControlClient client = connect("pending");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView status = settings.binding.textWellariaRemoteControlStatus;
        waitFor("waiting for approval", () -> client.connectionState.getValue() == ControlConnectionState.PENDING);
        assertEquals("Waiting for approval", status.getText().toString());
        server.approve();
        waitFor("approved", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        assertEquals("Connected", status.getText().toString());

        server.registerReply = "refuse";
        server.drop();
        waitFor("reconnect scheduled", () -> client.connectionState.getValue() == ControlConnectionState.RECONNECTING);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("refused", () -> client.connectionState.getValue() == ControlConnectionState.ERROR);
        assertEquals("Invalid API key", client.urlState.getValue());
        assertEquals("Connection error", status.getText().toString());

        // A refused key is not retried, not even when the network comes back ...
        networkAvailable();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(2, server.connections());
        assertEquals(ControlConnectionState.ERROR, client.connectionState.getValue());

        // ... but a new key is.
        server.registerReply = "ok";
        EvdaVioApp.instance.getSettings().setWellariaApiKey("ob_new_key");
        networkAvailable();
        waitFor("reconnect scheduled", () -> client.connectionState.getValue() == ControlConnectionState.RECONNECTING);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor("connected with the new key", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        assertTrue(server.paths().get(2).contains("api_key=ob_new_key"));
    }

    private static void battery(int level, int status) {
        EvdaVioApp.instance.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void batteryLevelIsReportedWhenItChanges() throws Exception {
        battery(40, BatteryManager.BATTERY_STATUS_CHARGING);
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JSONObject data = received("\"event\":\"battery.level_changed\"").getJSONObject("data");
        assertEquals(40, data.getInt("level"));
        assertTrue(data.getBoolean("charging"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        battery(39, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The next report is the change, not a repeat of the unchanged level.
        data = received("\"event\":\"battery.level_changed\"").getJSONObject("data");
        assertEquals(39, data.getInt("level"));
        assertFalse(data.getBoolean("charging"));
    }

    @Test
    public void onboardingMarkerIsSavedForANewServer() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        String endpoint = "127.0.0.1:" + server.port();
        assertEquals(endpoint, client.keyState.getValue());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(client.keyState.getValue());
        assertTrue(EvdaVioApp.instance.getSettings().prefs
                .getStringSet("wellaria_control_onboarding_shown_servers", null).contains(endpoint));

        // The next session with the same server shows no onboarding.
        server.drop();
        waitFor("reconnect scheduled", () -> client.connectionState.getValue() == ControlConnectionState.RECONNECTING);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("reconnected", () -> server.connections() == 2
                && client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        assertNull(client.keyState.getValue());
    }

    @Test
    public void turningRemoteControlOffInSettingsEndsTheSession() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.binding.switchWellariaRemoteControl.isChecked());

        settings.binding.switchWellariaRemoteControl.performClick();
        waitFor("idle", () -> client.connectionState.getValue() == ControlConnectionState.IDLE);
        assertFalse(EvdaVioApp.instance.getSettings().prefs.getBoolean("wellaria_remote_control_enabled", true));
        waitFor("closed", () -> client.socket == null);
        networkAvailable();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, server.connections());
    }

    @Test
    public void aServerHostTypedWithItsSchemeNeitherCrashesNorConnects() throws Exception {
        WellariaControlClient client = connect("ok", "https://127.0.0.1");
        assertNull(client.buildWebSocketUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(ControlConnectionState.IDLE, client.connectionState.getValue());
        assertEquals(0, server.connections());
    }

    @Test
    public void forgettingTheDeviceUnenrollsAndEndsTheSession() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Settings → Forget this device → the dialog's Forget button.
        settings.binding.btnWellariaForgetDevice.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{}", received("\"method\":\"device.unenroll\"").getJSONObject("params").toString());
        waitFor("closed", () -> server.disconnections() == 1);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(ControlConnectionState.IDLE, client.connectionState.getValue());
        assertEquals("Not connected", settings.binding.textWellariaRemoteControlStatus.getText().toString());
        assertNull(client.socket);
        assertEquals(1, server.connections());
    }

    private static int errorCode(JSONObject response) throws Exception {
        return response.getJSONObject("error").getInt("code");
    }

    @Test
    public void serverRequestsChangeEncoderBondingAndCamera() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        SettingsRepository settings = EvdaVioApp.instance.getSettings();

        // No streaming screen open: no camera bound, the virtual PTZ requests are refused.
        assertEquals(1007, errorCode(result(server.request("camera.set_virtual_ptz", "{\"pan\":0.2,\"tilt\":0.8}"))));

        JSONObject applied = result(server.request("encoder.set", "{\"bitrate_kbps\":4500,\"width\":1280,\"height\":720,\"fps\":25}"))
                .getJSONObject("result").getJSONObject("applied");
        assertEquals(4500, applied.getInt("bitrate"));
        assertEquals(4500, settings.getVideoBitrate());
        assertEquals("1280x720", settings.getResolution());
        assertEquals(25, settings.getFrameRate());
        JSONObject encoder = result(server.request("encoder.get_settings", null)).getJSONObject("result");
        assertEquals("1280x720", encoder.getString("resolution"));
        assertEquals(4500, encoder.getInt("bitrate"));
        assertEquals(1003, errorCode(result(server.request("encoder.set_bitrate", "{\"bitrate\":60000}"))));
        assertEquals(4500, settings.getVideoBitrate());

        assertEquals("stability", result(server.request("bonding.set_mode", "{\"mode\":\"Stability\"}"))
                .getJSONObject("result").getString("mode"));
        assertNotNull(server.await("\"event\":\"bonding.mode_changed\"", 1000));
        assertEquals("stability", result(server.request("bonding.get_mode", null)).getJSONObject("result").getString("mode"));
        assertEquals(1003, errorCode(result(server.request("bonding.set_mode", "{\"mode\":\"fast\"}"))));

        assertEquals(1003, errorCode(result(server.request("camera.set_focus_point", "{\"x\":1.5,\"y\":0.5}"))));
        assertEquals(1002, errorCode(result(server.request("camera.fly", null))));
    }

    @Test
    public void liveStreamIsReportedAtTheResolutionTheServerSet() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        result(server.request("encoder.set", "{\"width\":1280,\"height\":720}"));
        streamingScreen();
        assertEquals(1280, service.getCurrentConfig().getVideoWidth());
        assertEquals(720, service.getCurrentConfig().getVideoHeight());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JSONObject first = result(server.request("stream.status", null)).getJSONObject("result");
        assertEquals("streaming", first.getString("state"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JSONObject next = result(server.request("stream.status", null)).getJSONObject("result");
        assertTrue(next.getLong("bytes_sent") > first.getLong("bytes_sent"));

        // A bonding-mode change while live asks for a restart, on the screen too.
        assertTrue(result(server.request("bonding.set_mode", "{\"mode\":\"stability\"}"))
                .getJSONObject("result").getBoolean("requires_restart"));
        ShadowLooper.idleMainLooper();
        assertEquals("Bonding mode set to Stability. Restart the stream to apply.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraRequestsActOnTheScreensCameraUntilItCloses() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ControlConnectionState.CONNECTED);
        StreamingActivity activity = streamingScreen();
        CameraManager camera = activity.cameraManager;
        result(server.request("camera.torch", "{\"on\":true}"));
        result(server.request("camera.set_zoom", "{\"level\":2}"));
        result(server.request("camera.set_exposure", "{\"value\":1}"));
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isTorchOn());
        assertEquals(2f, camera.getZoom(), 1e-6f);
        assertEquals(1f, camera.getExposureCompensation(), 1e-6f);

        result(server.request("camera.enable_virtual_ptz", "{\"enabled\":true}"));
        result(server.request("camera.set_virtual_ptz", "{\"pan\":0.2,\"tilt\":1.4}"));
        ShadowLooper.idleMainLooper();
        assertEquals("Pan 20%  Tilt 100%", activity.binding.footerLabelText.getText().toString());

        // The lens switch rebinds the camera: the front lens has no torch.
        assertTrue(result(server.request("camera.switch", "{\"position\":\"front\"}")).getJSONObject("result").getBoolean("live_rebind"));
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isUsingFrontCamera());
        assertFalse(camera.hasTorch());

        // The screen goes, and takes its camera with it.
        screen.pause().stop().destroy();
        screen = null;
        assertEquals(1007, errorCode(result(server.request("camera.set_virtual_ptz", "{\"pan\":0.2,\"tilt\":0.8}"))));
    }
}
