// Stand-in for Firebase, whose push service can't run here: only the members the app calls.
package com.google.firebase;

import android.content.Context;

/**
 * Holds the application context that the other Firebase stand-ins work in.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Each call replaces the instance; Firebase keeps the first.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
