/*
 * Lists the quiz categories as check boxes and starts the quiz with the checked ones through the
 * hosting QuizInterface activity, or goes back to the overview. The host supplies the quiz, the
 * drawables and the text colours. The check boxes line up by index with the quiz's category list,
 * and the start button relies on that. If nothing is checked, only the hint is shown.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;
import de.sytalin.basicapp.quiz.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for choosing the categories of the quiz
 */
public class CategoryFragment extends Fragment {

	View mView;
	TextView textHint;
	Button btnStart;
	Button btnBack;
	/**
	 * Rebuilt in onCreateView in the order of the quiz's categories, so index i in both lists
	 * names the same category.
	 */
	List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

	QuizInterface parentQuizActivity;

	NavigationHelper navihelper;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
		mView = inflater.inflate(R.layout.quiz_fragment_category, container, false);
		mView.findViewById(R.id.quiz_category_topLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		mView.findViewById(R.id.quiz_category_bottomLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		((TextView) mView.findViewById(R.id.text_quiz_category_title)).setTextColor(parentQuizActivity.getTextColors());
		textHint = (TextView) mView.findViewById(R.id.text_quiz_category_hint);

		//one checkbox per category
		final List<Category> categories = parentQuizActivity.getQuiz().getCategories();
		LinearLayout list = (LinearLayout) mView.findViewById(R.id.quiz_category_list);
		// Cleared because onCreateView can run again for the same fragment instance. Old boxes
		// left in the list would shift the indices that the start button uses.
		checkBoxes.clear();
		for (Category category : categories) {
			CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setText(category.getName());
			checkBox.setBackgroundDrawable(parentQuizActivity.getCheckboxDrawable());
			list.addView(checkBox);
			checkBoxes.add(checkBox);
		}

		//start with the chosen categories, not without any
		btnStart = (Button) mView.findViewById(R.id.btn_quiz_category_start);
		btnStart.setBackgroundDrawable(parentQuizActivity.getButtonDrawable());
		btnStart.setTextColor(parentQuizActivity.getTextColors());
		btnStart.setCompoundDrawablesWithIntrinsicBounds(new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_start)}, navihelper), null, null, null);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Walks boxes and categories by the same index. With three categories and boxes 0
				// and 2 checked, the quiz starts with the first and third category.
				List<Category> chosen = new ArrayList<Category>();
				for (int i = 0; i < checkBoxes.size(); i++) {
					if (checkBoxes.get(i).isChecked()) {
						chosen.add(categories.get(i));
					}
				}
				if (chosen.isEmpty()) {
					// Without a choice the quiz isn't started, and the hint stays visible until
					// the view is rebuilt.
					textHint.setVisibility(View.VISIBLE);
				} else {
					parentQuizActivity.startQuiz(chosen);
				}
			}
		});

		//back to the overview
		btnBack = (Button) mView.findViewById(R.id.btn_quiz_category_back);
		btnBack.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		btnBack.setTextColor(parentQuizActivity.getTextColors());
		// Here the icon takes the top slot, while the start button has it on the left.
		btnBack.setCompoundDrawablesWithIntrinsicBounds(null, new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_zurueck)}, navihelper), null, null);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving hands control to the host's overview without starting anything.
				parentQuizActivity.showOverview();
			}
		});

		return mView;
	}
}
