/*
 * A Kotlin suspend-lambda object that, when run, calls MCRBoxClient.scheduleReconnect for the
 * client it was built with and returns j_2.a. create makes a fresh copy bound to the same client,
 * and invoke runs that copy once.
 */
package app.control;

import app.coroutines.b0_2;

import l6.j_2;

import o6.e_2;

import q6.g_2;

import kotlin.jvm.functions.Function2;

public final class McrBoxRetryAfterFailure extends g_2 implements Function2<Object, Object, Object> {
    public final MCRBoxClient service;

    /**
     * Arity 2 matches the two arguments of Function2, and the continuation goes to g_2.
     */
    public McrBoxRetryAfterFailure(MCRBoxClient client, e_2 continuation) {
        super(2, continuation);
        this.service = client;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        // The first argument is not used; only the client and the new continuation are kept.
        return new McrBoxRetryAfterFailure(this.service, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The casts throw ClassCastException if the arguments are not a b0_2 and an e_2.
        McrBoxRetryAfterFailure coroutine = (McrBoxRetryAfterFailure) create((b0_2) obj, (e_2) obj2);
        j_2 unit = j_2.a;
        // The body never suspends, so the reconnect is scheduled before invoke returns j_2.a.
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Schedules a reconnect on the client, the same as McrBoxRetryAfterClose.
        MCRBoxClient.scheduleReconnect(this.service);
        return j_2.a;
    }
}
