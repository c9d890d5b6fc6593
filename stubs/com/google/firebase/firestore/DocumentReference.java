/* Stand-in for Cloud Firestore's DocumentReference: reads, replaces and merges one document of
 * the shared store, returning already completed tasks, and watches it for changes. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Map<String, Object> data) {
        FirebaseFirestore.write(collection, id, data, false);
        return Tasks.forResult(null);
    }

    /* Fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        if (FirebaseFirestore.write(collection, id, data, true)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new FirebaseFirestoreException("No document to update: " + collection + "/" + id));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // Here an odd last argument is dropped and dotted names stay literal keys, unlike the real
        // client, which throws on an odd count and reads dots as nested paths.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        FirebaseFirestore.watch(collection + "/" + id, () -> {
            DocumentSnapshot snapshot = snapshot();
            FirebaseFirestore.post(() -> listener.onEvent(snapshot, null));
        });
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, FirebaseFirestore.read(collection, id));
    }
}
