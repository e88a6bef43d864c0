// Stand-in for the Firebase Realtime Database client, written for this project
// (no such library is served here): one in-memory tree per process, no network.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The process-wide tree and its listeners. Inner nodes are TreeMaps that are never changed
 * once stored: a write copies the nodes along its path, so old roots stay valid snapshots
 * and untouched subtrees stay the same objects. All state is guarded by the class lock.
 */
final class Store {
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private Store() {}

    private static final class Registration {
        final List<String> path;
        final Object listener; // ValueEventListener or ChildEventListener
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    static synchronized Object read(List<String> path) {
        return at(root, path);
    }

    static synchronized void write(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, normalize(value));
        for (Registration r : registrations) fire(r, at(old, r.path), at(root, r.path), false);
    }

    static synchronized void listen(List<String> path, Object listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        fire(r, null, at(root, path), true);
    }

    static synchronized void once(List<String> path, ValueEventListener listener) {
        DataSnapshot s = snapshot(path, at(root, path));
        post(() -> listener.onDataChange(s));
    }

    static synchronized void unlisten(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Queues the events that the change from oldV to newV at r's location means for r. */
    private static void fire(Registration r, Object oldV, Object newV, boolean initial) {
        if (!initial && Objects.equals(oldV, newV)) return; // cheap: untouched subtrees are the same objects
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            DataSnapshot s = snapshot(r.path, newV);
            post(r, () -> l.onDataChange(s));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        TreeMap<String, Object> before = children(oldV), after = children(newV);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> l.onChildRemoved(s));
            }
        }
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String key = e.getKey(), previous = after.lowerKey(key);
            DataSnapshot s = new DataSnapshot(key, e.getValue());
            if (!before.containsKey(key)) post(r, () -> l.onChildAdded(s, previous));
            else if (!Objects.equals(before.get(key), e.getValue())) post(r, () -> l.onChildChanged(s, previous));
        }
    }

    private static DataSnapshot snapshot(List<String> path, Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    private static void post(Registration r, Runnable event) {
        post(() -> {
            if (r.active) event.run();
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- tree helpers (pure) ----

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
    }

    /** node with value placed at path[i..]; empty inner nodes vanish (become null). */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(children(node));
        Object child = put(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("map keys must be strings");
                Object child = normalize(e.getValue());
                if (child != null) m.put((String) e.getKey(), child);
            }
            return m.isEmpty() ? null : m;
        }
        throw new IllegalArgumentException("unsupported value type: " + v.getClass().getName());
    }

    // ---- push keys: 8 chars of time, 4 of a per-millisecond counter, 8 random ----

    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"; // ASCII order
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastTime, counter;

    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            counter = 0;
        } else if (++counter == 1L << 24) { // counter overflow or clock going back: move time on
            lastTime++;
            counter = 0;
        }
        StringBuilder sb = new StringBuilder(20);
        append(sb, lastTime, 8);
        append(sb, counter, 4);
        for (int i = 0; i < 8; i++) sb.append(ALPHABET.charAt(RANDOM.nextInt(64)));
        return sb.toString();
    }

    private static void append(StringBuilder sb, long v, int digits) {
        for (int i = digits - 1; i >= 0; i--) sb.append(ALPHABET.charAt((int) (v >>> (6 * i)) & 63));
    }
}
