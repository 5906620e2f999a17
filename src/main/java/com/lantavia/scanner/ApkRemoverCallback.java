package com.lantavia.scanner;

import android.content.Intent;

import com.bd.android.shared.fileaccess.FileAccessCallback;

/**
 * Progress and outcome of one {@link ApkRemover#deleteApk} call. onRequestAccess asks the host to
 * start the given intent for the given request code and to pass the result back through
 * {@link ApkRemover#onRequestAccessResult}.
 */
public interface ApkRemoverCallback extends FileAccessCallback {
    void deletionStarted();

    void deletionEnded();

    void onRequestAccess(Intent intent, int requestCode, boolean shouldShowRequestAccessRationale);
}
