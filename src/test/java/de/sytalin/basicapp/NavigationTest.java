/*
 * Tests the drawer and the back key on the main screen. Back first steps through the shown page's
 * WebView history, then through the fragment back stack, and only then finishes. The quiz entry
 * starts another activity and leaves the checked drawer entry alone, and a recreated screen
 * restores its entry without starting anything again. Each test boots the app and launches the
 * main screen; content reads whatever fragment fills the content frame.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.VbmListFragment;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.quiz.QuizActivity;
import de.torsafen.renoapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The drawer and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.boot();
        activity = Host.startMain();
    }

    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerEntryShowsItsContentAndBackStepsThroughPageHistoryThenEntries() {
        // Three entries pushed into the start page's WebView history give it somewhere to go back
        // to, so the first back has to step the page rather than leave.
        WebView start = ((HtmlFragment) content()).getVbmWebview();
        shadowOf(start).pushEntryToHistory("file:///start.html");
        shadowOf(start).pushEntryToHistory("https://www.example.org/");
        shadowOf(start).pushEntryToHistory("https://www.example.org/tipps");
        activity.onBackPressed();
        Host.idle();
        assertFalse("the page's own history goes first", activity.isFinishing());
        // The back stack still holds its one entry, so that press popped no fragment either.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        // Choosing an entry replaces the content, sets the title and checks that entry in the
        // drawer list.
        Host.choose(activity, 1);
        assertTrue(content() instanceof VbmListFragment);
        assertEquals("Ratgeber", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((ListView) activity.findViewById(R.id.listview_drawer)).isItemChecked(1));

        // This back pops to the start page without stepping its WebView history, and the next back
        // finishes the activity.
        activity.onBackPressed();
        Host.idle();
        assertTrue("the hidden page's history is not the shown entry's", content() instanceof HtmlFragment);
        activity.onBackPressed();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quizEntryStartsTheQuizScreen() {
        // Position 4 is the quiz: it opens as its own activity with the menu config as a
        // Parcelable extra, and the drawer keeps position 0 checked because the main content did
        // not change.
        Host.choose(activity, 4);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Quiz", started.getStringExtra("title"));
        assertEquals("quiz.json", ((MenuConfigItemDetail) started.getParcelableExtra("config")).getUrl());
        assertTrue(((ListView) activity.findViewById(R.id.listview_drawer)).isItemChecked(0));
    }

    @Test
    public void recreatedScreenKeepsItsEntryAndOpensNothingAgain() {
        // A controller is kept because recreate is called on it; the activity from the setup
        // method is replaced by the recreated one below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.choose(main.get(), 1);
        shadowOf(((VbmListFragment) main.get().getFragmentManager().findFragmentById(R.id.content_frame)).getListView()).performItemClick(2);
        Host.choose(main.get(), 4);
        // Empties the record of started activities so that any start after recreation shows up as
        // new.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the list row's detail and the quiz
        }

        // recreate passes saved instance state to a new activity; idle then runs the restored
        // fragments' queued work.
        activity = main.recreate().get();
        Host.idle();

        assertEquals("neither the quiz nor the row's detail again", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(content() instanceof VbmListFragment);
        // The two back stack entries survive recreation along with the list and its title.
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("Ratgeber", activity.getSupportActionBar().getTitle().toString());
    }
}
