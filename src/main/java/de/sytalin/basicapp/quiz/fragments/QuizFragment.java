/*
 * Runs the question loop of the quiz held by the host activity. It shows the first unanswered
 * question of the shuffled list and counts down its time. On Next or on timeout it scores the
 * question, marks it answered and moves on, until none is left and the host shows the evaluation.
 * The countdown runs only between onResume and onPause. Stopping it writes the remaining time back
 * into the question, so the next start picks up from there. Checked boxes write straight into the
 * Answer objects.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;
import de.sytalin.basicapp.quiz.model.Answer;
import de.sytalin.basicapp.quiz.model.Question;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.io.File;
import java.util.List;

/**
 * Fragment for asking the active questions of the quiz, one after the other, each with a
 * countdown. The state of a question (answers chosen, time left) is kept in the question itself,
 * so a restarted activity goes on where it was.
 */
public class QuizFragment extends Fragment {

	View mView;
	TextView textNumber;
	TextView textCountdown;
	TextView textQuestion;
	ImageView imageQuestion;
	LinearLayout layoutAnswers;
	Button btnNext;
	Button btnLeave;

	QuizInterface parentQuizActivity;

	NavigationHelper navihelper;

	/**
	 * The question on screen. It is null once every question is answered, which keeps
	 * startCountdown from starting a timer.
	 */
	private Question question;
	/**
	 * Non-null only while a countdown runs. stopCountdown uses this to decide whether there is
	 * time to write back.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * The elapsed-realtime moment at which the current countdown reaches zero. The time left is
	 * taken from it rather than from the last tick, which can lag by almost a second.
	 */
	private long stopTime;

	/**
	 * The title travels in the arguments bundle, which the system keeps when it recreates the
	 * fragment.
	 */
	public static QuizFragment newInstance(String title) {
		QuizFragment f = new QuizFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast happens on attach, so a host without QuizInterface fails at once with a clear
		// message.
		try {
			parentQuizActivity = (QuizInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QuizInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//initialize Navigation
		navihelper = NavigationHelper.getInstance(getActivity().getApplicationContext(), getString(R.string.VBM_Core_Name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.quiz_fragment_question, container, false);
		mView.findViewById(R.id.quiz_question_topLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		mView.findViewById(R.id.quiz_question_bottomLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());

		textNumber = (TextView) mView.findViewById(R.id.text_quiz_question_number);
		textNumber.setTextColor(parentQuizActivity.getTextColors());
		textCountdown = (TextView) mView.findViewById(R.id.text_quiz_question_countdown);
		textCountdown.setTextColor(parentQuizActivity.getTextColors());
		textQuestion = (TextView) mView.findViewById(R.id.text_quiz_question);
		imageQuestion = (ImageView) mView.findViewById(R.id.img_quiz_question);
		layoutAnswers = (LinearLayout) mView.findViewById(R.id.quiz_question_answers);

		btnNext = (Button) mView.findViewById(R.id.btn_quiz_question_next);
		btnNext.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		btnNext.setTextColor(parentQuizActivity.getTextColors());
		btnNext.setCompoundDrawablesWithIntrinsicBounds(null, new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_start)}, navihelper), null, null);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next closes the question at once, scoring it with the time still left.
				closeQuestion();
			}
		});

		btnLeave = (Button) mView.findViewById(R.id.btn_quiz_question_leave);
		btnLeave.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		btnLeave.setTextColor(parentQuizActivity.getTextColors());
		btnLeave.setCompoundDrawablesWithIntrinsicBounds(null, new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_exit)}, navihelper), null, null);
		btnLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentQuizActivity.handleQuizBack();
			}
		});

		// onCreateView runs before onResume, so the question and its time are ready when
		// startCountdown reads them. If nothing is left, the field is null and no timer starts.
		showQuestion();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a fresh timer from the time stored in the question: 12.4 s left at
		// pause resumes at 12.4 s.
		startCountdown();
	}

	@Override
	public void onPause() {
		// Stopping saves what is left into the question, so time doesn't run while the fragment is
		// paused.
		stopCountdown();
		super.onPause();
	}

	/** shows the first question not yet answered; false when none is left */
	private boolean showQuestion() {
		List<Question> questions = parentQuizActivity.getQuiz().getShuffeledQuestions();
		// Reset first so that the field stays null when every question is answered.
		question = null;
		for (Question candidate : questions) {
			if (!candidate.isAnswered()) {
				question = candidate;
				break;
			}
		}
		if (question == null) {
			return false;
		}
		// A time left of zero is taken as a question not yet started and gets the full
		// COUNTDOWNTIME_QUIZQUESTIONS seconds in milliseconds. A question resumed after a restart
		// keeps its remaining time.
		if (question.getTimeLeft() == 0) {
			question.setTimeLeft(Quiz.COUNTDOWNTIME_QUIZQUESTIONS * 1000L);
		}

		// The position is the 1-based index in the whole list, answered questions included: the
		// third of ten shows 3 and 10.
		textNumber.setText(getString(R.string.quiz_question_of, questions.indexOf(question) + 1, questions.size()));
		textQuestion.setText(question.getQuestion());
		showSecondsLeft(question.getTimeLeft());

		// The image path is relative to the files folder. The image shows only if the question
		// names one and the file exists; otherwise GONE takes the view out of the layout.
		File image = new File(getActivity().getFilesDir().getAbsolutePath() + question.getImagePath());
		if (question.getImage() != null && question.getImage().length() > 0 && image.exists()) {
			imageQuestion.setImageDrawable(Drawable.createFromPath(image.getAbsolutePath()));
			imageQuestion.setVisibility(View.VISIBLE);
		} else {
			imageQuestion.setVisibility(View.GONE);
		}

		// The same layout serves every question, so the previous question's boxes are removed
		// first.
		layoutAnswers.removeAllViews();
		for (final Answer answer : question.getAnswers()) {
			CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setText(answer.getAnswer());
			// Restores the saved choice. The listener is set after this call, so the restore
			// doesn't trigger it.
			checkBox.setChecked(answer.isSelected());
			checkBox.setBackgroundDrawable(parentQuizActivity.getCheckboxDrawable());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The choice is stored on the Answer itself, where closeQuestion reads it.
					answer.setSelected(isChecked);
				}
			});
			layoutAnswers.addView(checkBox);
		}
		return true;
	}

	private void startCountdown() {
		if (question == null) {
			return;
		}
		// stopTime is recorded for stopCountdown. The timer updates the display each second, and
		// at zero it closes the question as if Next had been pressed.
		stopTime = SystemClock.elapsedRealtime() + question.getTimeLeft();
		countDownTimer = new CountDownTimer(question.getTimeLeft(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				showSecondsLeft(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				closeQuestion();
			}
		}.start();
	}

	/** stops the countdown and keeps the time left in the question */
	private void stopCountdown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			// The time left comes from the clock and is clamped at 0: a stop 300 ms after the end
			// stores 0, not -300.
			question.setTimeLeft(Math.max(0, stopTime - SystemClock.elapsedRealtime()));
		}
	}

	private void showSecondsLeft(long millisLeft) {
		textCountdown.setText(getString(R.string.quiz_seconds_left, secondsLeft(millisLeft)));
	}

	/** started seconds count, so the screen shows 1 until the time is up */
	private static int secondsLeft(long millisLeft) {
		// Rounds up: 1 ms gives 1, 1000 gives 1, 1001 gives 2 and 0 gives 0.
		return (int) ((millisLeft + 999) / 1000);
	}

	/**
	 * Correct are exactly the solutions, chosen in time: that achieves the question's points plus
	 * the seconds left, anything else achieves nothing.
	 */
	private void closeQuestion() {
		// Stops first so that the time in the question is current. After a timeout the timer is
		// still set, so stopping stores 0 and the question counts as wrong.
		stopCountdown();
		// Time left is the starting condition for a correct answer. The loop then fails the
		// question on any answer whose selection differs from its solution flag, whether a missed
		// solution or a wrong pick.
		boolean correct = question.getTimeLeft() > 0;
		for (Answer answer : question.getAnswers()) {
			if (answer.isSelected() != answer.isSolution()) {
				correct = false;
			}
		}
		question.setAnswered(true);
		question.setCorrectAnswered(correct);
		// 10 points answered correctly with 4.2 s left give 10 + 5 = 15.
		question.setPointsAchieved(correct ? question.getPoints() + secondsLeft(question.getTimeLeft()) : 0);

		// When another question is shown, the host reloads its ad and a new countdown starts.
		// Otherwise the host receives the quiz for evaluation.
		if (showQuestion()) {
			parentQuizActivity.reloadAd();
			startCountdown();
		} else {
			parentQuizActivity.showEvaluation(parentQuizActivity.getQuiz());
		}
	}
}
