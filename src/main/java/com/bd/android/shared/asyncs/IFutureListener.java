/*
 * Hears the outcome of one task submitted to an INotifyingExecutorService: status 0 with the
 * task's result, any other status (with a null result) when the task failed.
 */
package com.bd.android.shared.asyncs;

import androidx.annotation.Nullable;

public interface IFutureListener<T> {
    void onResult(@Nullable T result, int status);
}
