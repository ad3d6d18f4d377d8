/*
 * Runs a quiz inside one container view by swapping fragments for the overview, category choice,
 * quiz, result, evaluation and highscore screens, and implements QuizInterface so those screens
 * can be reached and styled through it. The quiz is read from a JSON file whose path is built in
 * onCreate from the "config" intent extra, and showOverview reads it again on every call. The quiz
 * object and the fragment fields are shared state: most show methods replace the container's
 * fragment and update the field that the back handling and the saved state look at. Buttons, bars
 * and checkboxes get drawables and text colors built from the navigation helper's style colors,
 * and a banner ad is reloaded on most screen changes.
 */
package de.sytalin.basicapp.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.StateSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.Basicapp;
import de.sytalin.basicapp.helpers.DFPHelper;
import de.sytalin.basicapp.helpers.JsonHelper;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.quiz.fragments.CategoryFragment;
import de.sytalin.basicapp.quiz.fragments.EvaluationFragment;
import de.sytalin.basicapp.quiz.fragments.HighscoreFragment;
import de.sytalin.basicapp.quiz.fragments.OverviewFragment;
import de.sytalin.basicapp.quiz.fragments.QuizFragment;
import de.sytalin.basicapp.quiz.fragments.ResultFragment;
import de.sytalin.basicapp.quiz.model.Category;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.util.List;

public class QuizActivity extends 	 Activity
							   implements QuizInterface {
	/**
	 * The tags are passed to replace() and also written to the saved state under "activeFragment",
	 * so onCreate can find the same fragment again with findFragmentByTag; changing a value
	 * changes both sides.
	 */
	public static String TAG_OVERVIEWFRAGMENT = "QuizStarter";
	public static String TAG_RESULTFRAGMENT = "ResultFragment";
	public static String TAG_QUIZFRAGMENT = "QuizFragment";
	public static String TAG_HIGHSCOREFRAGMENT = "HighscoreFragment";
	public static String TAG_CATEGORYFRAGMENT = "CategoryFragment";
	public static String TAG_EVALUATIONFRAGMENT = "EvaluationFragment";

	/**
	 * Passed to GradientDrawable.setCornerRadius, which takes pixels, not dp.
	 */
	private static float CORNER_RADIUS = 4;

	private MenuConfigItemDetail 	configItem;
	private Quiz 					quiz;
	private String 					title;
	private NavigationHelper 		navihelper;

	/**
	 * Each field holds the latest instance of its screen and stays null until that screen is first
	 * shown; onBackPressed and onSaveInstanceState test these together with isVisible() to learn
	 * which screen is on top.
	 */
	ResultFragment 		resultFragment;
	CategoryFragment 	categoryFragment;
	OverviewFragment 	quizStarterFragment;
	QuizFragment 		quizFragment;
	EvaluationFragment	evaluationFragment;
	HighscoreFragment 	quizHighscoreFragment;
	
	View container;
	DFPHelper dfpHelper;

	private FragmentManager fragmentManager;
	/**
	 * Set in onCreate before showOverview reads it, so showOverview must not run before that
	 * point.
	 */
	String pathToQuizJson = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.quiz_activity);

		container = findViewById(R.id.vbm_quiz_detail_container);

		// The "config" extra is used without a null check when the path is built below, so the
		// launching intent must always carry it.
		configItem = getIntent().getParcelableExtra("config");
		title = getIntent().getStringExtra("title");

		navihelper = NavigationHelper.getInstance(getApplicationContext(), getString(R.string.VBM_Core_Name));
		
		// ad
		dfpHelper = new DFPHelper();
		// Color.parseColor throws IllegalArgumentException for a style color it cannot parse,
		// which would stop onCreate here.
		findViewById(R.id.adView_container).setBackgroundColor(Color.parseColor(navihelper.getStyles().getBackgroundColor()));
		dfpHelper.loadAdViewBanner(navihelper.getStyles().getDfpZone(),
								   (ViewGroup) findViewById(R.id.adView_container),
								   this);

		fragmentManager = getFragmentManager();

		if(configItem.isCore()) {
			pathToQuizJson = getFilesDir().getAbsolutePath() + getString(R.string.VBM_Core_Path) + "VBMQuiz/" + configItem.getUrl();
		} else {
			pathToQuizJson = getFilesDir().getAbsolutePath() + getString(R.string.VBM_Content_Path) + "VBMQuiz/" + configItem.getUrl().replace("@content@", "");
		}

		// On recreation the quiz comes from the bundle instead of the file, so an answered or
		// running quiz keeps its state.
		if (savedInstanceState != null) {
			quiz = savedInstanceState.getParcelable("activeQuiz");

			// restore active fragment
			String activeFragment = savedInstanceState.getString("activeFragment", "");
			if(activeFragment.length() > 0) {
				// Only the field reference is set again here; the fragment object itself is looked
				// up by the saved tag and then shown.
				Fragment tempFragment = fragmentManager.findFragmentByTag(activeFragment);

				if(tempFragment instanceof QuizFragment) {
					quizFragment = (QuizFragment) tempFragment;
				} else if(tempFragment instanceof HighscoreFragment) {
					quizHighscoreFragment = (HighscoreFragment) tempFragment;
				} else if(tempFragment instanceof ResultFragment) {
					resultFragment = (ResultFragment) tempFragment;
				} else if(tempFragment instanceof OverviewFragment) {
					quizStarterFragment = (OverviewFragment) tempFragment;
				}

				fragmentManager.beginTransaction().show(tempFragment).commit();
			}

		} else {
			showOverview();
		}

	}

	@Override
	public void onBackPressed() {
		// check for quiz in progress
		if(quizFragment!=null && quizFragment.isVisible())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.quiz_leave_message))
					.setTitle(getString(R.string.quiz_leave_title));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// showOverview reads the quiz again from the JSON file, so the progress held
					// in the current quiz object is replaced.
					showOverview();
				}
			});
			// Cancel only closes the dialog and leaves the quiz screen as it is.
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else if ((resultFragment!=null && resultFragment.isVisible()) ||
				 (quizHighscoreFragment!=null && quizHighscoreFragment.isVisible()))
		{
			// result back leads to quiz starter
			showOverview();
		}
		else
		{
			super.onBackPressed();
		}

	}

	public void showResult(Quiz quiz)
	{
		// Screen views are sent only when the application has a tracker.
		if(Basicapp.hasTracker()) {
			// Get tracker.
			Basicapp.getGaTracker().setScreenName("Result");
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}

		// A new result fragment is made on each call and given the quiz passed in, not the field.
		resultFragment = new ResultFragment();
		resultFragment.setQuiz(quiz);

		FragmentTransaction ft=getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
		ft.replace(R.id.vbm_quiz_detail_container, resultFragment, TAG_RESULTFRAGMENT);
		ft.commit();

		// reload ad
		dfpHelper.reloadAd();
	}

	public void showHighscore()
	{
		if(Basicapp.hasTracker()) {
			// Get tracker.
			Basicapp.getGaTracker().setScreenName("Highscore");
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}

		// The highscore fragment is made once with the config item and title and reused on later
		// calls.
		if(quizHighscoreFragment == null) {
			quizHighscoreFragment = HighscoreFragment.newInstance(configItem, title);
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		ft.replace(R.id.vbm_quiz_detail_container, quizHighscoreFragment, TAG_HIGHSCOREFRAGMENT);
		ft.commit();

		// reload ad
		dfpHelper.reloadAd();
	}

	@Override
	public void showEvaluation(Quiz quiz) {
		if(Basicapp.hasTracker()) {
			// Get tracker.
			Basicapp.getGaTracker().setScreenName("Auswertung");
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Like the result screen, a fresh fragment is built on every call with the quiz passed in.
		evaluationFragment = new EvaluationFragment();
		evaluationFragment.setQuiz(quiz);

		FragmentTransaction ft=getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
		ft.replace(R.id.vbm_quiz_detail_container, evaluationFragment, TAG_EVALUATIONFRAGMENT);
		ft.commit();

		// reload ad
		dfpHelper.reloadAd();
	}

	/** shows the category selection, or starts the quiz directly if there is only one category */
	public void showQuiz()
	{
		// check if categories are fixed to one
		if(quiz.getCategories().size() > 1) {
			// Only reached with more than one category; otherwise the list is passed straight on
			// to startQuiz below.
			if(Basicapp.hasTracker()) {
				// Get tracker.
				Basicapp.getGaTracker().setScreenName("Auswahl Quizkategore");
				Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
			}

			categoryFragment = new CategoryFragment();

			FragmentTransaction ft=getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
			ft.replace(R.id.vbm_quiz_detail_container, categoryFragment, TAG_CATEGORYFRAGMENT);
			ft.commit();
		} else {
			// With zero or one category the whole list goes to startQuiz, so no selection screen
			// appears.
			startQuiz(quiz.getCategories());
		}

		// reload ad
		dfpHelper.reloadAd();
	}

	/** goes back to quiz starter fragment and add it if needed */
	public void showOverview() {
		// Every return to the overview starts from a new quiz object read from pathToQuizJson.
		quiz = JsonHelper.readQuizFromJSON(pathToQuizJson);

		if(Basicapp.hasTracker()) {
			// Get tracker.
			Basicapp.getGaTracker().setScreenName("Quiz-Startseite");
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}

		// The first creation of the overview is added without animation; later returns slide in
		// like the other screens.
		boolean animate = true;
		if(quizStarterFragment == null) {
			quizStarterFragment = new OverviewFragment();
			animate = false;
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if(animate) {
			ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		}
		ft.replace(R.id.vbm_quiz_detail_container, quizStarterFragment, TAG_OVERVIEWFRAGMENT);
		ft.commit();
	}

	/**
	 * Routes through onBackPressed so a back button inside a fragment gets the same confirmation
	 * dialog as the device back key.
	 */
	public void handleQuizBack() {
		onBackPressed();
	}

	public StateListDrawable getButtonDrawable()
	{
		// button color
		int backgroundColorTo = Color.parseColor(navihelper.getStyles().getBackgroundColor());
		int backgroundColorFrom = Color.parseColor(navihelper.getStyles().getBackgroundColor());
		GradientDrawable backgroundGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { backgroundColorFrom,backgroundColorTo });
		backgroundGradient.setCornerRadius(CORNER_RADIUS);

		// highlight color
		int backgroundColorToHighlight = Color.parseColor(navihelper.getStyles().getBackgroundColorHighlight());
		int backgroundColorFromHighlight = Color.parseColor(navihelper.getStyles().getBackgroundColorHighlight());
		GradientDrawable backgroundGradientHighlight = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { backgroundColorFromHighlight,backgroundColorToHighlight });
		backgroundGradientHighlight.setCornerRadius(CORNER_RADIUS);

		StateListDrawable backgroundDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the pressed state must be
		// added before WILD_CARD, which matches everything.
		backgroundDrawable.addState(new int[] {  android.R.attr.state_pressed }, backgroundGradientHighlight);
		backgroundDrawable.addState(StateSet.WILD_CARD, backgroundGradient);

		return backgroundDrawable;
	}

	public Drawable getBarDrawable() {
		// button color
		int backgroundColorTo = Color.parseColor(navihelper.getStyles().getBackgroundColor());
		// Same solid rounded fill as the normal button state, without a pressed variant.
		int backgroundColorFrom = Color.parseColor(navihelper.getStyles().getBackgroundColor());
		GradientDrawable backgroundGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { backgroundColorFrom,backgroundColorTo });
		backgroundGradient.setCornerRadius(CORNER_RADIUS);

		return backgroundGradient;
	}

	public Drawable getBarButtonDrawable() {
		// Transparent unless focused or pressed, then filled with the highlight color; no corner
		// radius is set.
		GradientDrawable buttonDrawable = new GradientDrawable();
		buttonDrawable.setColor(Color.TRANSPARENT);

		// highlight
		int backgroundColorHighlight = Color.parseColor(navihelper.getStyles().getBackgroundColorHighlight());
		GradientDrawable buttonDrawableHighlight = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { backgroundColorHighlight,backgroundColorHighlight });

		StateListDrawable slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {  android.R.attr.state_focused }, buttonDrawableHighlight);
		slDrawable.addState(new int[] { android.R.attr.state_pressed }, buttonDrawableHighlight);
		slDrawable.addState(StateSet.WILD_CARD, buttonDrawable);

		return slDrawable;
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The checks run in a fixed order and the first visible fragment wins; the empty string is
		// kept when none of the four is visible, and onCreate then shows nothing.
		String activeFragment = "";
		if(quizFragment!=null && quizFragment.isVisible()) {
			activeFragment = TAG_QUIZFRAGMENT;
		} else if(resultFragment!=null && resultFragment.isVisible()) {
			activeFragment = TAG_RESULTFRAGMENT;
		} else if(quizStarterFragment!=null && quizStarterFragment.isVisible()) {
			activeFragment = TAG_OVERVIEWFRAGMENT;
		} else if(quizHighscoreFragment!=null && quizHighscoreFragment.isVisible()) {
			activeFragment = TAG_HIGHSCOREFRAGMENT;
		}

		outState.putString("activeFragment", activeFragment);
		// Quiz is stored as a Parcelable, so its full state travels in the bundle.
		outState.putParcelable("activeQuiz", quiz);

		super.onSaveInstanceState(outState);
	}

	/** returns text colors for buttons:
	 * highlight when pressed or focused,
	 * light gray when disabled,
	 * normal otherwise
	 * */
	public ColorStateList getTextColors()
	{
		// Rows are matched in order: pressed and focused win over disabled, "-state_enabled" means
		// not enabled, and the empty row matches any state, so it must stay last.
		ColorStateList cslReturn = new ColorStateList(
				new int[][]{
						new int[]{   android.R.attr.state_pressed },
						new int[]{   android.R.attr.state_focused },
						new int[]{  -android.R.attr.state_enabled },
						new int[]{}
				},
				new int[]{
						Color.parseColor(navihelper.getStyles().getTextColorHighlight()),
						Color.parseColor(navihelper.getStyles().getTextColorHighlight()),
						Color.LTGRAY,
						Color.parseColor(navihelper.getStyles().getTextColor())
				}
		);

		return cslReturn;
	}

	public String getQuizId() {

		String[] result = configItem.getUrl().split("\\/");

		return result[result.length - 1]
				.replace(".json", "")
				.replace("@content@","")
		;
	}

	/**
	 * Keeps the red, green and blue parts of color and sets the alpha (0 to 255) to the given
	 * value.
	 */
	private int getAlphaColor(int color, int alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)); 
	}

	public String getQuizTitle() {
		return title;
	}

	public Quiz getQuiz() {
		return quiz;
	}

	/** handles quiz start (set questions and go to quiz fragment) */
	public void startQuiz(List<Category> categories) {
		// get questions
		quiz.setRandomActiveQuestions(categories);

		// start quiz
		quizFragment = QuizFragment.newInstance(title);


		// Only the title goes to QuizFragment; the questions chosen just above live on the shared
		// quiz object, which must already be loaded or restored.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		ft.replace(R.id.vbm_quiz_detail_container, quizFragment , TAG_QUIZFRAGMENT);
		ft.commit();
	}

	public Drawable getCheckboxDrawable()
	{
		GradientDrawable checkboxDrawable = new GradientDrawable();
		// The normal state is a fixed light gray that does not follow the styles.
		checkboxDrawable.setColor(0xFFF2F2F2);
		checkboxDrawable.setCornerRadius(CORNER_RADIUS);

		GradientDrawable checkboxDrawableHighlight = new GradientDrawable();
		int backgroundColorHighlight = Color.parseColor(navihelper.getStyles().getBackgroundColorHighlight());
		// Rebuilding with Color.rgb drops the alpha, e.g. "#80FF0000" becomes opaque red.
		checkboxDrawableHighlight.setColor(Color.rgb(Color.red(backgroundColorHighlight),
													 Color.green(backgroundColorHighlight),
													 Color.blue(backgroundColorHighlight)));
		checkboxDrawableHighlight.setCornerRadius(CORNER_RADIUS);


		StateListDrawable slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] {  android.R.attr.state_focused }, checkboxDrawableHighlight);
		slDrawable.addState(new int[] { android.R.attr.state_pressed }, checkboxDrawableHighlight);
		slDrawable.addState(StateSet.WILD_CARD, checkboxDrawable);

		return slDrawable;

	}

	public void reloadAd() {
		// Does nothing until the ad view exists; runOnUiThread lets this be called from any thread
		// and runs at once when already on the UI thread.
		if(dfpHelper!=null && dfpHelper.getAdView() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dfpHelper.reloadAd();
				}
			});
		}
	}


	/* compatibility fix */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Only below API level 18 and only with a condensed title, that title is replaced by a
		// String copy of itself before the default handling.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
		   item.getTitleCondensed() != null) {
			item.setTitleCondensed(item.getTitleCondensed().toString());
		}

		return super.onMenuItemSelected(featureId, item);
	}

}
