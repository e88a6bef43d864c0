// Stand-in for the Firebase Realtime Database client, written for this project
// (no such library is served here): one in-memory tree per process, no network.
package com.google.firebase.database;

/** Never delivered by this stand-in (nothing can be cancelled); kept for the listener API. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
