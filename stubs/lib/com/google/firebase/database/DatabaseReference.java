// Stand-in for the Firebase Realtime Database client, written for this project
// (no such library is served here): one in-memory tree per process, no network.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A location in the tree. Writes apply at once (the returned task has already succeeded);
 * listener callbacks and task listeners run later on the Android main thread.
 */
public class DatabaseReference {
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /** A location below this one; the path may hold several slash-separated segments. */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Store.split(pathString));
        return new DatabaseReference(Collections.unmodifiableList(p));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. Nothing is written. */
    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Stores a String, Boolean, number (whole numbers as Long, others as Double) or a
     * Map<String, ?> of such values (as children); null removes the location.
     *
     * @throws IllegalArgumentException for any other kind of value
     */
    public Task<Void> setValue(Object value) {
        Store.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Reads the current value once. */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(getKey(), Store.read(path)));
    }

    /** Called with the current value, then again after every change at or below this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.listen(path, listener);
        return listener;
    }

    /** Called once with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.once(path, listener);
    }

    /** onChildAdded for every present child in key order, then for every later change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.listen(path, listener);
        return listener;
    }

    /** No callback reaches the listener after this, even one already queued. */
    public void removeEventListener(ValueEventListener listener) {
        Store.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.unlisten(path, listener);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : path) sb.append("/").append(s);
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
