package app.control;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import app.mlkit.internal.c1_2;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final WellariaControlClient client;

    public NetworkChangeCallback(WellariaControlClient wellariaControlClient) {
        this.client = wellariaControlClient;
    }

    @Override
    public final void onAvailable(Network network) {
        Log.i("WellariaControlClient", "🌐 default network available → kicking control client");
        // Runs startSession directly on the callback's thread.
        this.client.startSession();
    }

    @Override
    public final void onLost(Network network) {
        Log.i("WellariaControlClient", "🌐 default network lost → tearing down WS");
        WellariaControlClient client = this.client;
        // Teardown is launched on client.scope instead of running inline, and only acts if the
        // client is connected or pending.
        c1_2.f(client.scope, null, 0, new ReconnectIfActiveCoroutine(client, null), 3);
    }
}
