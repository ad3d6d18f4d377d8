/*
 * Sets up app-wide services when the process starts: Google Analytics configured from a stored
 * preference, crash reporting through RaygunClient, and Parse push when an application id is
 * present. The analytics instance and tracker live in static fields and are read through static
 * accessors. Both are null until onCreate runs, and the tracker stays null when no tracking code
 * is stored unless setTracker supplies one.
 */
package de.sytalin.basicapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import de.torsafen.renoapp.R;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class Basicapp extends Application {

    /**
     * Holds the stored "ga_code" value; it is the empty string when the key was never saved.
     */
    private static String gaCode;

    // Verbose logging; dry-run is off so data is uploaded.
    private static final int GA_LOG_VERBOSITY = Logger.LogLevel.VERBOSE;
    private static final boolean GA_IS_DRY_RUN = false;

    private static final int GA_DISPATCH_PERIOD = 30;
    /**
     * Shared with callers through getGaTracker, hasTracker and setTracker.
     */
    private static Tracker mTracker;
    private static GoogleAnalytics mGa;

    /**
     * Sets up Google Analytics; a tracker is only created when a tracking code is stored
     * in the default preferences.
     */
    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);

        //Grab the preference

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        gaCode = sharedPreferences.getString("ga_code", "");
        Log.d("GA_TRACKING_ID", gaCode);
        // An empty code creates no tracker, so getGaTracker keeps returning null.
        if (gaCode.length() > 0) {
            mTracker = mGa.newTracker(gaCode);
        }

        // Dry run and log level apply to the shared instance even when no tracker was created.
        mGa.setDryRun(GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initializeGa();

        RaygunClient.Init(getApplicationContext());

        // Runs after Init so the handler is attached to a client that already has the application
        // context.
        RaygunClient.AttachExceptionHandler();

        // Parse push is only set up when an application id is configured
        if (getString(R.string.VBM_application_id_ps).length() > 0) {

            Parse.initialize(this, getString(R.string.VBM_application_id_ps), getString(R.string.VBM_client_id_ps));
            PushService.setDefaultPushCallback(this, MainActivity.class);
            // Saves the device installation asynchronously so onCreate does not wait on the
            // network.
            ParseInstallation.getCurrentInstallation().saveInBackground();


        }


    }

    public static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }

    /**
     * Replaces whatever initializeGa set; passing null makes hasTracker return false.
     */
    public static void setTracker(Tracker tracker) {
        mTracker = tracker;
    }

    public static boolean hasTracker() {
        return (mTracker != null);
    }

}
