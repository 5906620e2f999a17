/*
 * Runs a block with a given receiver on a shared cached thread pool, then calls an optional idle
 * callback after each block finishes. The pool is created on first use and reused for every later
 * task.
 */
package app.karma;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncExecutor {
    private static volatile ExecutorService executor;
    private static volatile Function0<Unit> idleCallback = null;

    private static final ExecutorService getExecutor() {
        ExecutorService executorService = executor;
        if (executorService == null) {
            // lazily created once, guarded by the EventsRepo class object
            synchronized (EventsRepo.class) {
                // Read a second time inside the lock, so two threads that both pass the first null
                // check still create only one pool.
                executorService = executor;
                if (executorService == null) {
                    ExecutorService executorServiceNewCachedThreadPool = Executors.newCachedThreadPool();
                    executor = executorServiceNewCachedThreadPool;
                    executorService = executorServiceNewCachedThreadPool;
                }
            }
            Intrinsics.checkNotNullExpressionValue(executorService, "synchronized(...)");
        }
        return executorService;
    }

    public static final <T> T executeAsync(final T obj, final Function1<? super T, Unit> function1) {
        Intrinsics.checkNotNullParameter(function1, "block");
        getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                AsyncExecutor.executeAsync$lambda$0(obj, function1);
            }
        });
        // Returns the receiver at once, before the block has run, so callers cannot rely on its
        // effects yet.
        return obj;
    }

    private static final void executeAsync$lambda$0(Object obj, Function1 function1) {
        Thread.currentThread().isInterrupted();
        function1.invoke(obj);
        // Read into a local once, so a concurrent change between the null check and the call
        // cannot lead to invoking null.
        Function0<Unit> function0 = idleCallback;
        if (function0 != null) {
            function0.invoke();
        }
    }
}
