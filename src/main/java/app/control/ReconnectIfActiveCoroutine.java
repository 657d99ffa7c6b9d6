package app.control;

import kotlin.jvm.functions.Function2;

import java.util.List;

import app.mlkit.internal.f1_2;

import app.ml.ke;

/**
 * Coroutine body launched from NetworkChangeCallback.onLost on the client's scope.
 */
public final class ReconnectIfActiveCoroutine extends q6.g_2 implements Function2<Object, Object, Object> {
    public final WellariaControlClient client;

    public ReconnectIfActiveCoroutine(WellariaControlClient wellariaControlClient, o6.e_2 continuation) {
        super(2, continuation);
        this.client = wellariaControlClient;
    }

    @Override
    public final o6.e_2 create(Object value, o6.e_2 continuation) {
        return new ReconnectIfActiveCoroutine(this.client, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ReconnectIfActiveCoroutine) create((f7.b0_2) scope, (o6.e_2) continuation)).invokeSuspend(l6.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ke.n(result);
        // Only CONNECTED or PENDING triggers disconnect(true); in any other state this run does
        // nothing.
        List states = f1_2.r(new ControlConnectionState[]{ControlConnectionState.CONNECTED, ControlConnectionState.PENDING});
        WellariaControlClient wellariaControlClient = this.client;
        if (states.contains(wellariaControlClient.connectionState.getValue())) {
            wellariaControlClient.disconnect(true);
        }
        return l6.j_2.a;
    }
}
