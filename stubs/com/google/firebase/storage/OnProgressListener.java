/* Stand-in for Cloud Storage's OnProgressListener: told of each progress snapshot of a transfer. */
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
