/*
 * Stand-in for Firebase Cloud Storage's StorageMetadata (firebase-storage is not to be had here).
 * What it really is here: the path and size of a file the stand-in UploadTask stored; the app only
 * logs it.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    private final String path;
    private final long sizeBytes;

    StorageMetadata(String path, long sizeBytes) {
        this.path = path;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public String toString() {
        return "StorageMetadata{path=" + path + ", sizeBytes=" + sizeBytes + "}";
    }
}
