package com.evdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.control.ConnectionState2;
import app.control.WellariaControlClient;
import app.logging.SettingsRepository;
import com.evdavio.streaming.CameraManager;
import com.evdavio.streaming.TransportMode;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.ControlServer;

/** Remote control by the bonding server (issue 14), against the control server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    private ControlServer server;

    @After
    public void stopServer() throws Exception {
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
        server = new ControlServer(0, registerReply);
        EvdaVioApp app = EvdaVioApp.instance;
        app.getSettings().setTransportMode(TransportMode.WELLARIA);
        app.getSettings().prefs.edit()
                .putString("wellaria_server_host", "127.0.0.1")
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
            callback.onLost(null);
        }
    }

    private JSONObject result(String id) throws Exception {
        String[] holder = new String[1];
        waitFor("response " + id, () -> {
            try {
                holder[0] = server.awaitResponse(id, 20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return holder[0] != null;
        });
        return new JSONObject(holder[0]);
    }

    @Test
    public void sessionRegistersAnswersPingsAndReconnectsAfterADrop() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ConnectionState2.CONNECTED);

        JSONObject register = new JSONObject(server.await("\"method\":\"device.register\"", 1000));
        JSONObject params = register.getJSONObject("params");
        assertEquals("android", params.getString("platform"));
        assertEquals("1.14.0", params.getString("app_version"));
        String deviceId = params.getString("device_id");
        String path = server.paths().get(0);
        assertTrue(path, path.startsWith("/api/evdavio/ws?api_key=ob_test_key&device_id=" + deviceId));
        assertNotNull(server.await("\"event\":\"device.capabilities\"", 1000));

        server.ping();
        waitFor("pong", () -> {
            try {
                return server.await("\"type\":\"pong\"", 20) != null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        server.drop();
        waitFor("reconnect scheduled", () -> client.connectionState.getValue() == ConnectionState2.RECONNECTING);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("second connection", () -> server.connections() == 2
                && client.connectionState.getValue() == ConnectionState2.CONNECTED);
    }

    private static int errorCode(JSONObject response) throws Exception {
        return response.getJSONObject("error").getInt("code");
    }

    @Test
    public void serverRequestsChangeEncoderBondingAndCamera() throws Exception {
        WellariaControlClient client = connect("ok");
        waitFor("connected", () -> client.connectionState.getValue() == ConnectionState2.CONNECTED);
        SettingsRepository settings = EvdaVioApp.instance.getSettings();

        // No streaming screen open: no camera bound, the virtual PTZ requests are refused.
        assertEquals(1007, errorCode(result(server.request("camera.set_virtual_ptz", "{\"pan\":0.2,\"tilt\":0.8}"))));

        JSONObject applied = result(server.request("encoder.set", "{\"bitrate_kbps\":4500,\"width\":1280,\"height\":720,\"fps\":25}"))
                .getJSONObject("result").getJSONObject("applied");
        assertEquals(4500, applied.getInt("bitrate"));
        assertEquals(4500, settings.getVideoBitrate());
        assertEquals("1280x720", settings.getResolution());
        assertEquals(25, settings.getFrameRate());
        assertEquals(1003, errorCode(result(server.request("encoder.set_bitrate", "{\"bitrate\":60000}"))));
        assertEquals(4500, settings.getVideoBitrate());

        assertEquals("stability", result(server.request("bonding.set_mode", "{\"mode\":\"Stability\"}"))
                .getJSONObject("result").getString("mode"));
        assertNotNull(server.await("\"event\":\"bonding.mode_changed\"", 1000));
        assertEquals("stability", result(server.request("bonding.get_mode", null)).getJSONObject("result").getString("mode"));
        assertEquals(1003, errorCode(result(server.request("bonding.set_mode", "{\"mode\":\"fast\"}"))));

        // The streaming screen's camera, as it hands it to the control client.
        CameraManager camera = new CameraManager(EvdaVioApp.instance);
        client.setCameraManager(camera);
        assertTrue(result(server.request("camera.enable_virtual_ptz", "{\"enabled\":true}")).getJSONObject("result").getBoolean("enabled"));
        result(server.request("camera.set_virtual_ptz", "{\"pan\":0.2,\"tilt\":1.4}"));
        assertTrue(camera.isVirtualPTZEnabled());
        assertEquals(0.2, camera.getVirtualPan(), 1e-9);
        assertEquals(1.0, camera.getVirtualTilt(), 1e-9);
        JSONObject status = result(server.request("camera.get_virtual_ptz_status", null)).getJSONObject("result");
        assertEquals(0.2, status.getDouble("pan"), 1e-9);
        result(server.request("camera.switch", "{\"position\":\"front\"}"));
        assertTrue(camera.isUsingFrontCamera());
        assertEquals(1003, errorCode(result(server.request("camera.set_focus_point", "{\"x\":1.5,\"y\":0.5}"))));
        assertEquals(1002, errorCode(result(server.request("camera.fly", null))));
    }
}
