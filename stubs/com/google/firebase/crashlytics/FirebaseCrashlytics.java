/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that is not served here and needs
 * Google's servers. It keeps only the members the app calls: log() writes the line to the
 * Android log instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.w("Crashlytics", String.valueOf(message));
    }
}
