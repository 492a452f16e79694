/*
 * A stand-in for com.google.firebase.firestore.CollectionReference, written for this project,
 * doing only what the app calls: document(id), add(data) under a random id, and the Query members.
 * See FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        // A data object that is not a Map throws ClassCastException; Firestore would serialize it.
        db.write(document.path, (Map<String, Object>) data, false, false);
        return Tasks.forResult(document);
    }
}
