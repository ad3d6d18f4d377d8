/*
 * Starts MainActivity under Robolectric and checks the first start. The tests cover the set-up
 * dialog, the drawer, the start page and the versions stored in the default preferences, as well
 * as the licence refusal dialog that covers the screen. The licence check answers through the main
 * looper, so each test calls Host.idle after setup before it looks for dialogs. The last test
 * follows the toolbar's first menu item into SettingsActivity and reads the version summaries
 * there.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.torsafen.renoapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, info screen and licence check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void freshStartSetsUpTheConfigurationAndShowsTheFirstEntryBehindTheLicenceRefusal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        // Host.dialogSaying finds a dialog by its message. A non-null result shows that the set-up
        // step ran.
        assertNotNull(Host.dialogSaying("Initialisierung abgeschlossen"));
        ListView drawer = (ListView) activity.findViewById(R.id.listview_drawer);
        // Five drawer entries, with the third titled Lexikon.
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Lexikon", drawer.getAdapter().getItem(2));
        assertEquals("Start", activity.getSupportActionBar().getTitle().toString());
        // Entry 0 is checked, and its HTML page sits in content_frame with the welcome text.
        assertTrue(drawer.isItemChecked(0));
        HtmlFragment page = (HtmlFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shadowOf(page.getVbmWebview()).getLastLoadDataWithBaseURL().data.contains("Willkommen"));
        // A fresh start records installed version 1 and core version 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LAST_INSTALLED_VERSION", 0));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("version_core", ""));

        // The refusal is showing and cannot be cancelled, so its buttons are the only way out.
        AlertDialog refusal = Host.dialogSaying(activity.getString(R.string.license_refused));
        assertTrue(refusal.isShowing());
        assertFalse(shadowOf(refusal).isCancelable());
    }

    @Test
    public void refusalOkClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        // The positive button ends the app by finishing the activity.
        Host.dialogSaying(activity.getString(R.string.license_refused)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoItemOpensTheVersions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Performing the first toolbar item starts SettingsActivity. The intent is taken from the
        // application's started activities.
        assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The package version is 1.0, and core and content are both 1, the same values the fresh
        // start stored.
        assertEquals("1.0", settings.findPreference("version_package").getSummary());
        assertEquals("1", settings.findPreference("version_core").getSummary());
        assertEquals("1", settings.findPreference("version_content").getSummary());
    }
}
