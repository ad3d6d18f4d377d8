/*
 * Stand-in for the Raygun crash reporter (its package is not served): it keeps the context and
 * installs a handler that logs a crash and hands it on to the handler that was there before.
 * Nothing is sent anywhere.
 */
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

public class RaygunClient {

    private static Context context;

    public static void Init(Context context) {
        RaygunClient.context = context;
    }

    public static void AttachExceptionHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Raygun", "Crash in " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
