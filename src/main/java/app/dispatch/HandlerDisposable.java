/*
 * a() removes every pending post of block from the dispatcher's handler, so the block will not run
 * later; a block that has already run is unaffected.
 */
package app.dispatch;

import app.coroutines.m0_2;

public final class HandlerDisposable implements m0_2 {
    public final HandlerDispatcher dispatcher;
    public final Runnable block;

    public HandlerDisposable(HandlerDispatcher dispatcher, Runnable block) {
        this.dispatcher = dispatcher;
        this.block = block;
    }

    @Override
    public final void a() {
        dispatcher.handler.removeCallbacks(block);
    }
}
