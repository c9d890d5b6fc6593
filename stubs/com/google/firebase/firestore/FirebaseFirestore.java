/* Stand-in for Cloud Firestore's FirebaseFirestore: the entry point, plus the one in-process
 * document store that every instance shares. The store is loaded on first use from the JSON file
 * named by the system property "firestore.data", copies values on every write and read, and keeps
 * the snapshot listeners, which it re-runs after each write. */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    // collection name -> (document id -> fields), in insertion order
    private static Map<String, Map<String, Map<String, Object>>> store;
    // "collection" or "collection/id" -> listeners to re-run after a write there
    private static final Map<String, List<Runnable>> watchers = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    /* Nothing to close: the shared store stays usable. */
    public Task<Void> terminate() {
        return Tasks.forResult(null);
    }

    static synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Object> fields = documents(collection).get(id);
        return fields == null ? null : copyMap(fields);
    }

    static synchronized List<DocumentSnapshot> readAll(String collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        // Documents come back in insertion order, whereas the real client orders a query without
        // orderBy by document id.
        for (Map.Entry<String, Map<String, Object>> entry : documents(collection).entrySet()) {
            DocumentReference reference = new DocumentReference(collection, entry.getKey());
            result.add(new DocumentSnapshot(reference, copyMap(entry.getValue())));
        }
        return result;
    }

    /* Replaces the document, or with merge adds the fields to it; false if there is nothing to merge into. */
    static synchronized boolean write(String collection, String id, Map<String, Object> fields, boolean merge) {
        Map<String, Map<String, Object>> documents = documents(collection);
        if (!merge) {
            documents.put(id, copyMap(fields));
        } else if (documents.containsKey(id)) {
            documents.get(id).putAll(copyMap(fields));
        } else {
            return false;
        }
        fire(collection);
        fire(collection + "/" + id);
        return true;
    }

    /* Keeps the listener under its key and runs it once now. */
    static synchronized void watch(String key, Runnable listener) {
        // Listeners are never removed here; the real addSnapshotListener returns a registration
        // that can stop them.
        watchers.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        listener.run();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /* Deep copy; whole numbers become Long, other numbers Double, serverTimestamp() becomes now. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof FieldValue) {
            // The timestamp is fixed at write time and visible at once, while the real client
            // shows null for a pending server timestamp by default until the server sets it.
            return Timestamp.now();
        }
        // Any other object is stored as the same reference, whereas the real client turns custom
        // objects into maps and rejects types it cannot store.
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, ?> map) {
        return (Map<String, Object>) copy(map);
    }

    private static void fire(String key) {
        for (Runnable listener : watchers.getOrDefault(key, new ArrayList<>())) {
            listener.run();
        }
    }

    private static Map<String, Map<String, Object>> documents(String collection) {
        if (store == null) {
            store = load();
        }
        return store.computeIfAbsent(collection, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Map<String, Object>>> load() {
        Map<String, Map<String, Map<String, Object>>> result = new LinkedHashMap<>();
        String path = System.getProperty("firestore.data");
        if (path == null || !new File(path).isFile()) {
            return result;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String name = names.next();
                result.put(name, (Map<String, Map<String, Object>>) fromJson(root.getJSONObject(name)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load " + path, e);
        }
        return result;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("$timestamp")) {
                return new Timestamp(Instant.parse(object.getString("$timestamp")));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : copy(value);
    }
}
