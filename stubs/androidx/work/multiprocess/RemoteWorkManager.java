/*
 * Stand-in for androidx.work.multiprocess.RemoteWorkManager (work-multiprocess is not served).
 * The app runs WorkManager in its own process only, so each call goes to that WorkManager.
 */
package androidx.work.multiprocess;

import android.content.Context;

import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * Passes each call straight to the in-process WorkManager and returns that WorkManager's futures;
 * getInstance builds a new wrapper on every call.
 */
public final class RemoteWorkManager {

    private final WorkManager workManager;

    private RemoteWorkManager(WorkManager workManager) {
        this.workManager = workManager;
    }

    public static RemoteWorkManager getInstance(Context context) {
        return new RemoteWorkManager(WorkManager.getInstance(context));
    }

    public ListenableFuture<Operation.State.SUCCESS> enqueue(WorkRequest request) {
        return workManager.enqueue(request).getResult();
    }

    public ListenableFuture<Operation.State.SUCCESS> cancelAllWorkByTag(String tag) {
        return workManager.cancelAllWorkByTag(tag).getResult();
    }

    public ListenableFuture<List<WorkInfo>> getWorkInfos(WorkQuery query) {
        return workManager.getWorkInfos(query);
    }
}
