package app.control;

import kotlin.jvm.functions.Function2;

import app.ml.ke;

public final class DisconnectCoroutine extends q6.g_2 implements Function2<Object, Object, Object> {
    public final WellariaControlClient client;

    public DisconnectCoroutine(WellariaControlClient wellariaControlClient, o6.e_2 continuation) {
        super(2, continuation);
        this.client = wellariaControlClient;
    }

    @Override
    public final o6.e_2 create(Object value, o6.e_2 continuation) {
        // Builds a fresh instance for each launch, so no state carries over between runs.
        return new DisconnectCoroutine(this.client, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((DisconnectCoroutine) create((f7.b0_2) scope, (o6.e_2) continuation)).invokeSuspend(l6.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ke.n(result);
        WellariaControlClient wellariaControlClient = this.client;
        kotlinx.coroutines.Job job = wellariaControlClient.reconnectJob;
        if (job != null) {
            job.cancel(null);
        }
        // Cleared before reconcileConnection runs, so that call never sees the old job; a null job
        // just skips the d call.
        wellariaControlClient.reconnectJob = null;
        WellariaControlClient.reconcileConnection(wellariaControlClient);
        return l6.j_2.a;
    }
}
