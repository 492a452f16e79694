/*
 * A stand-in for com.google.firebase.firestore.ListenerRegistration, written for this project:
 * remove() stops a snapshot listener; nothing reaches it afterwards. See FirebaseFirestore.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
