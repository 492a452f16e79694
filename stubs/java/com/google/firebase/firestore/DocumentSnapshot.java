/*
 * A stand-in for com.google.firebase.firestore.DocumentSnapshot, written for this project, doing
 * only what the app calls: getId, get(field), getLong(field) and toObject(Class).
 *
 * toObject builds the class with its no-argument constructor (a Kotlin data class has one when
 * every parameter has a default) and sets each document field on the declared field of the same
 * name, in the class or its superclasses, whatever its visibility. Document fields with no such
 * field are ignored, as with @IgnoreExtraProperties. Values are converted to the field's type:
 * Timestamp to Date, numbers to int/long/double/float, lists to a new ArrayList; a null value
 * leaves a primitive field at its default. A document that does not exist gives null.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        // Looks up the whole string as one key; Firestore reads a dotted path such as a.b as a
        // nested field.
        return data == null ? null : data.get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Field field = findField(valueType, e.getKey());
                if (field == null) continue;
                Object value = convert(e.getValue(), field.getType());
                if (value == null && field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of " + valueType.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Timestamp && type == Date.class) return ((Timestamp) value).toDate();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        // Elements are copied as they are; Firestore converts each one to the list's element type.
        if (value instanceof List && type.isAssignableFrom(ArrayList.class)) return new ArrayList<>((List<?>) value);
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DocumentSnapshot)) return false;
        DocumentSnapshot snapshot = (DocumentSnapshot) other;
        return id.equals(snapshot.id) && Objects.equals(data, snapshot.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, data);
    }
}
