/*
 * A stand-in for com.google.firebase.firestore.FirebaseFirestoreException, written for this
 * project: the error type of EventListener, and the failure of update() on a missing document.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Carries no Code; Firestore's constructors take one, which getCode() returns.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
