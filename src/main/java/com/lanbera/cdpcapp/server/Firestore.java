/*
 * Wraps Firestore reads and writes. getDevice and getConfig block on a fetch from "tvdevice" or
 * "tvconfig" and return the document's fields or null. save stamps tenant, environment, serial and
 * id from Id onto the data and writes it asynchronously. upsertPartial and updateParam fetch a
 * document on a private single-thread executor, then create or update it. The write paths
 * terminate the FirebaseFirestore instance in their completion listeners.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.core.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Firestore {
    public static void save(String collection, String docId, Map<String , Object> data, Context cxt){
        try {
            String tenant = Id.getTenant(cxt);
            String environment = Id.getEnvironment(cxt);
            String serial = Id.getSerial(cxt);
            String id = Id.getId(cxt);
            // The caller's map is changed in place, and these four fields overwrite any keys of
            // the same name it already held.
            data.put("tenant", tenant);
            data.put("environment", environment);
            data.put("serial", serial);
            data.put("id", id);
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // A null docId makes Firestore generate a new document id, so each such call adds a
            // document; otherwise set replaces the named document in full.
            DocumentReference document = docId == null ? db.collection(collection).document() : db.collection(collection).document(docId);
            // set returns immediately. Success and failure are only logged in the listeners, so
            // callers never learn the outcome.
            document.set(data).addOnSuccessListener(n -> {
                        Log.i("Firestore","save successful");
                        db.terminate();
                        Log.i("Firestore","db closed");
                    }
            ).addOnFailureListener(n -> {
                Log.i("Firestore","save failed:"+n.getMessage());
                db.terminate();
                Log.i("Firestore","db closed");
            });
        }catch (Exception ex){
            Log.i("Firestore","Exception in Firestore :  "+ex.getMessage());
        }

    }

    public static Task<DocumentSnapshot> getById(String collection, String docId) {
        // Returns the pending task without waiting; getDevice and getConfig block on it with
        // Tasks.await.
        return FirebaseFirestore.getInstance().collection(collection).document(docId).get();
    }

    public static void saveToken (String device, String token) {
        Map<String , Object> data = new HashMap<>();
        data.put("t", token);
    }

    public static Map<String , Object> getDevice(String serial) {
        try {
            Task<DocumentSnapshot> resp = getById("tvdevice", serial);
            // getData is null when the document does not exist, and callers treat that as an
            // unknown device. A failed or interrupted wait also returns null.
            return Tasks.await(resp).getData();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    public static Map<String , Object> getConfig(String configID) {
        try {
            Task<DocumentSnapshot> resp = getById("tvconfig", configID);
            // Catches every exception, unlike getDevice, including the one Tasks.await throws on
            // the main thread.
            return Tasks.await(resp).getData();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * input is the whole document used when none exists, and output holds the fields applied to an
     * existing one. The progress bar, if given, is hidden on every outcome.
     */
    public static void upsertPartial(Context context ,String collection, String docId, Map<String, Object> input,Map<String, Object> output,ProgressBar progressBar) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            DocumentReference documentReference = db.collection(collection).document(docId);

            try {
                // The existence check and the write are separate steps, so the choice between set
                // and update rests on the state read here.
                Task<DocumentSnapshot> resp = documentReference.get();
                Map<String, Object> data = Tasks.await(resp).getData();
                System.out.println("DOCUMNEBFJHEBF : " + data);
                if (data == null) {
                    // Document doesn't exist, create it
                    documentReference.set(input)
                            .addOnSuccessListener(aVoid -> {
                                db.terminate();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            })
                            .addOnFailureListener(aVoid -> {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                db.terminate();
                            });
                } else {
                    // Document exists, update it
                    documentReference.update(output)
                            .addOnSuccessListener(aVoid -> {
                                db.terminate();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            })
                            .addOnFailureListener(aVoid -> {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                db.terminate();
                            });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                db.terminate();
                if (progressBar != null) {
                    // This branch runs on the executor thread, so hiding the bar is posted to the
                    // UI thread. The listeners above run on the main thread by default.
                    progressBar.post(() -> progressBar.setVisibility(View.GONE));
                }
            }
        });

        executor.shutdown(); // Shutdown the executor service after task completion
    }

    /**
     * Updates fields of an existing document in the background. Fetch errors are logged, and write
     * results only lead to terminate.
     */
    public static void updateParam(Context context ,String collection, String docId, Map<String, Object> input) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            DocumentReference documentReference = db.collection(collection).document(docId);

            try {
                Task<DocumentSnapshot> resp = documentReference.get();
                Map<String, Object> data = Tasks.await(resp).getData();
                System.out.println("DOCUMNEBFJHEBF : " + data);
                if (data != null ) {
                    // Only update a document that already exists
                    documentReference.update(input)
                            .addOnSuccessListener(aVoid -> {
                                db.terminate();

                            })
                            .addOnFailureListener(aVoid -> {
                                db.terminate();
                            });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Firestore", "Exception in firebase saving : " + ex.getMessage());
                Log.e("Firestore", "Exception in firebase saving : " + ex.getMessage());
            }
        });

        executor.shutdown(); // Shutdown the executor service after task completion
    }

}
