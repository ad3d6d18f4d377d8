package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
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

/** Job 7: the quiz with its highscore on the (stand-in) quiz server. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private QuizServer server;
    private ActivityController<QuizActivity> controller;

    @Before
    public void start() throws Exception {
        Host.boot();
        server = new QuizServer(Quiz.KEYKEY);
        Quiz.KEYURL = server.keyUrl();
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

    private Fragment shown() {
        return quizActivity().getFragmentManager().findFragmentById(R.id.vbm_quiz_detail_container);
    }

    private View view(int id) {
        return quizActivity().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        Host.idle();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** From the overview to the questions of the category at the given index. */
    private void startWithCategory(int index) {
        click(R.id.btn_quizstarter_start);
        ((CheckBox) ((LinearLayout) view(R.id.quiz_category_list)).getChildAt(index)).setChecked(true);
        click(R.id.btn_quiz_category_start);
    }

    private Question shownQuestion() {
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
        for (int i = 0; i < model.size(); i++) {
            ((CheckBox) answers.getChildAt(i)).setChecked(model.get(i).isSolution() == solutions);
        }
    }

    @Test
    public void quizRunsFromCategoryToHighscore() throws Exception {
        startWithCategory(1);
        assertTrue(shown() instanceof QuizFragment);
        assertEquals("Frage 1 von 3", ((TextView) view(R.id.text_quiz_question_number)).getText().toString());
        for (int i = 0; i < 3; i++) {
            assertEquals("Material", shownQuestion().getCategoryName());
            wait(5);
            assertEquals("Noch 25 Sekunden", ((TextView) view(R.id.text_quiz_question_countdown)).getText().toString());
            tick(i < 2);
            click(R.id.btn_quiz_question_next);
        }

        assertTrue(shown() instanceof EvaluationFragment);
        assertEquals("66 % richtig", ((TextView) view(R.id.text_quiz_evaluation_percentage)).getText().toString());
        TextView message = (TextView) view(R.id.text_quiz_evaluation_message);
        assertEquals("Glückwunsch, Sie haben bestanden!", message.getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), message.getCurrentTextColor());
        LinearLayout evaluation = (LinearLayout) view(R.id.quiz_evaluation_list);
        assertEquals("percentage, message and the one wrong question", 3, evaluation.getChildCount());
        assertTrue(((TextView) evaluation.getChildAt(2)).getText().toString().contains("\nRichtig: "));

        click(R.id.btn_quiz_evaluation_result);
        assertEquals("70", ((TextView) view(R.id.text_quiz_result_achievedPoints)).getText().toString());
        ((EditText) view(R.id.editText_quiz_name)).setText("Anna");
        click(R.id.btn_quiz_result_Save);

        assertTrue(shown() instanceof HighscoreFragment);
        try (InputStream list = new URL("http://" + server.authority() + "/highscore/list?quiz=quiz&callback=cb").openStream()) {
            assertEquals("cb([{\"name\":\"Anna\",\"points\":70}])", new String(list.readAllBytes(), StandardCharsets.UTF_8));
        }
        android.webkit.WebView page = (android.webkit.WebView) view(R.id.quiz_highscore_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("vbmapp.getQuizApi('showScores')"));
        ((VBMWebInterface) shadowOf(page).getJavascriptInterface("vbmapp")).getQuizApi("showScores");
        Host.idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:web2native.returnValue('{\"error\":false,\"url\":\"http://" + server.authority() + "/highscore\""));
    }
}
