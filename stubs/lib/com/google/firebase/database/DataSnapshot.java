// Stand-in for the Firebase Realtime Database client, written for this project
// (no such library is served here): one in-memory tree per process, no network.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An immutable copy of the value at one location, as it was when the event was made. */
public class DataSnapshot {
    private final String key;
    private final Object value; // null, a leaf, or an unmodified Store node

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A leaf's value (String, Boolean, Long or Double), a Map for an inner node, or null. */
    public Object getValue() {
        return copy(value);
    }

    /** The snapshot of a location below this one (slash-separated path); it may not exist. */
    public DataSnapshot child(String path) {
        List<String> p = Store.split(path);
        return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Store.at(value, p));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The direct children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : Store.children(value).entrySet()) {
            out.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return out;
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
