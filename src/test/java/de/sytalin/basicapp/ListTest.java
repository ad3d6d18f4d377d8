/*
 * Tests the list screens fed from the menu JSON and from SQLite databases: their rows and colours,
 * search, detail screens, sharing, the content-folder mark and the two-pane layout of large
 * screens. Each test boots a fresh app and main screen, then picks a drawer entry with
 * Host.choose. Searches change the list in work that comes back to the main looper, so the tests
 * wait on the adapter count with Host.idleUntil. On a phone a row tap only records a start of
 * VbmListDetailActivity, which openStartedDetail then builds; on sw600dp the detail is shown
 * inside the main activity. The share intent is read by reflection from appcompat's chooser model.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.VbmListFragment;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.torsafen.renoapp.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Lists from the menu JSON and from SQLite. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.boot();
        activity = Host.startMain();
    }

    /**
     * Works only while a VbmListFragment fills the content frame; the cast fails otherwise.
     */
    private ListView shownList() {
        return ((VbmListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    /**
     * Rows of JSON and of SQLite lists are both MenuConfigItem, so this serves either kind.
     */
    private static String titleOf(ListView list, int position) {
        return ((MenuConfigItem) list.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Menu titles are CharSequences, hence contentEquals; a missing item throws instead of giving
     * null, so the test fails at the lookup.
     */
    static MenuItem menuItem(Toolbar toolbar, String title) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** What the share action offers (appcompat keeps it in its package-private chooser model). */
    static Intent sharedIntent(Context context) throws Exception {
        // The chooser model class is package-private, so its public get and getIntent still need
        // setAccessible before they can be invoked from here.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        // Asking with the default share history file name yields the model the ShareActionProvider
        // writes to, so it holds the intent the screen set.
        Object model = get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(model);
    }

    /**
     * Turns the recorded detail intent into a built activity and runs its queued work, as a device
     * would after startActivity.
     */
    private VbmListDetailActivity openStartedDetail() {
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VbmListDetailActivity screen = Robolectric.buildActivity(VbmListDetailActivity.class, detail).setup().get();
        Host.idle();
        return screen;
    }

    @Test
    public void jsonListRowOpensItsDetail() {
        // Position 1 is a JSON list with three rows.
        Host.choose(activity, 1);
        ListView list = shownList();
        assertEquals(3, list.getAdapter().getCount());
        // getView with no view to reuse inflates a fresh row, so the text and colour checked are
        // those the adapter sets.
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("Wände streichen", title.getText().toString());
        assertEquals(Color.parseColor("#212121"), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFF3E0"), ((ColorDrawable) list.getBackground()).getColor());

        shadowOf(list).performItemClick(0);
        VbmListDetailActivity screen = openStartedDetail();

        assertEquals("Wände streichen", screen.getSupportActionBar().getTitle().toString());
        HtmlFragment page = (HtmlFragment) screen.getFragmentManager().findFragmentById(R.id.vbm_list_detail_container);
        assertTrue(shadowOf(page.getVbmWebview()).getLastLoadDataWithBaseURL().data.contains("Erst abkleben"));
        // The ad container holds exactly one child, the banner view the detail screen adds.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.adView_container)).getChildCount());
        WebView web = page.getVbmWebview();
        // On the detail screen an in-app link is taken (true) but only raises the Fehler toast,
        // since there is no drawer list here to switch to.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "de.torsafen.renoapp://core/Lexikon/Grundierung"));
        assertEquals("an entry's link can't be followed here", "Fehler", ShadowToast.getTextOfLatestToast());
        // Home in the action bar finishes the detail screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sqliteListSearchesByTitleAndSharesTheChosenRow() throws Exception {
        // Position 2 is the SQLite list, four rows unfiltered.
        Host.choose(activity, 2);
        final ListView list = shownList();
        assertEquals(4, list.getAdapter().getCount());

        MenuItem search = menuItem((Toolbar) activity.findViewById(R.id.toolbar), "Suche");
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // false means the query is typed, not submitted, and typing alone filters; the upper-case
        // GRUND finding Grundierung shows the match ignores case.
        searchView.setQuery("GRUND", false);
        // Waits up to 500 rounds of 10 ms, about five seconds, and returns without failing, so the
        // assertion after it reports a filter that never arrived.
        Host.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Grundierung", titleOf(list, 0));
        // Collapsing the search view brings back all four rows.
        search.collapseActionView();
        Host.idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(4, list.getAdapter().getCount());

        search.expandActionView();
        searchView.setQuery("kleister", false);
        Host.idleUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        VbmListDetailActivity screen = openStartedDetail();

        assertEquals("Tapetenkleister", screen.getSupportActionBar().getTitle().toString());
        HtmlFragment page = (HtmlFragment) screen.getFragmentManager().findFragmentById(R.id.vbm_list_detail_container);
        String html = shadowOf(page.getVbmWebview()).getLastLoadDataWithBaseURL().data;
        // The detail page holds more than the row's own text, so text before and after it is
        // checked too.
        assertTrue(html.contains("Aus dem Lexikon") && html.contains("Klebt Tapeten") && html.contains("ohne Gewähr"));
        // The share intent carries the row three ways: the title as subject, the stripped text,
        // and the HTML with the app's style block in front.
        Intent share = sharedIntent(screen);
        assertEquals("Tapetenkleister", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Klebt Tapeten an die Wand.\n", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("<style  type=\"text/css\">body{font-family:sans-serif;color:#212121;} h1{color:#E65100;}</style>"
                + "<p>Klebt Tapeten an die Wand.</p>", share.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenShowsListAndDetailSideBySide() throws Exception {
        // On sw600dp choosing the entry already shows the first row's detail, and a row tap swaps
        // it in place without starting any activity.
        Host.choose(activity, 1);
        assertEquals("Wände streichen", shownDetailTitle());
        shadowOf(shownList()).performItemClick(2);
        Host.idle();
        assertEquals("Fliesen verfugen", shownDetailTitle());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Host.choose(activity, 2);
        assertEquals("Dispersionsfarbe", shownDetailTitle());
        // In two-pane mode the share action belongs to the main activity and follows the row
        // shown.
        assertEquals("Dispersionsfarbe", sharedIntent(activity).getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(shownList()).performItemClick(1);
        Host.idle();
        assertEquals("Grundierung", sharedIntent(activity).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Reads the title argument the detail fragment in the two-pane container was created with.
     */
    private String shownDetailTitle() {
        HtmlFragment detail = (HtmlFragment) activity.getFragmentManager().findFragmentById(R.id.item_detail_container);
        return detail.getArguments().getString("title");
    }

    @Test
    public void contentMarkLeadsToTheContentFolder() throws Exception {
        // The @content@ mark moves an image from the core folder to the content folder and is
        // dropped from the name; a bare name stays in core; both get the .png suffix.
        assertEquals("/VBM_config/VBMAppContent/VBMUIImages/pinsel.png", new MenuConfigItem("x", "@content@pinsel", "", "", "", null).getImagePath());
        assertEquals("/VBM_config/VBMAppCore/VBMUIImages/pinsel.png", new MenuConfigItem("x", "pinsel", "", "", "", null).getImagePath());
        assertFalse(new MenuConfigItemDetail("HtmlContent", "@content@info.html", null, "").isCore());

        // The core lexicon is copied into the content folder, so a database known to start with
        // Dispersionsfarbe is read through its @content@ name.
        File contentDb = new File(activity.getFilesDir(), "VBM_config/VBMAppContent/VBMSQLite/werkzeug.sqlite");
        contentDb.getParentFile().mkdirs();
        Files.copy(new File(activity.getFilesDir(), "VBM_config/VBMAppCore/VBMSQLite/lexikon.sqlite").toPath(), contentDb.toPath());
        VbmListFragment list = VbmListFragment.newInstance("@content@werkzeug.sqlite", "Werkzeug", "", "", activity.getFilesDir().getAbsolutePath());
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, list).commit();
        Host.idle();
        MenuConfigItem row = (MenuConfigItem) list.getListView().getAdapter().getItem(0);
        assertEquals("Dispersionsfarbe", row.getTitle());
        // Rows of a content database carry the mark on: their details are not core, and their
        // image is the bare @content@ prefix.
        assertFalse(row.getDetail().isCore());
        assertEquals("@content@", row.getImage());
    }

    @Test
    public void searchIsClearedWhenTheListShowsAgain() throws Exception {
        Host.choose(activity, 2);
        MenuItem search = menuItem((Toolbar) activity.findViewById(R.id.toolbar), "Suche");
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("spachtel", false);
        Host.idleUntil(() -> shownList().getAdapter().getCount() == 1);

        // Choosing another entry puts the SQLite list on the back stack; popping shows it again,
        // and it has to come back unfiltered.
        Host.choose(activity, 1);
        activity.getFragmentManager().popBackStack();
        Host.idle();
        // idle runs the pop, then the reload is awaited like any search result.
        Host.idleUntil(() -> shownList().getAdapter().getCount() == 4);
        assertEquals(4, shownList().getAdapter().getCount());
    }

    @Test
    public void strippedContentKeepsLineBreaksAndDropsStyleAndScript() {
        // Style and script blocks go with their text, b tags are dropped, and the ends of p and
        // div and each br become newlines.
        MenuConfigItemDetail detail = new MenuConfigItemDetail("HtmlContent", "", null,
                "<style>p{color:red}</style><p>Erst <b>abkleben</b></p><div>dann<br/>streichen</div><script>x()</script>");
        assertEquals("Erst abkleben\ndann\nstreichen\n", detail.getStrippedContent());
        // Newlines inside style and script blocks go with them, leaving only the paragraph's line.
        detail.setContent("<style>\np{color:red}\n</style><p>Erst</p><script>\nx()\n</script>");
        assertEquals("Erst\n", detail.getStrippedContent());
    }
}
