/*
 * Runs submitted tasks in the background; each submitted task tells its outcome to the listener
 * set on it, on the looper given with that listener.
 */
package com.bd.android.shared.asyncs;

import android.os.Looper;

import java.util.concurrent.Callable;

public interface INotifyingExecutorService {
    <T> NotifyingFuture<T> submit(Callable<T> task);

    interface NotifyingFuture<T> {
        /**
         * The listener hears the outcome once, on the looper's thread, also when the task has
         * already ended.
         */
        void setListener(IFutureListener<T> listener, Looper looper);
    }
}
