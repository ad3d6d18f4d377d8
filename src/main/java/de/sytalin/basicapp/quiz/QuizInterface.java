/*
 * Lists what the quiz activity provides to its screens: moving between overview, categories, quiz,
 * result, evaluation and highscore, reading the current quiz with its id and title, the style
 * drawables and text colors, and reloading the ad.
 */
package de.sytalin.basicapp.quiz;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import de.sytalin.basicapp.quiz.model.Category;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.util.List;

/** interface for activity to ensure that the activity has some methods the fragments needs */
public interface QuizInterface {

	public void showOverview();
	public void showResult			(Quiz quiz);
	public void showHighscore		();
	public void showEvaluation		(Quiz quiz);
	public void showQuiz 			();
	public void handleQuizBack 		();
	public Quiz getQuiz 			();
	public String getQuizId			();
	public String getQuizTitle		();
	public Drawable getButtonDrawable 		();
	public Drawable getBarDrawable 	();
	public Drawable getBarButtonDrawable();
	public ColorStateList getTextColors();
	/**
	 * Picks the questions for the given categories on the shared quiz, then shows the quiz screen.
	 */
	public void startQuiz 			(List<Category> categories);
	public Drawable getCheckboxDrawable();

	public void reloadAd();
}
