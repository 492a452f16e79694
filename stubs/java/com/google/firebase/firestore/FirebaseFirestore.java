/*
 * A stand-in for com.google.firebase.firestore.FirebaseFirestore, written for this project, doing
 * only what the app calls. There is no server: the database is an in-memory document tree for the
 * life of the process.
 *
 * - Documents are kept by their full path ("daylight_1/app/users/{uid}/data/visit"); a collection
 *   is the set of documents directly under its path, listed in document id order unless ordered
 *   with orderBy.
 * - Written values are stored as Firestore returns them: whole numbers as Long, other numbers as
 *   Double, Date as Timestamp, lists as ArrayList, maps as HashMap; FieldValue.serverTimestamp()
 *   becomes the current time and FieldValue.increment() adds to the stored number.
 * - set() replaces a document, set(data, SetOptions.merge()) replaces only the given top-level
 *   fields, update() does the same but fails (NOT_FOUND) when the document does not exist.
 * - Snapshot listeners get the current state at once and then every changed state; all listener
 *   calls are posted to the main thread, and Task results arrive there too.
 *
 * Sample content: the first getInstance() loads the classpath resource /firestore-sample.json when
 * it is present (stubs/resources/firestore-sample.json). That file is one JSON object mapping
 * document paths to their fields, e.g.
 *   { "daylight_1/app/playlists/P1": { "title": "T", "order": 1, "access": ["all"] } }
 * A timestamp is written as Firestore's JSON form of one, { "_seconds": 1704067200 }.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            InputStream sample = FirebaseFirestore.class.getResourceAsStream("/firestore-sample.json");
            if (sample != null) instance.load(sample);
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    private void load(InputStream in) {
        try {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            in.close();
            Iterator<String> paths = json.keys();
            while (paths.hasNext()) {
                String path = paths.next();
                write(path, toMap(json.getJSONObject(path)), false, false);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load firestore-sample.json", e);
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject && ((JSONObject) value).has("_seconds")) {
            return new Timestamp(new Date(((JSONObject) value).getLong("_seconds") * 1000L));
        }
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value;
    }

    /** The stored form of a written value; current is the stored value a FieldValue applies to. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value, Object current) {
        if (value instanceof FieldValue) return ((FieldValue) value).apply(current);
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(normalize(item, null));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), normalize(e.getValue(), null));
            }
            return map;
        }
        return value;
    }

    /**
     * Writes fields to the document at path: over its stored fields when merge, in place of them
     * otherwise. Returns false, writing nothing, when mustExist and there is no document.
     */
    synchronized boolean write(String path, Map<String, Object> fields, boolean merge, boolean mustExist) {
        Map<String, Object> stored = documents.get(path);
        if (mustExist && stored == null) return false;
        Map<String, Object> base = merge && stored != null ? stored : new HashMap<>();
        Map<String, Object> next = new HashMap<>(base);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            // A map value replaces the stored map whole, and a dotted key stays one field.
            // Firestore's set with merge merges nested maps, and its update() reads dotted keys as
            // field paths.
            next.put(e.getKey(), normalize(e.getValue(), base.get(e.getKey())));
        }
        documents.put(path, next);
        changed();
        return true;
    }

    synchronized void delete(String path) {
        documents.remove(path);
        changed();
    }

    synchronized DocumentSnapshot document(String path) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path));
    }

    /** The documents directly under collectionPath, ordered by orderBy when it is not null. */
    synchronized QuerySnapshot query(String collectionPath, String orderBy) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) >= 0) continue;
            // As in Firestore, ordering by a field leaves out the documents without it.
            if (orderBy != null && !e.getValue().containsKey(orderBy)) continue;
            docs.add(new DocumentSnapshot(path.substring(prefix.length()), e.getValue()));
        }
        // The orderBy name is one top-level key, even when dotted; Firestore follows a dotted path
        // into nested maps.
        if (orderBy != null) docs.sort((a, b) -> compare(a.get(orderBy), b.get(orderBy)));
        return new QuerySnapshot(docs);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values of different types throw ClassCastException here; Firestore orders them by type.
        return ((Comparable<Object>) a).compareTo(b);
    }

    interface Source<T> {
        T snapshot();
    }

    synchronized <T> ListenerRegistration listen(Source<T> source, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(source, listener);
        watches.add(watch);
        watch.check();
        return watch;
    }

    private void changed() {
        for (Watch<?> watch : new ArrayList<>(watches)) watch.check();
    }

    private final class Watch<T> implements ListenerRegistration {
        private final Source<T> source;
        private final EventListener<T> listener;
        private T last;
        private volatile boolean removed;

        Watch(Source<T> source, EventListener<T> listener) {
            this.source = source;
            this.listener = listener;
        }

        /** Posts the current snapshot to the listener when it differs from the last one posted. */
        void check() {
            T snapshot = source.snapshot();
            if (snapshot.equals(last)) return;
            last = snapshot;
            mainThread.post(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
