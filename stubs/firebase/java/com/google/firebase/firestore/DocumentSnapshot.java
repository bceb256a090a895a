/*
 * Stand-in for a Firestore document snapshot from the local document store: the fields as they
 * were when it was taken, or a document that does not exist (every getter then gives null). Not the
 * real SDK.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public final class DocumentSnapshot {
    // Null when the document does not exist; otherwise an unmodifiable map.
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.longValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException(
                    "Field '" + field + "' is a " + value.getClass().getName()
                            + ", not a " + type.getName());
        }
        return type.cast(value);
    }
}
