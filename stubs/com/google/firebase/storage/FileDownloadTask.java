/* Stand-in for Cloud Storage's FileDownloadTask: a Task that copies an object to a local file in
 * 8 KiB chunks, reports progress on the main thread and completes through an inner
 * TaskCompletionSource, to whose Task the Task methods delegate. */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Completes only through its inner source's setResult or setException and offers no pause or
 * cancel, unlike the Storage SDK's FileDownloadTask, a StorageTask that can be paused and
 * canceled.
 */
public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new ArrayList<>();
    private TaskSnapshot latest;

    FileDownloadTask() {
    }

    /* A listener added after progress was made gets the latest snapshot at once. */
    public synchronized FileDownloadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        if (latest != null) {
            TaskSnapshot snapshot = latest;
            post(() -> listener.onProgress(snapshot));
        }
        return this;
    }

    void copy(File from, File to) {
        if (!from.isFile()) {
            // A missing object fails with FileNotFoundException, whereas the Storage SDK fails
            // with a StorageException.
            source.setException(new FileNotFoundException("Object does not exist: " + from));
            return;
        }
        long total = from.length();
        long done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                progress(new TaskSnapshot(done, total));
            }
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        source.setResult(new TaskSnapshot(done, total));
    }

    private synchronized void progress(TaskSnapshot snapshot) {
        latest = snapshot;
        for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
            post(() -> listener.onProgress(snapshot));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    /* Not abstract in Task (the default throws), but Tasks.await calls it on a pending task. */
    @Override
    public FileDownloadTask addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        source.getTask().addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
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
    public boolean isCanceled() {
        return source.getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }
}
