/*
 * A stand-in for com.google.firebase.firestore.FieldValue, written for this project, doing only
 * what the app calls: serverTimestamp(), stored as the current time, and increment(long/double),
 * added to the stored number (to 0 when there is none; a Double on either side gives a Double).
 * See FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public abstract class FieldValue {

    FieldValue() {
    }

    /** The value to store, given the value stored now (null when none). */
    abstract Object apply(Object current);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                // Device clock at write time; Firestore sets the server's commit time.
                return Timestamp.now();
            }
        };
    }

    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                if (current instanceof Double) return (Double) current + l;
                if (current instanceof Long) return (Long) current + l;
                return l;
            }
        };
    }

    public static FieldValue increment(double d) {
        return new FieldValue() {
            @Override
            Object apply(Object current) {
                if (current instanceof Number) return ((Number) current).doubleValue() + d;
                return d;
            }
        };
    }
}
