// Stand-in for the Google Play services Tasks API, written for this project
// (no such library is served here); only what the app uses.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * An already finished task: it holds either a result or an exception. Listeners are called
 * once, later, on the Android main thread (also when added after completion).
 * Create one with {@link Tasks#forResult} or {@link Tasks#forException}.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) post(() -> listener.onFailure(exception));
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
