// Stand-in for Firebase Crashlytics, the crash reporter, which no registry here serves: the members that
// WpDiag calls. A recorded exception goes to android.util.Log with its class, message and the custom keys.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private final Map<String, String> keys = new TreeMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void recordException(Throwable t) {
        // Only logs it here, unlike Crashlytics, which queues a non-fatal report for upload.
        Log.w(TAG, "non-fatal " + t.getClass().getName() + ": " + t.getMessage() + " keys=" + keys);
    }
}
