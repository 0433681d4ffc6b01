/*
 * Stand-in for Firebase Cloud Storage's FirebaseStorage (com.google.firebase:firebase-storage is
 * not to be had here). What it really does here: hands out references into a folder on this
 * machine's disk instead of a bucket. The folder is the Java system property
 * "gestaodocumental.storage" (default "target/storage", relative to the working directory), read at
 * each upload; an object at path "a/b/c.pdf" is the file <folder>/a/b/c.pdf, where the stand-in
 * backend finds it. The bucket URL is not part of the file's path: every bucket maps to that one
 * folder.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage();
    }

    /** The root reference (empty path). */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
