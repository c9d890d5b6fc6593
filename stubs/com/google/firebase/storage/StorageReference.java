/* Stand-in for Cloud Storage's StorageReference: an object path in the bucket folder; the object
 * "a/b.apk" is the file <bucket>/a/b.apk, and getFile copies it on a background thread. */
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageReference {
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "storage-download");
        thread.setDaemon(true);
        return thread;
    });

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String child = childPath.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public FileDownloadTask getFile(File destination) {
        File object = new File(System.getProperty("storage.bucket", "bucket"), path);
        FileDownloadTask task = new FileDownloadTask();
        DOWNLOADS.execute(() -> task.copy(object, destination));
        return task;
    }
}
