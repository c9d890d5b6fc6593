/* Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is a marker that the store
 * replaces with Timestamp.now() when the value is written. */
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
