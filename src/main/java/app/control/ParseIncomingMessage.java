/*
 * Handles one text frame from the Wellaria control server on the client's scope. The frame is
 * parsed by MessageCodec and dispatched by message class. Requests go to handleRequest, and pings
 * get an immediate pong. Responses drive the connection state, through their error codes and
 * through the first successful reply, which marks the session active. Pong and event messages are
 * accepted and ignored. The task reads and writes the client's shared state directly: its socket,
 * state holders, jobs and settings.
 */
package app.control;

import android.util.Log;

import app.ml.MessageCodec;
import app.mlkit.internal.ControlMessage;

import e7.l_2;

import app.logging.SettingsRepository;

import app.coroutines.b0_2;
import app.coroutines.k1_2;

import i7.j_2;

import java.util.Set;

import o6.e_2;

import okhttp3.WebSocket;

import app.mlkit.internal.c1_2;

import app.ml.ke;

import q6.g_2;

import kotlin.jvm.functions.Function2;

public final class ParseIncomingMessage extends g_2 implements Function2<Object, Object, Object> {
    public final WellariaControlClient client;
    public final String text;

    public ParseIncomingMessage(WellariaControlClient controlServerClient, String str, e_2 continuation) {
        super(2, continuation);
        this.client = controlServerClient;
        this.text = str;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new ParseIncomingMessage(this.client, this.text, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ParseIncomingMessage parseIncomingMessage = (ParseIncomingMessage) create((b0_2) obj, (e_2) obj2);
        l6.j_2 unit = l6.j_2.a;
        parseIncomingMessage.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        WellariaControlClient controlServerClient = this.client;
        String text = this.text;
        ControlMessage message = MessageCodec.parse(text);
        // A null result means the text could not be parsed; the frame is logged and dropped with
        // no reply.
        if (message == null) {
            Log.w("WellariaControlClient", "Failed to parse: " + l_2.q0(120, text));
        }
        else if (message instanceof RequestMessage) {
            controlServerClient.handleRequest((RequestMessage) message);
        }
        else if (message instanceof PingMessage) {
            // The pong is written straight as JSON with the PONG wire name and the local time,
            // bypassing sendMessage; it is skipped when the socket is already gone.
            long now = System.currentTimeMillis();
            MessageType messageType = MessageType.PONG;
            WebSocket webSocket = controlServerClient.socket;
            if (webSocket != null) {
                r7.c_2 json = new r7.c_2();
                json.t("type", messageType.wireName);
                json.t("timestamp", now);
                String string = json.toString();
                ke.e("toString(...)", string);
                webSocket.send(string);
            }
        }
        else if (message instanceof PongMessage) {
            // nothing to do
        }
        else if (message instanceof ResponseMessage) {
            ResponseMessage responseMessage = (ResponseMessage) message;
            j_2 urlState = controlServerClient.urlState;
            j_2 connectionState = controlServerClient.connectionState;
            ControlError controlError = responseMessage.error;
            if (controlError != null) {
                int i = controlError.code;
                String errorMessage = controlError.message;
                Log.w("WellariaControlClient", "Server error " + i + ": " + errorMessage);
                // 202 keeps the socket open and only moves the state to PENDING.
                if (i == 202) {
                    connectionState.c(ControlConnectionState.PENDING);
                }
                else if (i == 401 || i == 403) {
                    urlState.c(errorMessage);
                    connectionState.c(ControlConnectionState.ERROR);
                    controlServerClient.disconnect(false);
                }
                else {
                    // Any other code only records the text; the connection state is left as it
                    // was.
                    urlState.c("Server error " + i + ": " + errorMessage);
                }
            }
            else if (connectionState.getValue() != ControlConnectionState.CONNECTED) {
                connectionState.c(ControlConnectionState.CONNECTED);
                controlServerClient.reconnectAttempts = 0;
                urlState.c(null);
                k1_2 credentialsJob = controlServerClient.credentialsJob;
                if (credentialsJob != null) {
                    credentialsJob.d(null);
                }
                // The earlier job in credentialsJob is cancelled first, so a reconnect does not
                // leave an old BatteryLevelReporter running beside the new one.
                controlServerClient.credentialsJob = c1_2.f(controlServerClient.scope, null, 0, new BatteryLevelReporter(controlServerClient, null), 3);
                SettingsRepository settingsRepository = controlServerClient.settings;
                String serverKey = settingsRepository.getCurrentServer();
                // Onboarding runs once per server key: a key missing from the stored set is
                // published through keyState, and OnboardingMarkerSaver is started. A null set
                // from getStringSet is treated as empty.
                if (serverKey != null) {
                    Set emptySet = m6.s_2.d;
                    Set<String> shownServers = settingsRepository.prefs.getStringSet("wellaria_control_onboarding_shown_servers", emptySet);
                    if (!(shownServers != null ? shownServers : emptySet).contains(serverKey) && (serverKey = settingsRepository.getCurrentServer()) != null) {
                        controlServerClient.keyState.c(serverKey);
                        k1_2 pendingJob = controlServerClient.pendingJob;
                        if (pendingJob != null) {
                            pendingJob.d(null);
                        }
                        controlServerClient.pendingJob = c1_2.f(controlServerClient.scope, null, 0, new OnboardingMarkerSaver(controlServerClient, serverKey, null), 3);
                    }
                }
                Log.i("WellariaControlClient", "\u2705 Active session for device " + l_2.q0(8, DeviceIdentity.INSTANCE.getDeviceId(controlServerClient.context)) + "\u2026");
            }
        }
        else if (message instanceof EventMessage) {
            // events need no handling here
        }
        return l6.j_2.a;
    }
}
