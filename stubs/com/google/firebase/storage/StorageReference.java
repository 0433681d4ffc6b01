/*
 * Stand-in for Firebase Cloud Storage's StorageReference (firebase-storage is not to be had here).
 * What it really does here: names a path below the local storage folder (see FirebaseStorage) and
 * uploads a stream to the file at that path.
 */
package com.google.firebase.storage;

import java.io.InputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference at pathString below this one; empty segments (extra slashes) are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (childPath.length() > 0) {
                    childPath.append('/');
                }
                childPath.append(segment);
            }
        }
        return new StorageReference(childPath.toString());
    }

    /** Starts storing the stream's bytes at this reference's path; the stream is read and closed. */
    public UploadTask putStream(InputStream stream) {
        return UploadTask.start(path, stream);
    }
}
