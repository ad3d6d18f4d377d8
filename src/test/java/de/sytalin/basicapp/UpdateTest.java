/*
 * Exercises content updates from an UpdateServer that serves zip files from a temporary folder.
 * Its address is stored as the update_server preference before each test. The helpers write
 * version 2 zips, start MainActivity, run the update check, accept the offered update and then run
 * the services once more for the download. Host.completeDownloads finishes the downloads, after
 * which the tests check the stored versions, the unpacked files, the restart intent or the retry
 * offer. The last test checks that "no update" is silent at start but reported when the check is
 * asked for from the settings screen.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import de.sytalin.basicapp.services.UpdateService;
import de.sytalin.basicapp.standin.UpdateServer;
import de.torsafen.renoapp.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Content updates from the (stand-in) update server. */
@RunWith(Host.Runner.class)
public class UpdateTest {

    /**
     * Menu configuration for the core zip, with a single HTML item titled Neuigkeiten. The restart
     * test expects it as the first drawer entry.
     */
    private static final String MENU = "{\"NavigationStyles\":{\"BackgroundColor\":\"#90CAF9\",\"ListBackgroundColor\":\"#FFFFFF\","
            + "\"TextColor\":\"#000000\",\"TextColorHighlight\":\"#FFFFFF\",\"BackgroundColorHighlight\":\"#1565C0\",\"CssHTML\":\"\"},"
            + "\"Items\":[{\"Title\":\"Neuigkeiten\",\"Detail\":{\"Type\":\"HtmlContent\",\"URL\":\"\",\"content\":\"<p>Neu</p>\"}}]}";

    private File folder;
    private UpdateServer server;
    private SharedPreferences settings;

    @Before
    public void start() throws Exception {
        Host.boot();
        // Each test gets its own empty folder. The server serves whatever zips are written into
        // it.
        folder = Files.createTempDirectory("updates").toFile();
        server = new UpdateServer(folder);
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit rather than apply, so the address is already stored when the activity reads it.
        settings.edit().putString("update_server", server.authority()).commit();
    }

    @After
    public void stop() {
        server.close();
    }

    private static void ok(String message) {
        // Throws NullPointerException when no dialog has that message, because dialogSaying then
        // returns null.
        Host.dialogSaying(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Starts the app with version 2 on the server and accepts the offered update. */
    private MainActivity acceptVersion2() throws Exception {
        // Arguments after the file alternate between entry path and entry content. Here the
        // content zip holds version 2 and one HTML file.
        Host.zip(new File(folder, "VBMAppContent.zip"), "VBMAppContent/version.txt", "2", "VBMAppContent/VBMHtmlContent/info.html", "<p>Neu</p>");
        return acceptCore2();
    }

    private MainActivity acceptCore2() throws Exception {
        Host.zip(new File(folder, "VBMAppCore.zip"), "VBMAppCore/version.txt", "2", "VBMAppCore/VBMMenuConfig.json", MENU);
        MainActivity activity = Host.startMain();
        // The first run executes the update check that offers the update. After OK, the second run
        // executes what accepting started.
        Host.runStartedServices();
        ok(activity.getString(R.string.update_available));
        Host.runStartedServices();
        return activity;
    }

    @Test
    public void updateIsInstalledAndTheAppRestartsIntoIt() throws Exception {
        MainActivity activity = acceptVersion2();
        Host.completeDownloads();

        assertEquals("2", settings.getString("version_core", ""));
        assertEquals("2", settings.getString("version_content", ""));
        // Content is unpacked under VBM_config in the app's files folder.
        assertTrue(new File(activity.getFilesDir(), "VBM_config/VBMAppContent/VBMHtmlContent/info.html").exists());
        ok(activity.getString(R.string.update_install_end));
        // The end-of-install dialog's OK finishes the activity.
        assertTrue(activity.isFinishing());

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The restart intent carries restart=true. The restarted activity reads the new menu and
        // starts no further service.
        assertTrue(restart.getBooleanExtra("restart", false));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Host.idle();
        assertEquals("Neuigkeiten", ((ListView) restarted.findViewById(R.id.listview_drawer)).getAdapter().getItem(0));
        assertNull("no second check after the restart", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void coreUpdateAloneCompletesWithoutAnEarlierContentUrl() throws Exception {
        // A content URL stored from an earlier update must not hold up a core-only update. The
        // server has no content zip here, so content stays at 1 while core moves to 2.
        settings.edit().putString("update_url_content", "https://" + server.authority() + "/VBMAppContent.zip").commit();
        MainActivity activity = acceptCore2();
        Host.completeDownloads();

        assertEquals("2", settings.getString("version_core", ""));
        assertEquals("1", settings.getString("version_content", ""));
        ok(activity.getString(R.string.update_install_end));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadOffersARetryOfTheSameUpdate() throws Exception {
        acceptVersion2();
        // Deleting the core zip after accepting but before completeDownloads makes that download
        // fail.
        new File(folder, "VBMAppCore.zip").delete();
        Host.completeDownloads();

        // The version stays at 1. OK on the retry dialog starts UpdateService again with the core
        // type.
        assertEquals("1", settings.getString("version_core", ""));
        ok("Update fehlgeschlagen, erneut versuchen?");
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), retry.getComponent().getClassName());
        assertEquals(UpdateService.UPDATE_CORE, retry.getStringExtra("type"));
    }

    @Test
    public void noUpdateIsSilentAtStartAndSaidWhenAskedFor() throws Exception {
        MainActivity activity = Host.startMain();
        Host.runStartedServices();
        String noUpdate = activity.getString(R.string.no_update);
        // At start, with nothing newer on the server, neither the no-update dialog nor the update
        // dialog appears.
        assertNull(Host.dialogSaying(noUpdate));
        assertNull(Host.dialogSaying(activity.getString(R.string.update_available)));

        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // List item 3 of the settings screen asks for a check by hand.
        shadowOf(settingsScreen.getListView()).performItemClick(3);
        Host.runStartedServices();

        // The answer is shown, and only the settings screen closes; the main activity stays.
        assertTrue(Host.dialogSaying(noUpdate).isShowing());
        assertTrue(settingsScreen.isFinishing());
        assertFalse(activity.isFinishing());
    }
}
