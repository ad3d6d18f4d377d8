/*
 * Checks how pages shown in the main screen's content frame handle their links, by calling the
 * WebView's client directly instead of loading anything. Each test starts from Host.boot and
 * Host.startMain, so the start page is already shown as an HtmlFragment. shownPage fetches the
 * shown WebView, and follow hands a URL to its WebViewClient.shouldOverrideUrlLoading, whose
 * result says whether the app took the link. Outcomes are read back from Robolectric's records:
 * the last loaded data or URL, the started activities and the latest toast.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.VbmListFragment;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.torsafen.renoapp.R;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** HTML pages and their links. */
@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // boot has to come before startMain, because it clears singletons left by an earlier test
        // and sets the device id before the activity is built.
        Host.boot();
        activity = Host.startMain();
    }

    /**
     * Casts the content frame's fragment, so this works only while a page is shown, not a list.
     */
    private WebView shownPage() {
        return ((HtmlFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getVbmWebview();
    }

    /**
     * Calls the client the page installed, as the WebView would on a tap; true means the app
     * handled the link instead of letting the view load it.
     */
    private static boolean follow(WebView page, String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void inAppLinkOfTheStartPageOpensTheListRowItNames() {
        // The start page arrives through loadDataWithBaseURL, so its HTML comes from that record
        // and the link is taken from it rather than written here; Jsoup's attr gives the href of
        // the first matching anchor.
        String html = shadowOf(shownPage()).getLastLoadDataWithBaseURL().data;
        String link = Jsoup.parse(html).select("a[href^=de.torsafen.renoapp://core/]").attr("href");

        assertTrue(follow(shownPage(), link));
        // Runs whatever work the link queued on the main looper before the content frame is
        // checked.
        Host.idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof VbmListFragment);
        assertEquals("Lexikon", activity.getSupportActionBar().getTitle().toString());
        // The link names a list and one of its rows, so besides showing the list the app starts
        // the row's detail screen with the row title as an extra.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VbmListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Grundierung", detail.getStringExtra("title"));
    }

    @Test
    public void pageOfTheContentFolderShowsItsFile() {
        // Position 3 is the entry whose page comes from the content folder; the base URL ending in
        // that folder lets relative references such as the script file resolve there.
        Host.choose(activity, 3);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(shownPage()).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("Diese Inhalte kommen aus dem Inhaltsordner"));
        assertTrue(loaded.baseUrl.endsWith("/VBM_config/VBMAppContent/VBMHtmlContent/"));
        assertTrue(loaded.data.contains("vbmfunctions_android.js"));
    }

    @Test
    public void unknownEntryInALinkSaysFehler() {
        // The entry name is one the menu lacks; the return value is ignored because only the toast
        // and the unchanged content frame matter here.
        follow(shownPage(), "de.torsafen.renoapp://core/Gibt%20es%20nicht/x");

        assertEquals("Fehler", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HtmlFragment);
    }

    @Test
    public void webPageLoadsLinksOfItsDomainInPlaceAndHandsOthersOn() {
        // A page built from a web address rather than a file replaces the start page, so its
        // client sorts links by domain.
        MenuConfigItemDetail web = new MenuConfigItemDetail("HtmlContent", "https://www.example.org/ratgeber/", null, "");
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, HtmlFragment.newInstance(web, "Web")).commit();
        Host.idle();
        WebView page = shownPage();
        assertEquals("https://www.example.org/ratgeber/", shadowOf(page).getLastLoadedUrl());

        // A subdomain of the same domain counts as the page's own and loads in the same view.
        follow(page, "https://shop.example.org/angebote");
        assertEquals("https://shop.example.org/angebote", shadowOf(page).getLastLoadedUrl());

        // A link to another domain is not loaded in place; it leaves as an ACTION_VIEW intent for
        // another app.
        follow(page, "https://www.andere-seite.example/");
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.andere-seite.example/", outside.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the openblank link ends in the app's not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow(page, "https://www.example.org/?openblank=true");
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
