/*
 * Runs once a control connection opens. It marks the client connected, clears the reconnect
 * counter and sends a device.register request when connection info is present. It then restarts
 * two background loops on the client's scope. Each loop's old job is cancelled before the new one
 * launches, so a repeat call after a reconnect replaces the loops rather than running duplicates.
 */
package app.control;

import kotlin.jvm.functions.Function2;

import android.os.Build;

import java.util.Map;
import java.util.UUID;

import app.mlkit.internal.c1_2;

public final class McrBoxRegisterDevice extends q6.g_2 implements Function2<Object, Object, Object> {
    public final MCRBoxClient client;

    public McrBoxRegisterDevice(MCRBoxClient client, o6.e_2 continuation) {
        super(2, continuation);
        this.client = client;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        return new McrBoxRegisterDevice(this.client, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((McrBoxRegisterDevice) create((f7.b0_2) obj, (o6.e_2) obj2)).invokeSuspend(l6.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.client.connectionState.setValue(ConnectionState.CONNECTED);
        this.client.reconnectAttempts = 0;
        McrBoxConnectionInfo connectInfo = this.client.connectInfo;
        // Without connection info no registration is sent, but both loops still start.
        if (connectInfo != null) {
            String requestId = UUID.randomUUID().toString();
            l6.c_2[] pairs = new l6.c_2[6];
            pairs[0] = new l6.c_2("token", connectInfo.token);
            pairs[1] = new l6.c_2("name", this.client.clientName);
            pairs[2] = new l6.c_2("platform", "android");
            pairs[3] = new l6.c_2("platform_version", "Android " + Build.VERSION.RELEASE);
            pairs[4] = new l6.c_2("app_version", "1.14.0");
            // Capabilities travel as the map's toString text, not as a nested JSON object.
            pairs[5] = new l6.c_2("capabilities", this.client.deviceCapabilities.toMap().toString());
            Map map = m6.t_2.t(pairs);
            this.client.sendMessage(new RequestMessage(requestId, "device.register", map));
        }
        f7.k1_2 job = this.client.heartbeatJob;
        if (job != null) {
            job.d(null);
        }
        MCRBoxClient mCRBoxControlClient2 = this.client;
        // heartbeatJob runs SessionPinger, while the registerJob field below holds the
        // BatteryStatusPoller loop.
        mCRBoxControlClient2.heartbeatJob = c1_2.f(mCRBoxControlClient2.scope, null, 0, new SessionPinger(this.client, null), 3);
        f7.k1_2 job2 = this.client.registerJob;
        if (job2 != null) {
            job2.d(null);
        }
        MCRBoxClient mCRBoxControlClient3 = this.client;
        mCRBoxControlClient3.registerJob = c1_2.f(mCRBoxControlClient3.scope, null, 0, new BatteryStatusPoller(this.client, null), 3);
        return l6.j_2.a;
    }
}
