/*
 * Holds one result string, set by the constructor and read through getResult.
 */
package com.lanbera.cdpcapp.model;

public class FirestoreNotification {
    String result;

    public FirestoreNotification(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
