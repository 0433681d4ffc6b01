/*
 * Stand-in for Firebase Cloud Storage's OnPausedListener (firebase-storage is not to be had here).
 * What it really does here: nothing calls it, because the stand-in UploadTask writes to the local
 * disk and never pauses.
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {

    void onPaused(ProgressT snapshot);
}
