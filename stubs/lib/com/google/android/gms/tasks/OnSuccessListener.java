// Stand-in for the Google Play services Tasks API, written for this project
// (no such library is served here); only what the app uses.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
