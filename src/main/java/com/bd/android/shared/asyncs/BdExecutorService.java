/*
 * Runs submitted tasks one after another on a background thread of its own (ended when idle). A
 * task that throws reaches its listener with status 1 and a null result.
 */
package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BdExecutorService implements INotifyingExecutorService {
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @Override
    public <T> NotifyingFuture<T> submit(Callable<T> task) {
        Task<T> future = new Task<>(task);
        executor.execute(future);
        return future;
    }

    private static class Task<T> extends FutureTask<T> implements NotifyingFuture<T> {
        private IFutureListener<T> listener;
        private Handler handler;

        Task(Callable<T> callable) {
            super(callable);
        }

        @Override
        public synchronized void setListener(IFutureListener<T> listener, Looper looper) {
            this.listener = listener;
            handler = new Handler(looper);
            if (isDone()) {
                notifyListener();
            }
        }

        @Override
        protected synchronized void done() {
            if (listener != null) {
                notifyListener();
            }
        }

        // The listener is dropped once told, so setListener and done cannot both tell it.
        private void notifyListener() {
            IFutureListener<T> target = listener;
            listener = null;
            handler.post(() -> {
                T result = null;
                int status = 0;
                try {
                    result = get();
                } catch (Exception e) {
                    status = 1;
                }
                target.onResult(result, status);
            });
        }
    }
}
