/*
 * Coroutine block that fetches the bond manager's stats. Unlike the Unit-returning blocks around
 * it, invoke returns whatever invokeSuspend yields, which is manager.getStats(), so the caller
 * receives the stats object directly. The scope argument is cast and then ignored.
 */
package app.ui.handlers;

import kotlin.jvm.functions.Function2;

import com.evdavio.wellaria.WellaRiaManager;

import app.ml.ke;

/* Reads the current stats from the bond manager. */
public final class StatsFetchLambda extends q6.g_2 implements Function2<Object, Object, Object> {
    public final WellaRiaManager manager;

    public StatsFetchLambda(WellaRiaManager wellaRiaManager, o6.e_2 continuation) {
        super(2, continuation);
        this.manager = wellaRiaManager;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        return new StatsFetchLambda(this.manager, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((StatsFetchLambda) create((f7.b0_2) obj, (o6.e_2) obj2)).invokeSuspend(l6.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        return this.manager.getStats();
    }
}
