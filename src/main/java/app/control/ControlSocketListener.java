/*
 * Routes OkHttp WebSocket callbacks for two kinds of control client to the right owner, chosen by
 * the kind code: kind 0 is treated as an MCRBoxClient, any other value as a WellariaControlClient.
 * Each callback logs under that client's tag. Every callback except onClosing also hands its
 * follow-up work to a task object built around the owner, passed with the owner's scope to c1_2.f,
 * so the socket thread only dispatches. Opening leads to device registration, text frames lead to
 * message handling, and both close and failure lead to a retry task. For the Wellaria client, the
 * open event and every text frame also stamp lastActivityMillis.
 */
package app.control;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.mlkit.internal.c1_2;

import q.LogWriter;

import app.ml.ke;

import w.ErrorLogger;

public final class ControlSocketListener extends WebSocketListener {
    // 0: owner is an MCRBoxClient, otherwise a ControlServerClient
    public final int kind;
    /**
     * Cast in every callback according to kind, so a kind that does not match the owner's real
     * class fails with ClassCastException on the first callback, not at construction.
     */
    public final Object owner;

    public ControlSocketListener(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override // okhttp3.WebSocketListener
    public final void onClosed(WebSocket webSocket, int i, String str) {
        // onClosed fires only after the close handshake has finished, and each client then gets
        // its own retry task.
        int i2 = this.kind;
        Object obj = this.owner;
        switch (i2) {
            case 0:
                ke.f("webSocket", webSocket);
                ke.f("reason", str);
                Log.i("MCRBoxControlClient", "WebSocket closed: " + i + " - " + str);
                MCRBoxClient mcrBoxClient = (MCRBoxClient) obj;
                c1_2.f(mcrBoxClient.scope, null, 0, new McrBoxRetryAfterClose(mcrBoxClient, null), 3);
                return;
            default:
                ke.f("webSocket", webSocket);
                ke.f("reason", str);
                Log.i("WellariaControlClient", "WebSocket closed: " + i + " " + str);
                WellariaControlClient serverClient = (WellariaControlClient) obj;
                // RetryAfterClose ends in WellariaControlClient.onSocketDropped, which is the same
                // call RetryAfterFailure makes, so close and failure recover alike.
                c1_2.f(serverClient.scope, null, 0, new RetryAfterClose(serverClient, null), 3);
                return;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onClosing(WebSocket webSocket, int i, String str) {
        // Only logs, because the peer has just started closing; follow-up work waits for onClosed
        // or onFailure.
        switch (this.kind) {
            case 0:
                ke.f("webSocket", webSocket);
                ke.f("reason", str);
                Log.i("MCRBoxControlClient", "WebSocket closing: " + i + " - " + str);
                return;
            default:
                ke.f("webSocket", webSocket);
                ke.f("reason", str);
                Log.i("WellariaControlClient", "WebSocket closing: " + i + " " + str);
                return;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onFailure(WebSocket webSocket, Throwable th, Response response) {
        // onFailure covers failed handshakes and broken connections, and OkHttp delivers no
        // further callbacks after it, so the retry task must be queued here too. th.getMessage()
        // can be null and is passed on as is.
        int i = this.kind;
        Object obj = this.owner;
        switch (i) {
            case 0:
                ke.f("webSocket", webSocket);
                ke.f("t", th);
                LogWriter.log("WebSocket failure: ", th.getMessage(), "MCRBoxControlClient");
                MCRBoxClient mcrBoxClient = (MCRBoxClient) obj;
                c1_2.f(mcrBoxClient.scope, null, 0, new McrBoxRetryAfterFailure(mcrBoxClient, null), 3);
                return;
            default:
                ke.f("webSocket", webSocket);
                ke.f("t", th);
                ErrorLogger.log("WebSocket failure: ", th.getMessage(), "WellariaControlClient");
                WellariaControlClient serverClient = (WellariaControlClient) obj;
                c1_2.f(serverClient.scope, null, 0, new RetryAfterFailure(serverClient, null), 3);
                return;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onMessage(WebSocket webSocket, String str) {
        switch (this.kind) {
            case 0:
                ke.f("webSocket", webSocket);
                ke.f("text", str);
                MCRBoxClient mcrBoxClient = (MCRBoxClient) this.owner;
                // MCRBox frames are passed raw to HandleMessage; unlike the other branch, no
                // activity time is recorded.
                c1_2.f(mcrBoxClient.scope, null, 0, new HandleMessage(mcrBoxClient, str, null), 3);
                return;
            default:
                ke.f("webSocket", webSocket);
                ke.f("text", str);
                ((WellariaControlClient) this.owner).lastActivityMillis = System.currentTimeMillis();
                WellariaControlClient serverClient = (WellariaControlClient) this.owner;
                c1_2.f(serverClient.scope, null, 0, new ParseIncomingMessage(serverClient, str, null), 3);
                return;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onOpen(WebSocket webSocket, Response response) {
        switch (this.kind) {
            case 0:
                ke.f("webSocket", webSocket);
                ke.f("response", response);
                Log.i("MCRBoxControlClient", "WebSocket connected to MCRBox");
                MCRBoxClient mcrBoxClient = (MCRBoxClient) this.owner;
                // Registration is started from the open callback, after the server has accepted
                // the handshake.
                c1_2.f(mcrBoxClient.scope, null, 0, new McrBoxRegisterDevice(mcrBoxClient, null), 3);
                return;
            default:
                ke.f("webSocket", webSocket);
                ke.f("response", response);
                Log.i("WellariaControlClient", "\ud83d\udfe2 WebSocket opened");
                ((WellariaControlClient) this.owner).lastActivityMillis = System.currentTimeMillis();
                WellariaControlClient serverClient = (WellariaControlClient) this.owner;
                c1_2.f(serverClient.scope, null, 0, new WellariaRegisterDevice(serverClient, null), 3);
                return;
        }
    }
}
