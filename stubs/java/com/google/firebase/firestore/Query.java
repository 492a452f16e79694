/*
 * A stand-in for com.google.firebase.firestore.Query, written for this project, doing only what
 * the app calls: orderBy(field), get() and addSnapshotListener on the documents of a collection.
 * See FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {

    final FirebaseFirestore db;
    final String path;
    private final String orderBy;

    Query(FirebaseFirestore db, String path, String orderBy) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
    }

    /**
     * Replaces an earlier orderBy; Firestore sorts by both, in order.
     */
    public Query orderBy(String field) {
        return new Query(db, path, field);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(db.query(path, orderBy));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(() -> db.query(path, orderBy), listener);
    }
}
