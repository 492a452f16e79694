/*
 * A stand-in for com.google.firebase.firestore.SetOptions, written for this project, doing only
 * what the app calls: merge(), which makes set() replace only the given top-level fields. See
 * DocumentReference.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
