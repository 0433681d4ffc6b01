/*
 * Stand-in for Firebase Cloud Storage's UploadTask (firebase-storage is not to be had here).
 * What it really does here: on a background thread it reads the whole stream, writes the bytes to
 * the file at the reference's path below the local storage folder (see FirebaseStorage), and then
 * completes this task. Progress listeners are called on the main thread after each written chunk;
 * success and failure listeners are called by the Task of play-services-tasks (on the main thread
 * unless an executor is given). A stream that can't be read, or a file that can't be written, fails
 * the task with that IOException. The upload never pauses.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** System property naming the local folder that stands in for the bucket. */
    private static final String STORAGE_ROOT_PROPERTY = "gestaodocumental.storage";
    private static final String STORAGE_ROOT_DEFAULT = "target/storage";

    private static final int CHUNK = 64 * 1024;

    private final String path;
    private final InputStream stream;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners =
            new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadTask(String path, InputStream stream) {
        this.path = path;
        this.stream = stream;
    }

    static UploadTask start(String path, InputStream stream) {
        UploadTask task = new UploadTask(path, stream);
        Thread thread = new Thread(task::upload, "UploadTask " + path);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private void upload() {
        try {
            byte[] bytes;
            try (InputStream in = stream) {
                bytes = in.readAllBytes();
            }
            File target = new File(System.getProperty(STORAGE_ROOT_PROPERTY, STORAGE_ROOT_DEFAULT), path);
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }
            Uri uri = Uri.fromFile(target.getAbsoluteFile());
            long total = bytes.length;
            try (OutputStream out = new FileOutputStream(target)) {
                int written = 0;
                do {
                    int length = Math.min(CHUNK, bytes.length - written);
                    out.write(bytes, written, length);
                    written += length;
                    publishProgress(new TaskSnapshot(written, total, null, uri));
                } while (written < bytes.length);
            }
            source.setResult(new TaskSnapshot(total, total, new StorageMetadata(path, total), uri));
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
    }

    private void publishProgress(final TaskSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Accepted as Firebase does, but never called: this upload does not pause. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    // The Task contract, answered by the task of the TaskCompletionSource this upload completes.

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return source.getTask().isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return source.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    /** State of the upload: bytes written so far, and once done, the stored file's metadata. */
    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;
        private final Uri uploadSessionUri;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata, Uri uploadSessionUri) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
            this.uploadSessionUri = uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The stored file's metadata; null until the upload has finished. */
        public StorageMetadata getMetadata() {
            return metadata;
        }

        /** The file:// address of the file being written. */
        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
