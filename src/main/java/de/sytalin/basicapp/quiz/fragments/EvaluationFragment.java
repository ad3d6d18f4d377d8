/*
 * Shows the outcome of the quiz handed in through setQuiz: the percentage, a success or fail
 * message in its own colour, and every wrongly answered question with its right answers and extra
 * info. Its buttons hand control back to the host, either to the overview or to the result screen
 * with this quiz. setQuiz has to be called before the view is created, because onCreateView reads
 * the quiz right away.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;
import de.sytalin.basicapp.quiz.model.Answer;
import de.sytalin.basicapp.quiz.model.Question;
import de.sytalin.basicapp.quiz.model.Quiz;

/**
 * Fragment for showing the evaluation of a finished quiz
 */
public class EvaluationFragment extends Fragment {

	View mView;
	Button btnOverview;
	Button btnResult;

	QuizInterface parentQuizActivity;

	NavigationHelper navihelper;

	private Quiz quiz;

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
		//retain this fragment, it keeps the quiz
		setRetainInstance(true);

		//initialize Navigation
		navihelper = NavigationHelper.getInstance(getActivity().getApplicationContext(), getString(R.string.VBM_Core_Name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.quiz_fragment_evaluation, container, false);
		mView.findViewById(R.id.quiz_evaluation_topLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		mView.findViewById(R.id.quiz_evaluation_bottomLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		((TextView) mView.findViewById(R.id.text_quiz_evaluation_title)).setTextColor(parentQuizActivity.getTextColors());

		//percentage, and the success text from half the points on
		int percentage = quiz.getResultPercentage();
		((TextView) mView.findViewById(R.id.text_quiz_evaluation_percentage)).setText(getString(R.string.quiz_percentage, percentage));
		// The message takes the quiz's own text and colour for either outcome.
		TextView textMessage = (TextView) mView.findViewById(R.id.text_quiz_evaluation_message);
		// The boundary counts as success: 50 shows the success text, 49 the fail text. Both colour
		// strings must be in a form that Color.parseColor accepts.
		if (percentage >= 50) {
			textMessage.setText(quiz.getSuccesstext());
			textMessage.setTextColor(Color.parseColor(quiz.getSuccesscolor()));
		} else {
			textMessage.setText(quiz.getFailtext());
			textMessage.setTextColor(Color.parseColor(quiz.getFailedcolor()));
		}

		//the wrongly answered questions with their right answers
		LinearLayout list = (LinearLayout) mView.findViewById(R.id.quiz_evaluation_list);
		// Each wrong question becomes one TextView: the question, one line per solution (a
		// question can have several) and its additional info. Two solutions plus info give four
		// lines.
		for (Question question : quiz.getWrongAnsweredQuestions()) {
			StringBuilder text = new StringBuilder(question.getQuestion());
			for (Answer answer : question.getAnswers()) {
				if (answer.isSolution()) {
					text.append("\n").append(getString(R.string.quiz_right_answer, answer.getAnswer()));
				}
			}
			// Both null and empty additional info are skipped, so no blank line is added.
			if (question.getAddinfo() != null && question.getAddinfo().length() > 0) {
				text.append("\n").append(question.getAddinfo());
			}
			TextView textQuestion = new TextView(getActivity());
			// The top padding of 24 is in pixels and separates the entries.
			textQuestion.setPadding(0, 24, 0, 0);
			textQuestion.setText(text);
			list.addView(textQuestion);
		}

		btnOverview = (Button) mView.findViewById(R.id.btn_quiz_evaluation_overview);
		// Both buttons are styled like the other quiz screens, with the icon in the top slot.
		btnOverview.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		btnOverview.setTextColor(parentQuizActivity.getTextColors());
		btnOverview.setCompoundDrawablesWithIntrinsicBounds(null, new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_exit)}, navihelper), null, null);
		btnOverview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the host's overview and leaves this quiz's result behind.
				parentQuizActivity.showOverview();
			}
		});

		btnResult = (Button) mView.findViewById(R.id.btn_quiz_evaluation_result);
		btnResult.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		btnResult.setTextColor(parentQuizActivity.getTextColors());
		btnResult.setCompoundDrawablesWithIntrinsicBounds(null, new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_highscore)}, navihelper), null, null);
		btnResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes on the same quiz object, with its answers and points, to the host's
				// result screen.
				parentQuizActivity.showResult(quiz);
			}
		});

		return mView;
	}

	/**
	 * Must run before onCreateView. The reference is stored as it is, so later changes to the quiz
	 * show up here.
	 */
	public void setQuiz(Quiz quiz) {
		this.quiz = quiz;
	}
}
