package app.control;

import android.content.Context;
import android.util.Log;

import app.ml.MessageCodec;
import app.mlkit.internal.ControlMessage;

import app.coroutines.r1_2;

import i7.j_2;
import i7.k_2;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import k7.d_2;
import k7.o_2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import app.mlkit.internal.c1_2;
import app.mlkit.internal.e1_2;

import app.ml.ke;

public final class MCRBoxClient {
    public final String clientName;
    public final Context context;
    public r1_2 heartbeatJob;
    public McrBoxConnectionInfo connectInfo;
    public final j_2 connectionState;
    public r1_2 reconnectJob;
    public r1_2 registerJob;
    /**
     * Exponent for the backoff delay; scheduleReconnect increments it on every scheduled retry,
     * and disconnect resets it to 0.
     */
    public int reconnectAttempts = 0;
    /**
     * A read timeout of 0 turns the timeout off, since a control socket may sit idle; the 30 s
     * ping interval instead lets OkHttp detect a dead peer and report it through onFailure.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS) // No timeout for WebSocket
                                                   .writeTimeout(10, TimeUnit.SECONDS).pingInterval(30, TimeUnit.SECONDS).build();
    public WebSocket socket;
    public boolean streamConfigured;
    public final DeviceCapabilities deviceCapabilities;
    public final d_2 scope;
    public kotlin.jvm.functions.Function0 onStartStreamRequested;
    public kotlin.jvm.functions.Function0 onStopStreamRequested;
    public kotlin.jvm.functions.Function3 onStreamConfigChange;

    public MCRBoxClient(Context context) {
        this.context = context;
        this.connectionState = k_2.a(ConnectionState.DISCONNECTED);
        this.clientName = "Example Stream Android";
        m7.d_2 defaultDispatcher = f7.l0_2.a;
        this.scope = e1_2.a(e1_2.w(o_2.a, e1_2.b()));
        this.deviceCapabilities = new DeviceCapabilities();
    }

    public static final void scheduleReconnect(MCRBoxClient client) {
        if (client.heartbeatJob != null) {
            client.heartbeatJob.d(null);
        }
        if (client.registerJob != null) {
            client.registerJob.d(null);
        }

        // DISCONNECTED means the session was ended on purpose, so a close or failure arriving
        // afterwards does not restart it.
        if (client.connectionState.getValue() == ConnectionState.DISCONNECTED) {
            return;
        }

        if (client.connectInfo == null) {
            client.connectionState.c(ConnectionState.DISCONNECTED);
            return;
        }

        client.connectionState.c(ConnectionState.RECONNECTING);

        // Exponential backoff
        long delay = (long) (Math.pow(2, client.reconnectAttempts++) * 1000);
        delay = Math.min(delay, 30000); // cap

        Log.i("MCRBoxControlClient", "Scheduling reconnect attempt " + client.reconnectAttempts + " in " + delay + "ms");

        // Cancelling the previous delay job keeps an older pending reconnect from running
        // alongside the new one.
        if (client.reconnectJob != null)
            client.reconnectJob.d(null);
        client.reconnectJob = c1_2.f(client.scope, null, 0, new McrBoxReconnectDelay(delay, client, null), 3);
    }

    public final void connect(McrBoxConnectionInfo mcrBoxConnectInfo) {
        // Only CONNECTED and CONNECTING are refused; from DISCONNECTED or RECONNECTING the new
        // info replaces the old one and a socket is opened at once.
        if (this.connectionState.getValue() == ConnectionState.CONNECTED || this.connectionState.getValue() == ConnectionState.CONNECTING) {
            Log.w("MCRBoxControlClient", "Already connected or connecting");
            return;
        }
        this.connectInfo = mcrBoxConnectInfo;
        openSocket();
    }

    public final void disconnect() {
        Log.i("MCRBoxControlClient", "Disconnecting from MCRBox");

        // Jobs are cancelled before the socket is closed. The DISCONNECTED state set at the end is
        // what makes scheduleReconnect ignore the close event this triggers, if that event reaches
        // it.
        if (this.reconnectJob != null)
            this.reconnectJob.d(null);
        if (this.heartbeatJob != null)
            this.heartbeatJob.d(null);
        if (this.registerJob != null)
            this.registerJob.d(null);

        if (this.socket != null) {
            // 1000 is the WebSocket normal-closure code; clearing the field makes later sends drop
            // silently.
            this.socket.close(1000, "Client disconnect");
            this.socket = null;
        }
        this.connectionState.c(ConnectionState.DISCONNECTED);
        this.reconnectAttempts = 0;
    }

    /** Forgets the pairing: the session ends and is not reopened. */
    public final void unpair() {
        disconnect();
        // Cleared after disconnect, so a later openSocket only logs an error and scheduleReconnect
        // falls straight to DISCONNECTED.
        this.connectInfo = null;
    }

    public final void openSocket() {
        McrBoxConnectionInfo info = this.connectInfo;
        if (info == null) {
            Log.e("MCRBoxControlClient", "No connection info available");
            return;
        }

        // Set before the socket exists, so connect refuses a second call while this handshake is
        // pending.
        this.connectionState.c(ConnectionState.CONNECTING);

        String host = info.host;
        int port = info.port;
        String controlUrl = "ws://" + host + ":" + port + "/control";
        Log.i("MCRBoxControlClient", "Connecting to MCRBox at " + controlUrl);

        Request request = new Request.Builder().url(controlUrl).addHeader("X-Auth-Token", info.token)
                .build();

        ControlSocketListener listener = new ControlSocketListener(0, this);
        // newWebSocket returns at once; the outcome arrives later through the listener's onOpen or
        // onFailure.
        this.socket = this.httpClient.newWebSocket(request, listener);
    }

    public final void sendEvent(String event, int level, String message) {
        sendMessage(MessageCodec.buildEvent(event, level, message));
    }

    public final void sendMessage(ControlMessage message) {
        String messageStr = message.toJson().toString();
        ke.e("toString(...)", messageStr);
        // With no socket held, the message is dropped without notice; nothing is queued for a
        // later connection.
        if (this.socket != null) {
            this.socket.send(messageStr);
        }
    }

    public final void sendResponse(String id, Map data) {
        ke.f("id", id);
        sendMessage(new ResponseMessage(id, data, null, 12));
    }

    public final void sendError(String id, int code, String message) {
        sendMessage(MessageCodec.errorResponse(id, code, message));
    }
}
