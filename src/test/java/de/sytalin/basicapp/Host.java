package de.sytalin.basicapp;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import de.sytalin.basicapp.helpers.NavigationHelper;
import de.torsafen.renoapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part under Robolectric: the device id, AsyncTasks run where they are started, the
 * services the app starts, and the download manager's work (Robolectric's only records requests).
 */
public final class Host {

    /**
     * Ids that completeDownloads has already handled, so a later call fetches only requests
     * enqueued since then. boot empties it for each test.
     */
    private static final Set<Long> downloadsDone = new HashSet<>();

    private Host() {
    }

    /** Call before the app runs: a fresh process, so no singleton of an earlier test is left. */
    public static void boot() throws ReflectiveOperationException {
        // Each class is cleared through any static field of its own type, whatever that field is
        // named, so a cached instance cannot outlive the previous test's application.
        for (Class<?> singleton : new Class<?>[] { LocalBroadcastManager.class, NavigationHelper.class }) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    // The fields are static, so the target object is null.
                    field.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // A fixed id, so whatever the app derives from it is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4a1f00d5e1c2b3a4");
        // The background part of an AsyncTask runs inline on the thread that starts it. Its result
        // is still posted to the main looper, so callers idle afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the provider under the "downloads" authority, where the app opens finished
        // downloads through Downloads.openFile.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        downloadsDone.clear();
    }

    /** Launches the app's main screen, behind the licence refusal as on any device. */
    public static MainActivity startMain() {
        // setup() runs create through resume. idle then runs what was posted during them, such as
        // AsyncTask results.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Lets the main looper run until the condition holds (work of other threads comes back there). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. It returns without failing when time
        // runs out, so the caller still asserts the condition itself.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The sleep gives other threads time to post their results, and idle then runs them on
            // the main looper.
            idle();
        }
    }

    /** The alert dialog shown with this message, if any. */
    public static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into the text "null" instead of throwing, so
            // such a dialog simply doesn't match.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        // null when no shown alert dialog carries exactly this message.
        return null;
    }

    /** Chooses a drawer entry as a tap does. */
    public static void choose(MainActivity activity, int position) {
        // performItemClick goes through the list's click listener as a tap does. idle runs what
        // the click posted.
        shadowOf((ListView) activity.findViewById(R.id.listview_drawer)).performItemClick(position);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service the app has started, until none is left. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idle first, so that services started by posted work are already queued.
        idle();
        Intent intent;
        // Each started intent is taken once. Services started while another one runs are picked up
        // in later rounds of this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // aimed at another app (the ads library binds to the Play Store), which this device lacks
                System.out.println("Not on this device: " + intent);
                continue;
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every service is built anew, so each one gets start id 1 and no flags.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            idle();
        }
    }

    /** Fetches each enqueued download to its destination, then tells the app it is complete. */
    public static void completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only ids 0 to 99 are looked at. A request with a higher id is never fetched or
        // announced.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            // add returns false for an id that was already handled, so repeated calls never fetch
            // or announce a download twice.
            if (request == null || !downloadsDone.add(id)) {
                continue;
            }
            // Any response other than 200 leaves the status failed and writes no file, but the
            // completion broadcast still goes out.
            int status = DownloadManager.STATUS_FAILED;
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                File destination = new File(shadowOf(request).getDestination().getPath());
                // Creates missing folders. Its result is ignored, so a failure shows only at the
                // write.
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is read into memory. Files.write replaces an existing file's
                    // content.
                    Files.write(destination.toPath(), in.readAllBytes());
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            // The status is set before the broadcast, so a receiver that looks up the request sees
            // the outcome.
            shadowOf(request).setStatus(status);
            // The broadcast the system would send. The receiver finds the request through
            // EXTRA_DOWNLOAD_ID.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
        }
    }

    /** Writes a zip of the given entries (name, content, name, content, ...). */
    public static void zip(File zipFile, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Entries come in name and content pairs. An odd count ends in
            // ArrayIndexOutOfBoundsException after the last name's entry is opened.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // UTF-8 bytes, so umlauts keep one fixed encoding whatever the platform default
                // is.
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * For HTTPS through the app's HttpClient: takes org.apache.http whole from httpclient, where
     * Robolectric would mix in android-all's stripped copies (its SSLSocketFactory lacks
     * SchemeSocketFactory, which httpclient's DefaultClientConnectionOperator calls).
     */
    public static class Runner extends RobolectricTestRunner {

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // the class as well: Robolectric reuses a sandbox whose configuration has the same
            // classes, whatever its packages
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    /** Back as on a device: Robolectric's own Activity.onBackPressed only finishes. */
    @Implements(Activity.class)
    public static class RealBack extends ShadowActivity {

        /**
         * Robolectric injects the activity this shadow stands for.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // @Direct reaches Activity's own code past this shadow. Calling
            // activity.onBackPressed() here would land back in this method.
            reflector(ActivityBack.class, activity).onBackPressed();
        }

        @ForType(Activity.class)
        interface ActivityBack {
            @Direct
            void onBackPressed();
        }
    }

    /** The download provider: opens a finished download's file. */
    public static class Downloads extends ContentProvider {

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
            // The last path segment must be a numeric download id. Anything else throws
            // NumberFormatException, and an unknown id gives a null request that fails on the next
            // line.
            DownloadManager.Request request = downloads.getRequest(Long.parseLong(uri.getLastPathSegment()));
            File file = new File(shadowOf(request).getDestination().getPath());
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up: all data comes from the shadow download manager.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only openFile serves data. The other operations return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
