/*
 * Builds the quiz start screen: a title and start, highscore and leave buttons. Their text,
 * colours, icons and backgrounds come from the host activity through QuizInterface. onAttach casts
 * the activity to that interface and fails at once if the cast does not work; this runs before
 * onCreateView, which reads from it. Start and highscore pass control back via showQuiz and
 * showHighscore, while leave finishes the activity. onCreate only gets the navigation helper that
 * the icon drawables need.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;

/**
 * Fragment for showing the quiz start screen
 * 
 */
public class OverviewFragment extends Fragment {

	View mView;
	TextView textQuizTitle;
	Button btnStart;
	Button btnHighscore;
	Button btnLeave;

	QuizInterface parentQuizActivity;

	NavigationHelper navihelper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			parentQuizActivity = (QuizInterface) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name, so a host that does not implement QuizInterface
			// is easy to find.
			throw new ClassCastException(activity.toString() + " must implement QuizInterface");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The navigation helper is fetched here because each QuizButtonIconStateDrawable built in
		// onCreateView needs it.
		super.onCreate(savedInstanceState);

		//initialize Navigation
		navihelper = NavigationHelper.getInstance(getActivity().getApplicationContext(), getString(R.string.VBM_Core_Name));

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.quiz_fragment_starter, container, false);
		//get quiz name
		textQuizTitle = (TextView) mView.findViewById(R.id.text_quiz_start_title);

		// The quiz title is used twice: as the heading and in the start label, e.g. title "Basics"
		// gives the label "Starte Basics".
		textQuizTitle.setText(parentQuizActivity.getQuizTitle());  
		textQuizTitle.setTextColor(parentQuizActivity.getTextColors());

		//get button id
		btnStart = (Button) mView.findViewById(R.id.btn_quizstarter_start);
		// setBackground needs API 16; older devices use setBackgroundDrawable for the top and
		// bottom bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mView.findViewById(R.id.quiz_start_topLayout).setBackground(parentQuizActivity.getBarDrawable());
			mView.findViewById(R.id.bottomLayout).setBackground(parentQuizActivity.getBarDrawable());
		} else {
			mView.findViewById(R.id.quiz_start_topLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
			mView.findViewById(R.id.bottomLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		}

		// The start icon is placed to the left of the text.
		QuizButtonIconStateDrawable startIcon = new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_start)}, navihelper);
		btnStart.setCompoundDrawablesWithIntrinsicBounds(startIcon, null, null, null);      


		btnStart.setText("Starte " + parentQuizActivity.getQuizTitle());
		btnStart.setTextColor(parentQuizActivity.getTextColors());


		//set listener to the button and forward to quiz
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentQuizActivity.showQuiz();
			}
		});

		//get button id
		btnHighscore = (Button) mView.findViewById(R.id.btn_quizstarter_highscore);
		QuizButtonIconStateDrawable highscoreIcon = new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_highscore)}, navihelper);
		btnHighscore.setCompoundDrawablesWithIntrinsicBounds(highscoreIcon, null, null, null);
		btnHighscore.setTextColor(parentQuizActivity.getTextColors());

		//set listener to the button and forward to highscore
		btnHighscore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentQuizActivity.showHighscore();
			}
		});

		//get button id
		btnLeave = (Button) mView.findViewById(R.id.btn_quizstarter_leave);
		QuizButtonIconStateDrawable leaveIcon = new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_exit)}, navihelper);
		// The leave icon sits above its text, unlike the left-aligned start and highscore icons.
		btnLeave.setCompoundDrawablesWithIntrinsicBounds(null, leaveIcon, null, null);
		btnLeave.setTextColor(parentQuizActivity.getTextColors());
		//set listener to the button and leave the quiz
		btnLeave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This ends the whole host activity and leaves the quiz, not just this fragment.
				getActivity().finish();
			}
		});
		
		// Start and highscore get the regular button drawable, while leave gets the bar button
		// drawable, the same one the highscore screen's back button uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			btnStart.setBackground(parentQuizActivity.getButtonDrawable());
			btnLeave.setBackground(parentQuizActivity.getBarButtonDrawable());
			btnHighscore.setBackground(parentQuizActivity.getButtonDrawable());
		} else {
			btnStart.setBackgroundDrawable(parentQuizActivity.getButtonDrawable());
			btnLeave.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
			btnHighscore.setBackgroundDrawable(parentQuizActivity.getButtonDrawable());
		}
		return mView;
	}
}
