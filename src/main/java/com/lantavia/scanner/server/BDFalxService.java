/*
 * Runs scan requests on the engine: each request becomes a FalxScanningTask on the one engine
 * thread, so scans run one after another. The task reports through IFalxScanAccess, which passes
 * progress and verdicts to the requester, queues the samples the engine asks for (when the user
 * allows uploads) and starts their upload when a scan ends. Also holds the crash reporter the
 * engine side logs to.
 */
package com.lantavia.scanner.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.scanner.CustomizableAsyncTask;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.UploadTask;
import com.lantavia.scanner.katastif.DBKatastifAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BDFalxService {

    interface IFalxScanAccess extends IResponseScan {
        void revertScanner(Throwable throwable, String fileHash, ArrayList<String> packages, int scanType);

        void legacyScan(ArrayList<String> packages);

        void startUpload();

        void addUploadRecord(ResultInfo result);
    }

    private static final Executor ENGINE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static ICrashReporter reporter;

    private BDFalxService() {
    }

    public static synchronized void setCrashReporter(ICrashReporter crashReporter) {
        reporter = crashReporter;
    }

    public static synchronized ICrashReporter getReporter() {
        return reporter;
    }

    public static CustomizableAsyncTask<?, ?, ?> startScan(Context context, ScanRequestParams params, String[] targets,
                                                           IResponseScan response, boolean uploadEnabled) {
        ScanAccess access = new ScanAccess(context, response, uploadEnabled);
        FalxScanningTask task = new FalxScanningTask(context, params, access);
        access.task = task;
        task.executeOnExecutor(ENGINE_EXECUTOR, targets);
        return task;
    }

    private static final class ScanAccess implements IFalxScanAccess {
        private final Context context;
        private final IResponseScan response;
        private final boolean uploadEnabled;
        private FalxScanningTask task;

        ScanAccess(Context context, IResponseScan response, boolean uploadEnabled) {
            this.context = context;
            this.response = response;
            this.uploadEnabled = uploadEnabled;
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> resultScan) {
            response.ResponseScanFinished(resultScan);
        }

        @Override
        public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {
            response.ResponseScanInProgress(actionType, packageAnalyzed, progress);
        }

        @Override
        public void ResponseScanInProgress(int scannedCount, int toScanCount) {
            response.ResponseScanInProgress(scannedCount, toScanCount);
        }

        /**
         * This build has no second scanner to fall back on: the request ends with one error
         * verdict (the engine's code, or -1).
         */
        @Override
        public void revertScanner(Throwable throwable, String fileHash, ArrayList<String> packages, int scanType) {
            ResultInfo error = new ResultInfo();
            error.result = throwable instanceof BDAVException ? ((BDAVException) throwable).getCode() : -1;
            error.sThreatName = String.valueOf(throwable);
            ArrayList<ResultInfo> results = new ArrayList<>();
            results.add(error);
            new Handler(Looper.getMainLooper()).post(() -> response.ResponseScanFinished(results));
        }

        /**
         * No second scanner either: each path is answered at once without a verdict.
         */
        @Override
        public void legacyScan(ArrayList<String> packages) {
            for (String path : packages) {
                ResultInfo result = new ResultInfo();
                result.sPackage = path;
                result.result = -302;
                task.queueLegacyResult(result);
            }
        }

        @Override
        public void startUpload() {
            DBKatastifAdapter db = DBKatastifAdapter.getInstance();
            if (db != null && db.countPackages() > 0) {
                new UploadTask(context, db, null).startUpload();
            }
        }

        /**
         * Queues the sample when the engine asks for it (snd; sndf forces it) and the user allows
         * uploads.
         */
        @Override
        public void addUploadRecord(ResultInfo result) {
            DBKatastifAdapter db = DBKatastifAdapter.getInstance();
            if (db == null || !uploadEnabled || !result.snd || result.sPackage == null) {
                return;
            }
            int isFile = result.sPackage.contains("/") ? 1 : 0;
            db.addPackage(result.sPackage, isFile, result.bundleId, result.sndf);
        }
    }
}
