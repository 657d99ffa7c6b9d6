/*
 * A one-argument function that, when invoked, either removes a posted Runnable from a
 * HandlerDispatcher's handler (kind 0) or calls d(argument) on the target (any other kind). It
 * then returns the constant j_2.a.
 */
package app.dispatch;

import l6.j_2;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class CancelHandlerAction extends Lambda<Object> implements Function1<Object, Object> {
    // 0: target is a HandlerDispatcher and argument the posted Runnable; otherwise target is an n7.d_2.
    public final int kind;
    public final Object target;
    public final Object argument;

    public CancelHandlerAction(Object target, int kind, Object argument) {
        // Passing 1 to the Lambda constructor declares an arity of one argument.
        super(1);
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object p1) {
        j_2 local = j_2.a;
        final Object any = this.target;
        final Object any1 = argument;
        final int kind = this.kind;
        // The argument must be a Throwable or null, or this cast throws ClassCastException. Its
        // value is not used after that.
        final Throwable throwable = (Throwable) p1;
        // Both arms of this switch lead to the same inner switch, so only kind decides which
        // action runs.
        switch (kind) {
            case 0: {
                switch (kind) {
                    case 0: {
                        final Runnable runnable = (Runnable) any1;
                        ((HandlerDispatcher) any).handler.removeCallbacks(runnable);  /*Remove the callback*/
                    } break;
                    default: {
                        ((n7.d_2) any).d(any1);
                    } break;
                }
            } break;
            default: {
                switch (kind) {
                    case 0: {
                        final Runnable runnable = (Runnable) any1;
                        ((HandlerDispatcher) any).handler.removeCallbacks(runnable);
                    } break;
                    default: {
                        ((n7.d_2) any).d(any1);
                    } break;
                }
            }
        }
        return local;
    }
}
