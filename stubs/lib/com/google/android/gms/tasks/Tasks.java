// Stand-in for the Google Play services Tasks API, written for this project
// (no such library is served here); only what the app uses.
package com.google.android.gms.tasks;

/** Factories for finished tasks. */
public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) throw new NullPointerException("exception");
        return new Task<>(null, e);
    }
}
