/* Stand-in for Cloud Firestore's FirebaseFirestoreException: the error of a failed operation,
 * such as an update of a missing document. */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
