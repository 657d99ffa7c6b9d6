package b0;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** A ListenableFuture under the short name the decompiled files use: {@code a} is addListener. */
public final class d_2 {
    private final ListenableFuture<?> future;

    public d_2(ListenableFuture<?> future) {
        this.future = future;
    }

    public final void a(Executor executor, Runnable listener) {
        future.addListener(listener, executor);
    }

    public final Object get() throws ExecutionException, InterruptedException {
        return future.get();
    }
}
