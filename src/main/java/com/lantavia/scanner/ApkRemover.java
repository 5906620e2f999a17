package com.lantavia.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;

import com.bd.android.shared.fileaccess.FileAccess;
import com.bd.android.shared.fileaccess.FileAccessCallback;

import java.io.File;

/**
 * Deletes an infected file. A file the app cannot delete directly (e.g. on a removable volume) is
 * deleted through a storage tree the user grants with ACTION_OPEN_DOCUMENT_TREE; FileAccess keeps
 * the grant as a persisted URI permission and deletes through it, so later deletions on that volume
 * need no new request.
 */
public class ApkRemover extends FileAccess {
    private boolean rationaleShown;

    public ApkRemover(Activity activity) {
        super(activity);
        // Request code of the tree picker; the host shows its select-volume hints for it.
        REQUEST_CODE = 101;
    }

    public void deleteApk(File file, ApkRemoverCallback callback) {
        callback.deletionStarted();
        try {
            delete(file, callback);
        } finally {
            callback.deletionEnded();
        }
    }

    @Override
    public void delete(File file, FileAccessCallback fileAccessCallback) {
        mFile = file;
        mCallback = fileAccessCallback;
        if (legacyDelete(file)) {
            fileAccessCallback.onDeleteSuccess();
            return;
        }
        if (mContext != null) {
            // A granted volume root that holds the file takes the delete; its outcome comes later.
            for (UriPermission permission : mContext.getContentResolver().getPersistedUriPermissions()) {
                if (permission.isWritePermission() && deleteFile(permission.getUri())) {
                    return;
                }
            }
            if (fileAccessCallback instanceof ApkRemoverCallback) {
                // The file stays pending until the picker's result arrives in onRequestAccessResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                ((ApkRemoverCallback) fileAccessCallback).onRequestAccess(intent, REQUEST_CODE, !rationaleShown);
                rationaleShown = true;
                return;
            }
        }
        fileAccessCallback.onDeleteFail();
    }
}
