/*
 * Registers the device with the control server and then restarts its heartbeat, all as one
 * coroutine body run against a shared control client. It first sends a "device.register" request
 * with name, platform, version, device id and capabilities. Next it sends a "device.capabilities"
 * event with video encoder data straight over the client's socket. Last, it replaces the client's
 * heartbeatJob with a new one started in the client's scope around an IdleTimeoutPinger.
 */
package app.control;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.ml.MessageCodec;


import app.coroutines.b0_2;
import app.coroutines.k1_2;

import java.util.Map;
import java.util.UUID;

import o6.e_2;

import okhttp3.WebSocket;

import app.mlkit.internal.c1_2;
import app.mlkit.internal.g1_2;
import app.mlkit.internal.h1_2;

import app.ml.ke;

import q6.g_2;

import w.ErrorLogger;

import kotlin.jvm.functions.Function2;

public final class WellariaRegisterDevice extends g_2 implements Function2<Object, Object, Object> {
    public final WellariaControlClient client;

    public WellariaRegisterDevice(WellariaControlClient controlServerClient, e_2 continuation) {
        super(2, continuation);
        this.client = controlServerClient;
    }

    /**
     * Each call returns a new instance bound to the same client, so every invoke runs on its own
     * object.
     */
    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new WellariaRegisterDevice(this.client, continuation);
    }

    /**
     * The arguments must be a b0_2 and an e_2, or the casts throw ClassCastException; the unit
     * value is returned whatever invokeSuspend yields.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        WellariaRegisterDevice registerDevice2 = (WellariaRegisterDevice) create((b0_2) obj, (e_2) obj2);
        l6.j_2 unit = l6.j_2.a;
        registerDevice2.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        l6.c_2[] fields = new l6.c_2[6];
        WellariaControlClient controlServerClient = this.client;
        DeviceIdentity identity = DeviceIdentity.INSTANCE;
        String deviceName = DeviceIdentity.getDeviceName();
        fields[0] = new l6.c_2("name", deviceName);
        fields[1] = new l6.c_2("platform", "android");
        String platformVersion = "Android " + Build.VERSION.RELEASE;
        fields[2] = new l6.c_2("platform_version", platformVersion);
        fields[3] = new l6.c_2("app_version", "1.14.0");
        Context context = controlServerClient.context;
        String deviceId = identity.getDeviceId(context);
        l6.c_2 deviceIdField = new l6.c_2("device_id", deviceId);
        // Capabilities go out as the map's toString text, not as nested JSON.
        String capabilities = controlServerClient.deviceCapabilities.toMap().toString();
        l6.c_2 capabilitiesField = new l6.c_2("capabilities", capabilities);
        fields[4] = deviceIdField;
        fields[5] = capabilitiesField;
        Map params = m6.t_2.t(fields);
        // A fresh random UUID is used for each registration, so repeated runs never reuse a
        // request id.
        String requestId = UUID.randomUUID().toString();
        ke.e("toString(...)", requestId);
        controlServerClient.sendMessage(new RequestMessage(requestId, "device.register", params));
        Log.i("WellariaControlClient",
                "\ud83d\udce4 device.register sent (device=" + e7.l_2.q0(8, identity.getDeviceId(context)) + "\u2026)");
        // A failure while building or sending the capabilities event is only logged, so the
        // registration already sent stands and the heartbeat is still restarted.
        try {
            r7.c_2 video = VideoEncoderCaps.buildCapabilitiesPayload().n("video");
            if (video != null) {
                r7.a_2 encoders = video.m("encoders");
                // The count falls back to 0 when "encoders" is absent and is used only in the log
                // line.
                int encoderCount = encoders != null ? encoders.d.size() : 0;
                Map data = h1_2.l(new l6.c_2("video", video));
                long now = System.currentTimeMillis();
                MessageCodec codec = MessageType.Companion;
                WebSocket webSocket = controlServerClient.socket;
                // With no socket open the event is skipped, but the log below still reports it as
                // sent.
                if (webSocket != null) {
                    r7.c_2 json = new r7.c_2();
                    json.t("type", "event");
                    json.t("event", "device.capabilities");
                    json.t("data", g1_2.k(data));
                    // Timestamp is in milliseconds since the epoch.
                    json.t("timestamp", now);
                    String string = json.toString();
                    ke.e("toString(...)", string);
                    webSocket.send(string);
                }
                Log.i("WellariaControlClient", "\ud83d\udce4 device.capabilities event sent (" + encoderCount + " encoders)");
            }
        } catch (Throwable e) {
            ErrorLogger.log("Failed to build/send device.capabilities event: ", e.getMessage(), "WellariaControlClient");
        }
        // Any earlier heartbeat job is passed to d(null) before the field is overwritten, so its
        // reference is not simply dropped.
        k1_2 heartbeatJob = controlServerClient.heartbeatJob;
        if (heartbeatJob != null) {
            heartbeatJob.d(null);
        }
        IdleTimeoutPinger heartbeatLoop = new IdleTimeoutPinger(controlServerClient, null);
        // The new job is stored back on the client, where the next registration will find it as
        // the previous job.
        controlServerClient.heartbeatJob = c1_2.f(controlServerClient.scope, null, 0, heartbeatLoop, 3);
        return l6.j_2.a;
    }
}
