/*
 * Stand-in for Firebase Cloud Storage's OnProgressListener (firebase-storage is not to be had
 * here). What it really does here: the stand-in UploadTask calls it on the main thread as the file
 * is written to the local storage folder.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
