/*
 * Outcome of one FileAccess deletion, delivered on the main looper when it runs in the background.
 */
package com.bd.android.shared.fileaccess;

public interface FileAccessCallback {
    void onDeleteSuccess();

    void onDeleteFail();
}
