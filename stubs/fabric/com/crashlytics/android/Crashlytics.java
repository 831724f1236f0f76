// Stand-in for Crashlytics, the crash report service's kit, which no registry here serves:
// what it is given goes to the log instead of to the service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String text) {
        Log.i("Crashlytics", text);
    }

    public static void logException(Throwable e) {
        Log.e("Crashlytics", "exception", e);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
