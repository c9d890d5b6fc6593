/* Stand-in for Cloud Storage's FirebaseStorage: hands out the root reference of the local bucket
 * folder (system property "storage.bucket", default "bucket"). */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
