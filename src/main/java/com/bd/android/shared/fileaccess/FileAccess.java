/*
 * Deletes a target file either directly or through a document tree the user grants, using
 * persistable URI permissions. When the access request returns, onRequestAccessResult persists the
 * grant, checks that the tree's root matches the volume holding mFile, and then deletes on a
 * background executor by walking from the root down to the file one name at a time. The outcome
 * reaches mCallback on the main looper, and every failure path ends in onDeleteFail. mFile and
 * mCallback must be set before the result arrives; subclasses supply delete.
 */
package com.bd.android.shared.fileaccess;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.bd.android.shared.asyncs.BdExecutorService;
import com.bd.android.shared.asyncs.IFutureListener;
import com.bd.android.shared.asyncs.INotifyingExecutorService;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public abstract class FileAccess {
    protected static int REQUEST_CODE = -1;
    /**
     * Target of every URI-based delete; isAppropriateRootUri and deleteFromUri dereference it, so
     * it must be set before a result is handled.
     */
    protected File mFile;
    protected Context mContext;
    protected FileAccessCallback mCallback;
    private INotifyingExecutorService mExecutorService;

    protected FileAccess(Context context) {
        mContext = context;
        // Each instance owns its own executor, so deletions from different instances do not queue
        // behind each other.
        mExecutorService = new BdExecutorService();
    }

    public abstract void delete(File file, FileAccessCallback fileAccessCallback);

    // The granted tree must contain mFile and point at a volume root (encoded path ends in ':')
    boolean isAppropriateRootUri(@NonNull Uri uri) {
        String rootDocument = DocumentFile.fromTreeUri(mContext, uri).getName();
        // Example: a root named ABCD-1234 matches only if mFile's path contains "/ABCD-1234/", as
        // in /storage/ABCD-1234/DCIM/a.jpg.
        if (!mFile.getPath().contains("/" + rootDocument + "/")) {
            return false;
        }
        return uri.getEncodedPath().matches(".*%3A$");
    }

    protected boolean legacyDelete(@NonNull File file) {
        return file.delete();
    }

    /**
     * Static bridge so the background lambda in deleteFile can reach the private deleteFromUri.
     */
    static boolean deleteByUri(FileAccess it, Uri uri) {
        return it.deleteFromUri(uri);
    }

    // Walks from the granted root down to mFile and deletes it; the root itself is never deleted
    private boolean deleteFromUri(Uri uri) {
        DocumentFile rootFile = DocumentFile.fromTreeUri(mContext, uri);
        String rootDocument = rootFile.getName();
        String path = mFile.getPath();
        // Strips everything up to the first "/root/" (the one isAppropriateRootUri found), so a
        // later folder or file holding the root name stays in the walk; for example
        // /storage/ABCD-1234/DCIM/a.jpg becomes /DCIM/a.jpg, which splits into "", "DCIM" and
        // "a.jpg".
        path = path.replaceFirst(".*?/" + Pattern.quote(rootDocument) + "/", "/");
        String[] tokens = path.split("/");
        DocumentFile file = rootFile;
        for (String filename : tokens) {
            // Empty tokens from leading or doubled slashes are skipped, so the walk stays on the
            // current document.
            if (!filename.isEmpty()) {
                file = file.findFile(filename);
            }
        }

        // If every token was empty, the walk never left the root and there is nothing to delete.
        file = file.equals(rootFile) ? null : file;

        return file != null && file.delete();
    }

    protected boolean deleteFile(@NonNull final Uri uri) {
        boolean isAppropriateRootUri = isAppropriateRootUri(uri);
        if (isAppropriateRootUri) {
            // The work runs off the calling thread, so the return value only says whether the root
            // was accepted; the callback reports the real outcome later.
            mExecutorService.submit((Callable) () -> deleteByUri(FileAccess.this, uri))
                    .setListener(new IFutureListener<Boolean>() {
                        @Override
                        public void onResult(@Nullable Boolean result, int status) {
                            if (status == 0 && result) {
                                mCallback.onDeleteSuccess();
                            } else {
                                mCallback.onDeleteFail();
                            }
                        }
                    }, Looper.getMainLooper());
        }
        return isAppropriateRootUri;
    }

    private void takeUriPermission(@NonNull Uri uri, int flags) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Only the read and write bits are kept, because the result intent can carry other flags
        // that takePersistableUriPermission does not accept.
        flags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        contentResolver.takePersistableUriPermission(uri, flags);
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no callback, are ignored.
        if (REQUEST_CODE == requestCode && mCallback != null) {
            if (resultCode == -1) {
                takeUriPermission(data.getData(), data.getFlags());
                // A rejected root never starts the background delete, so the failure has to be
                // reported here.
                if (!deleteFile(data.getData())) {
                    mCallback.onDeleteFail();
                }
            } else {
                mCallback.onDeleteFail();
            }
        }
    }
}
