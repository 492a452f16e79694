/*
 * A stand-in for com.google.firebase.firestore.EventListener, written for this project: the
 * snapshot listener the app passes to addSnapshotListener. Called on the main thread; the stand-in
 * never reports an error. See FirebaseFirestore.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
