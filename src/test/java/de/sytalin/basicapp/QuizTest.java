/*
 * Drives QuizActivity under Robolectric through whole quiz runs. A run goes from choosing a
 * category through the timed questions and the evaluation to entering a name and saving the score
 * to a QuizServer on a local port. Other tests cover back handling, rotation and restart. Before
 * every test the static Quiz.KEYURL is pointed at that server, and the activity is built from the
 * intent the main screen started. Helpers click views and settle the main looper with Host.idle,
 * and they move the looper clock forward to make the question countdown tick. Answers are ticked
 * by matching the shown question text against the quiz's shuffled questions, so the tests don't
 * depend on the random order.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sytalin.basicapp.fragments.VBMWebInterface;
import de.sytalin.basicapp.quiz.QuizActivity;
import de.sytalin.basicapp.quiz.fragments.CategoryFragment;
import de.sytalin.basicapp.quiz.fragments.EvaluationFragment;
import de.sytalin.basicapp.quiz.fragments.HighscoreFragment;
import de.sytalin.basicapp.quiz.fragments.OverviewFragment;
import de.sytalin.basicapp.quiz.fragments.QuizFragment;
import de.sytalin.basicapp.quiz.fragments.ResultFragment;
import de.sytalin.basicapp.quiz.model.Answer;
import de.sytalin.basicapp.quiz.model.Category;
import de.sytalin.basicapp.quiz.model.Question;
import de.sytalin.basicapp.quiz.model.Quiz;
import de.sytalin.basicapp.standin.QuizServer;
import de.torsafen.renoapp.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The quiz with its highscore on the (stand-in) quiz server. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * Opened in start with Quiz.KEYKEY and closed in stop after every test.
     */
    private QuizServer server;
    /**
     * Replaced in quizGoesOnWhereItWasAfterARestart, so the helpers always go through
     * controller.get() instead of keeping an activity reference.
     */
    private ActivityController<QuizActivity> controller;

    @Before
    public void start() throws Exception {
        Host.boot();
        // Quiz.KEYURL is static, so it has to be set before the activity is built. Each test
        // overwrites the value the previous test left.
        server = new QuizServer(Quiz.KEYKEY);
        Quiz.KEYURL = server.keyUrl();
        // Choosing entry 4 on the main screen is expected to start the quiz. The intent it started
        // is taken from the application shadow and reused to build QuizActivity, so the activity
        // gets the same extras.
        Host.choose(Host.startMain(), 4);
        Intent quiz = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(QuizActivity.class, quiz).setup();
        Host.idle();
    }

    @After
    public void stop() {
        server.close();
    }

    private QuizActivity quizActivity() {
        return controller.get();
    }

    /**
     * Screens are identified by the class of the fragment in the detail container. Fragments
     * elsewhere are ignored.
     */
    private Fragment shown() {
        return quizActivity().getFragmentManager().findFragmentById(R.id.vbm_quiz_detail_container);
    }

    private View view(int id) {
        return quizActivity().findViewById(id);
    }

    private void click(int id) {
        // performClick runs the listener at once. The Host.idle that follows settles any fragment
        // transaction or dialog the listener posted before the next view lookup.
        view(id).performClick();
        Host.idle();
    }

    /**
     * Advances the paused main looper's clock and runs the tasks that fall due in that time. This
     * ticks the question countdown without real waiting.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** From the overview to the questions of the category at the given index. */
    private void startWithCategory(int index) {
        // The index counts the CheckBox children of the category list in layout order. Index 1 is
        // the category the first test expects to be named Material.
        click(R.id.btn_quizstarter_start);
        ((CheckBox) ((LinearLayout) view(R.id.quiz_category_list)).getChildAt(index)).setChecked(true);
        click(R.id.btn_quiz_category_start);
    }

    private Question shownQuestion() {
        // The question order is shuffled, so the shown text is compared with every question of the
        // quiz. Text that matches none fails the test instead of returning null.
        String shown = ((TextView) view(R.id.text_quiz_question)).getText().toString();
        for (Question question : quizActivity().getQuiz().getShuffeledQuestions()) {
            if (question.getQuestion().equals(shown)) {
                return question;
            }
        }
        throw new AssertionError("not a question of the quiz: " + shown);
    }

    /** Ticks the answers that are solutions, or those that are not. */
    private void tick(boolean solutions) {
        LinearLayout answers = (LinearLayout) view(R.id.quiz_question_answers);
        List<Answer> model = shownQuestion().getAnswers();
        // Relies on the answer CheckBoxes being in the same order as getAnswers(). tick(true)
        // checks exactly the solutions and tick(false) exactly the wrong answers; every other box
        // ends up unchecked.
        for (int i = 0; i < model.size(); i++) {
            ((CheckBox) answers.getChildAt(i)).setChecked(model.get(i).isSolution() == solutions);
        }
    }

    @Test
    public void quizRunsFromCategoryToHighscore() throws Exception {
        // Three questions of category 1 are answered. The first two get their solutions and the
        // third gets only its wrong answers.
        startWithCategory(1);
        assertTrue(shown() instanceof QuizFragment);
        assertEquals("Frage 1 von 3", ((TextView) view(R.id.text_quiz_question_number)).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals("Material", shownQuestion().getCategoryName());
            // After 5 of the 30 seconds the countdown reads 25.
            wait(5);
            assertEquals("Noch 25 Sekunden", ((TextView) view(R.id.text_quiz_question_countdown)).getText().toString());
            tick(i < 2);
            click(R.id.btn_quiz_question_next);
        }

        assertTrue(shown() instanceof EvaluationFragment);
        // Two of three correct is 66.7 %, which is shown as 66, so the percentage is cut off
        // rather than rounded.
        assertEquals("66 % richtig", ((TextView) view(R.id.text_quiz_evaluation_percentage)).getText().toString());
        TextView message = (TextView) view(R.id.text_quiz_evaluation_message);
        assertEquals("Glückwunsch, Sie haben bestanden!", message.getText().toString());
        // The pass message's colour is part of the expected result, not only its text.
        assertEquals(Color.parseColor("#2E7D32"), message.getCurrentTextColor());
        LinearLayout evaluation = (LinearLayout) view(R.id.quiz_evaluation_list);
        // The list holds the percentage, the message and one entry per wrong question. With one
        // wrong question of three, that makes 3 children.
        assertEquals("percentage, message and the one wrong question", 3, evaluation.getChildCount());
        assertTrue(((TextView) evaluation.getChildAt(2)).getText().toString().contains("\nRichtig: "));

        click(R.id.btn_quiz_evaluation_result);
        // 70 = 2 × 35. This fits 10 points plus one per remaining second (25 left after 5 of 30),
        // the same rule answerCountsOnlyWhenExactlyTheSolutionsAreChosenInTime asserts as 10 + 20.
        assertEquals("70", ((TextView) view(R.id.text_quiz_result_achievedPoints)).getText().toString());
        ((EditText) view(R.id.editText_quiz_name)).setText("Jörg Lüdecke");
        click(R.id.btn_quiz_result_Save);

        assertTrue(shown() instanceof HighscoreFragment);
        // Reads the list straight from the server's JSONP endpoint. The saved name must be the
        // only entry, with exactly the points shown.
        try (InputStream list = new URL("http://" + server.authority() + "/highscore/list?quiz=quiz&callback=cb").openStream()) {
            assertEquals("cb([{\"name\":\"Jörg Lüdecke\",\"points\":70}])", new String(list.readAllBytes(), StandardCharsets.UTF_8));
        }
        android.webkit.WebView page = (android.webkit.WebView) view(R.id.quiz_highscore_webview);
        // The highscore page must call showScores on the bridge from its own script.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("vbmapp.getQuizApi('showScores')"));
        ((VBMWebInterface) shadowOf(page).getJavascriptInterface("vbmapp")).getQuizApi("showScores");
        Host.idle();
        // The answer goes back into the page as a javascript: URL. It carries JSON with error
        // false and the server's highscore address.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:web2native.returnValue('{\"error\":false,\"url\":\"http://" + server.authority() + "/highscore\""));
    }

    /**
     * Answer texts are the question text followed by their index, so question A0 with one answer
     * gets the answer A00. Every question is worth 10 points.
     */
    private static Question question(String text, boolean... solutions) {
        List<Answer> answers = new ArrayList<>();
        for (boolean solution : solutions) {
            answers.add(new Answer(text + answers.size(), null, solution));
        }
        return new Question(text, 10, "", answers, null, null);
    }

    /**
     * Each question has a single answer, which is the solution. The names A0, A1, … keep the
     * questions distinct.
     */
    private static Category category(String name, int questions) {
        List<Question> list = new ArrayList<>();
        for (int i = 0; i < questions; i++) {
            list.add(question(name + i, true));
        }
        return new Category(name, list);
    }

    @Test
    public void questionsAreSpreadOverTheCategoriesAndTheRestIsFilledUp() {
        // 7 questions in three categories and 5 wanted, with C holding only one question. Even so,
        // every category must be represented.
        List<Category> categories = Arrays.asList(category("A", 3), category("B", 3), category("C", 1));
        Quiz quiz = new Quiz(5, "#00FF00", "#FF0000", "", categories, "");
        List<Question> chosen = quiz.setRandomActiveQuestions(categories);

        // Five distinct entries in the set means no question was drawn twice.
        assertEquals(5, new HashSet<>(chosen).size());
        HashSet<String> names = new HashSet<>();
        for (Question question : chosen) {
            names.add(question.getCategoryName());
        }
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), names);

        List<Category> few = Arrays.asList(category("D", 2), category("E", 1));
        // Asking for 10 when only 3 questions exist returns those 3, without repeats or an error.
        assertEquals(3, new Quiz(10, "", "", "", few, "").setRandomActiveQuestions(few).size());
    }

    @Test
    public void quizDoesNotStartWithoutACategory() {
        // Start is clicked with no category ticked.
        click(R.id.btn_quizstarter_start);
        click(R.id.btn_quiz_category_start);

        assertTrue(shown() instanceof CategoryFragment);
        // The quiz stays on the category screen and shows the hint instead.
        assertEquals(View.VISIBLE, view(R.id.text_quiz_category_hint).getVisibility());
    }

    @Test
    public void answerCountsOnlyWhenExactlyTheSolutionsAreChosenInTime() {
        // The first question gets all its solutions plus its last answer. The test relies on that
        // last answer not being a solution, so the choice is more than the solutions and must not
        // count.
        startWithCategory(1);
        Question extra = shownQuestion();
        tick(true);
        ((CheckBox) ((LinearLayout) view(R.id.quiz_question_answers)).getChildAt(extra.getAnswers().size() - 1)).setChecked(true);
        click(R.id.btn_quiz_question_next);
        // The second question is ticked correctly but next is never clicked. After 30 seconds the
        // time runs out and the quiz moves on by itself, so the answer is marked as given but
        // scores nothing.
        Question late = shownQuestion();
        tick(true);
        wait(30);
        assertEquals("time is up: on to the last question", "Frage 3 von 3", ((TextView) view(R.id.text_quiz_question_number)).getText().toString());
        Question inTime = shownQuestion();
        tick(true);
        // The third question is answered with 20 of 30 seconds left, which gives 10 + 20 = 30
        // points.
        wait(10);
        click(R.id.btn_quiz_question_next);

        assertTrue(extra.isAnswered() && !extra.isCorrectAnswered() && extra.getPointsAchieved() == 0);
        assertTrue(late.isAnswered() && !late.isCorrectAnswered() && late.getPointsAchieved() == 0);
        assertTrue(inTime.isCorrectAnswered());
        assertEquals(10 + 20, inTime.getPointsAchieved());
        // The expected 10 equals the base points of the one correct question, without the 20 bonus
        // counted in getPointsAchieved.
        assertEquals(10, quizActivity().getQuiz().getResultNoHighscore());
        assertTrue(shown() instanceof EvaluationFragment);
    }

    @Test
    public void saveRefusesAnEmptyNameAndReportsARefusedKey() throws Exception {
        // Clicking next three times without ticking anything passes all three questions and
        // reaches the evaluation.
        startWithCategory(0);
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_quiz_question_next);
        }
        click(R.id.btn_quiz_evaluation_result);
        EditText name = (EditText) view(R.id.editText_quiz_name);
        // A name made only of blanks is refused like an empty one. The field shows an error and
        // the screen does not change.
        name.setText("  ");
        click(R.id.btn_quiz_result_Save);
        assertEquals("Bitte Name eingeben", name.getError().toString());
        assertTrue(shown() instanceof ResultFragment);

        // A second server whose key differs from Quiz.KEYKEY. With KEYURL pointed at it, saving
        // ends in the error dialog. The try block closes it; the first server is closed in stop.
        try (QuizServer otherSecret = new QuizServer("ANOTHER_KEY")) {
            Quiz.KEYURL = otherSecret.keyUrl();
            name.setText("Anna");
            click(R.id.btn_quiz_result_Save);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            assertTrue(shadowOf(error).getMessage().toString().startsWith("Highscore konnte nicht gespeichert werden!"));

            // After the dialog is dismissed, the highscore is opened from the start screen.
            error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.idle();
            click(R.id.btn_quizstarter_highscore);
            android.webkit.WebView page = (android.webkit.WebView) view(R.id.quiz_highscore_webview);
            ((VBMWebInterface) shadowOf(page).getJavascriptInterface("vbmapp")).getQuizApi("showScores");
            Host.idle();
            // With KEYURL still on the other server, showScores makes the page call noConnection()
            // instead of returning a value.
            assertEquals("javascript:noConnection();", shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void backDuringTheQuestionsAsksBeforeLeaving() {
        startWithCategory(0);
        // Back on a question opens the leave dialog. Its negative button keeps the quiz running.
        quizActivity().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(quizActivity().getString(R.string.quiz_leave_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(shown() instanceof QuizFragment);

        // The positive button returns to the overview inside the same activity instead of
        // finishing it.
        quizActivity().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(shown() instanceof OverviewFragment);
        assertTrue(!quizActivity().isFinishing());
    }

    @Test
    public void savingGoesOnAcrossARotation() {
        startWithCategory(0);
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_quiz_question_next);
        }
        click(R.id.btn_quiz_evaluation_result);
        ((EditText) view(R.id.editText_quiz_name)).setText("Anna");
        // Tasks given to the AsyncTask executor are collected in running instead of being run, so
        // the save is still pending while the activity is recreated. No Host.idle is called after
        // this click for the same reason.
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        view(R.id.btn_quiz_result_Save).performClick();
        // The progress dialog belongs to the old window, so recreate must dismiss it and show a
        // new one for the new activity.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();

        assertFalse("gone with the old window", progress.isShowing());
        assertTrue("shown again on the new one", ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        // The queued save is run only after the rotation, so its result has to reach the new
        // activity. This assumes the save is the first task that was queued.
        running.get(0).run();
        Host.idle();
        assertTrue(shown() instanceof HighscoreFragment);
    }

    @Test
    public void questionKeepsItsNumberThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new Question("Frage", 10, "", new ArrayList<>(), null, "7").writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads back what writeToParcel wrote, including the number
        // passed as the last constructor argument.
        parcel.setDataPosition(0);
        assertEquals("7", Question.CREATOR.createFromParcel(parcel).getNumber());
    }

    @Test
    public void quizGoesOnWhereItWasAfterARestart() {
        // One question is done and 10 seconds have passed on the second.
        startWithCategory(0);
        click(R.id.btn_quiz_question_next);
        String question = shownQuestion().getQuestion();
        wait(10);

        Bundle saved = new Bundle();
        // The saved state goes through a real Parcel, so everything in it must survive parceling.
        // The new activity gets the old intent and the bundle read back.
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller = Robolectric.buildActivity(QuizActivity.class, controller.getIntent()).setup(parcel.readBundle(getClass().getClassLoader()));
        Host.idle();

        assertEquals("Frage 2 von 3", ((TextView) view(R.id.text_quiz_question_number)).getText().toString());
        assertEquals(question, ((TextView) view(R.id.text_quiz_question)).getText().toString());
        // The countdown resumes at 20, not 30, so the 10 seconds spent before the restart are
        // kept.
        assertEquals("Noch 20 Sekunden", ((TextView) view(R.id.text_quiz_question_countdown)).getText().toString());
        click(R.id.btn_quiz_question_next);
        assertEquals("Frage 3 von 3", ((TextView) view(R.id.text_quiz_question_number)).getText().toString());
    }
}
