/*
 * A stand-in for com.google.firebase.firestore.DocumentReference, written for this project, doing
 * only what the app calls: collection(id), set with and without SetOptions.merge(), update (fails
 * when the document does not exist), get, delete and addSnapshotListener. Data is passed as a
 * Map of fields. See FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + id);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        db.write(path, (Map<String, Object>) data, false, false);
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        db.write(path, (Map<String, Object>) data, true, false);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        if (!db.write(path, Collections.singletonMap(field, value), true, true)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(db.document(path));
    }

    public Task<Void> delete() {
        db.delete(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(() -> db.document(path), listener);
    }
}
