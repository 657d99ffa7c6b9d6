/*
 * Runnable that, once a future has finished, reads its Float progress result and passes it, or any
 * failure, to a ProgressCallback. Failures go to onFailure and end the run. A result of at least
 * 1.0 is stored in the callback's ProgressTracker under its lock and then reported through
 * complete. On any successful result, the tracker's busy flag is then cleared.
 */
package app.ml;

import helpers.CollectionHelpers;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import support.ProgressCallback;
import util.ToStringFormatter;

public final class FutureProgressListener implements Runnable {

    public final Future future;

    public final ProgressCallback callback;

    public FutureProgressListener(OutputProtocol outputProtocol, ProgressCallback progressCallback) {
        this.future = outputProtocol;
        this.callback = progressCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The future must be an AbstractResultFuture; any other type fails this cast before a
        // callback runs.
        AbstractResultFuture resultFuture = (AbstractResultFuture) ((ListenableResult) this.future);
        Throwable failure = null;
        Object state;
        // a failed future of the trusted kind exposes its failure without calling get()
        if ((resultFuture instanceof CancelHandler) && ((state = resultFuture.value) instanceof FailureValue)) {
            failure = ((FailureValue) state).exception;
        }
        if (failure != null) {
            this.callback.onFailure(failure);
            return;
        }
        Object result;
        try {
            Future done = this.future;
            // This must run only after the future completes. A pending future raises
            // IllegalStateException, which the RuntimeException clause below reports to onFailure.
            if (!done.isDone()) {
                throw new IllegalStateException(CollectionHelpers.formatMessage("Future was expected to be done: %s", done));
            }
            boolean interrupted = false;
            // get is retried after each interrupt so a finished result is not lost. The interrupt
            // status is restored once, after success or before rethrowing.
            while (true) {
                try {
                    result = done.get();
                    break;
                } catch (InterruptedException unused) {
                    interrupted = true;
                } catch (Throwable error) {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    throw error;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } catch (ExecutionException e) {
            // The future's own failure is unwrapped so onFailure receives the original cause.
            this.callback.onFailure(e.getCause());
            return;
        } catch (RuntimeException | Error e2) {
            this.callback.onFailure(e2);
            return;
        }
        ProgressCallback progressCallback = this.callback;
        // A result of 0.5 only clears the busy flag, while 1.0 or more is also stored and passed
        // to complete.
        Float progress = (Float) result;
        // full progress is stored and reported as complete; the busy flag is cleared either way
        if (progress >= 1.0F) {
            ProgressTracker tracker = (ProgressTracker) progressCallback.tracker;
            float floatValue = progress;
            // Storing the progress and calling update(false) happen together under tracker.lock,
            // and complete is called after the lock is released.
            synchronized (tracker.lock) {
                tracker.progress = floatValue;
                tracker.update(false);
            }
            ((ProgressTracker) progressCallback.tracker).complete((ProgressTarget) progressCallback.target, progressCallback.payload, progress, (CompletionListener) progressCallback.listener);
        }
        ((ProgressTracker) progressCallback.tracker).busy.set(false);
    }

    @Override // java.lang.Object
    public final String toString() {
        // The text is built from the class's simple name plus one holder node carrying the
        // callback, linked at the formatter's tail.
        ToStringFormatter formatter = new ToStringFormatter(FutureProgressListener.class.getSimpleName(), 0);
        HolderNode holder = new HolderNode();
        ((HolderNode) formatter.tail).next = holder;
        formatter.tail = holder;
        holder.value = this.callback;
        return formatter.toString();
    }
}
