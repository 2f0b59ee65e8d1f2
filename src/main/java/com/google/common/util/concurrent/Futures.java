/*
 * Delivers a future's outcome to a callback once it completes: addCallback attaches a listener
 * that runs on the given executor, and the listener reads the finished result through getDone,
 * then calls exactly one of onSuccess or onFailure.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public abstract class Futures extends GwtFuturesCatchingSpecialization {
    public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
        // Checked here so a null callback fails at registration rather than later inside the
        // executor.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Fails with IllegalArgumentException unless done, so the uninterruptible get below
        // returns without waiting.
        Preconditions.checkArgument(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackListener implements Runnable {
        final FutureCallback callback;
        final Future future;

        CallbackListener(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object value;
            try {
                value = Futures.getDone(this.future);
            } catch (ExecutionException e) {
                // Unwraps the cause so the callback sees the future's own failure rather than the
                // wrapper.
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e2) {
                this.callback.onFailure(e2);
                return;
            }
            // Called outside the try so an exception thrown by onSuccess is not passed back to
            // onFailure.
            this.callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
