package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import base.DisplayUtils;
import base.ToStringBuilder;

public abstract class b_2 extends c_2 {
    /**
     * Rejects a null callback up front, before the listener is registered and could run.
     */
    public static void a(ListenableFuture future, FutureCallback callback, Executor executor) {
        DisplayUtils.checkNotNull(callback);
        future.addListener(new a_2(future, callback), executor);
    }

    public static Object b(Future future) throws ExecutionException {
        DisplayUtils.checkArgument(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }

    private static final class a_2 implements Runnable {
        final FutureCallback n;
        final Future m;

        a_2(Future future, FutureCallback callback) {
            this.m = future;
            this.n = callback;
        }

        @Override
        public void run() {
            Future future = this.m;
            Object done;
            try {
                done = b_2.b(future);
            } catch (ExecutionException e) {
                this.n.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e2) {
                this.n.onFailure(e2);
                return;
            }
            // Kept outside the try, so an exception thrown by onSuccess is never reported through
            // onFailure.
            this.n.onSuccess(done);
        }

        @Override
        public String toString() {
            return ToStringBuilder.toStringHelper(this).addValue(this.n).toString();
        }
    }
}
