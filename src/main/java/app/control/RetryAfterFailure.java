/*
 * Task queued by ControlSocketListener when the Wellaria control socket fails; it hands the client
 * to WellariaControlClient.onSocketDropped, so a failure is recovered exactly like a close.
 */
package app.control;

import app.coroutines.b0_2;

import l6.j_2;

import o6.e_2;

import app.ml.ke;

import q6.g_2;

import kotlin.jvm.functions.Function2;

public final class RetryAfterFailure extends g_2 implements Function2<Object, Object, Object> {
    public final WellariaControlClient client;

    public RetryAfterFailure(WellariaControlClient controlServerClient, e_2 continuation) {
        super(2, continuation);
        this.client = controlServerClient;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        return new RetryAfterFailure(this.client, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A fresh copy is made for the continuation, and invokeSuspend runs at once, returning
        // unit without suspending.
        RetryAfterFailure retryAfterFailure = (RetryAfterFailure) create((b0_2) obj, (e_2) obj2);
        j_2 unit = j_2.a;
        retryAfterFailure.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        WellariaControlClient.onSocketDropped(this.client);
        return j_2.a;
    }
}
