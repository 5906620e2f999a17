package com.lantavia.scanner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Deletes an infected file. A file the app cannot delete directly (e.g. on a removable volume) is
 * deleted through a storage tree the user grants with ACTION_OPEN_DOCUMENT_TREE; the grant is kept
 * as a persisted URI permission, so later deletions on that volume need no new request.
 */
public class ApkRemover {
    /** Request code of the tree picker; the host shows its select-volume hints for it. */
    private static final int REQUEST_TREE_ACCESS = 101;

    private final Activity activity;
    private File pendingFile;
    private ApkRemoverCallback pendingCallback;
    private boolean rationaleShown;

    public ApkRemover(Activity activity) {
        this.activity = activity;
    }

    public void deleteApk(File file, ApkRemoverCallback callback) {
        callback.deletionStarted();
        try {
            if (file.delete() || deleteThroughGrantedTree(file)) {
                callback.onDeleteSuccess();
            } else if (activity == null) {
                callback.onDeleteFail();
            } else {
                // The file stays pending until the picker's result arrives in onRequestAccessResult.
                pendingFile = file;
                pendingCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                callback.onRequestAccess(intent, REQUEST_TREE_ACCESS, !rationaleShown);
                rationaleShown = true;
            }
        } finally {
            callback.deletionEnded();
        }
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TREE_ACCESS || pendingFile == null) {
            return;
        }
        File file = pendingFile;
        ApkRemoverCallback callback = pendingCallback;
        pendingFile = null;
        pendingCallback = null;
        Uri treeUri = data != null ? data.getData() : null;
        boolean deleted = false;
        if (resultCode == Activity.RESULT_OK && treeUri != null && activity != null) {
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            deleted = deleteInTree(treeUri, file);
        }
        if (deleted) {
            callback.onDeleteSuccess();
        } else {
            callback.onDeleteFail();
        }
    }

    private boolean deleteThroughGrantedTree(File file) {
        if (activity == null) {
            return false;
        }
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && deleteInTree(permission.getUri(), file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tree document id is "volume:relative/path"; "primary" is the built-in storage, any other
     * volume is mounted under /storage/volume.
     */
    private boolean deleteInTree(Uri treeUri, File file) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = treeId.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String volume = treeId.substring(0, colon);
        String root = "primary".equals(volume)
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume;
        String path = file.getAbsolutePath();
        if (!path.startsWith(root + "/")) {
            return false;
        }
        Uri document = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                volume + ":" + path.substring(root.length() + 1));
        ContentResolver resolver = activity.getContentResolver();
        try {
            return DocumentsContract.deleteDocument(resolver, document);
        } catch (Exception e) {
            return false;
        }
    }
}
