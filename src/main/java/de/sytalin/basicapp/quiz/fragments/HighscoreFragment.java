/*
 * Shows a highscore page in a WebView. onCreate works out the quiz path and base URL from the
 * parcelled config. onCreateView then reads highscore.html from app storage, uses Jsoup to add a
 * helper script and the quiz colour theme to its head, and loads the result against that base URL.
 * A WebViewClient keeps every navigation inside the WebView and drives a progress bar through the
 * shared loadingFinished and redirect flags. Colours and drawables come from the host activity,
 * which onAttach requires to implement QuizInterface before onCreateView runs; the back button
 * returns to the overview.
 */
package de.sytalin.basicapp.quiz.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.fragments.VBMWebInterface;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.quiz.QuizButtonIconStateDrawable;
import de.sytalin.basicapp.quiz.QuizInterface;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fragment for showing the highscore
 */
public class HighscoreFragment extends Fragment {

	public static String TAG = "HighscoreFragment";
	View mainView;
	RelativeLayout mainLayout;
	//WebView Elements
	private WebView mWebview ;
	/**
	 * Bridge object exposed to page scripts under the name vbmapp; it gets the quiz path and this
	 * WebView in onCreateView.
	 */
	private VBMWebInterface webinterface;

	//Overlay for user feedback
	ProgressBar progressBar;

	TextView textHighscoreTitle;
	Button btnBack;
	
	private String title;
	private MenuConfigItemDetail config;
	
	private String baseUrl;
	/**
	 * Absolute path of this quiz under the files directory, handed to the web interface.
	 */
	private String quizPath;
	
	/**
	 * Set in onAttach, so it is available before onCreateView reads colours and drawables from it.
	 */
	QuizInterface parentQuizActivity;

	NavigationHelper navihelper;

	/**
	 * parameter for loading and forwarding process
	 */
	boolean loadingFinished = true;
	/**
	 * Set when a new URL is requested while a load is still running; onPageFinished then keeps the
	 * progress bar visible for that intermediate page and clears this flag.
	 */
	boolean redirect = false;

	/**
	 * create new instance of the fragment
	 */
	public static HighscoreFragment newInstance(Parcelable config, String title) {
		Log.d(TAG, "new Instance called");

		// The arguments are stored in a Bundle so that onCreate can read them back, including when
		// the framework recreates the fragment.
		HighscoreFragment f = new HighscoreFragment();
		Bundle args = new Bundle();
		args.putParcelable("config", config);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//retain this fragment
		setRetainInstance(true);

		// This requires arguments: without newInstance, getArguments() is null and this call
		// throws.
		title = getArguments().getString("title");

		config = getArguments().getParcelable("config");

		//initialize Navigation
		navihelper = NavigationHelper.getInstance(getActivity().getApplicationContext(), getString(R.string.VBM_Core_Name));


		// Core quizzes use the url as given under the core path. Content quizzes use the content
		// path with the @content@ marker stripped, e.g. url "@content@quiz1" gives files dir +
		// content path + "VBMQuiz/quiz1".
		if (config.isCore())
			quizPath = getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Core_Path) + "VBMQuiz/" +config.getUrl();
		else
			quizPath = getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Content_Path) + "VBMQuiz/" + config.getUrl().replace("@content@", "");

		// The base URL stops at the core or content directory rather than the quiz folder, so
		// relative references in the page resolve from that directory.
		if(config.isCore())
			baseUrl = "file:///"+getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Core_Path);			
		else
			baseUrl = "file:///"+getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Content_Path);			


	}


	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		//inflate fragment view
		mainView = inflater.inflate(R.layout.quiz_fragment_highscore, container, false);

		// setBackground needs API 16 (Jelly Bean); older devices fall back to
		// setBackgroundDrawable, which is why NewApi is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mainView.findViewById(R.id.quiz_highscore_bottomLayout).setBackground(parentQuizActivity.getBarDrawable());
			mainView.findViewById(R.id.quiz_highscore_topLayout).setBackground(parentQuizActivity.getBarDrawable());
		} else {
			mainView.findViewById(R.id.quiz_highscore_bottomLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
			mainView.findViewById(R.id.quiz_highscore_topLayout).setBackgroundDrawable(parentQuizActivity.getBarDrawable());
		}


		mainLayout = (RelativeLayout)mainView.findViewById(R.id.quiz_highscore_mainlayout);


		mWebview = (WebView) mainView.findViewById(R.id.quiz_highscore_webview);
		textHighscoreTitle = (TextView) mainView.findViewById(R.id.text_quiz_highscore_title);
		textHighscoreTitle.setTextColor(parentQuizActivity.getTextColors());


		// JavaScript must be on for the injected script and the vbmapp interface to work.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.getSettings().setLoadWithOverviewMode(true); 
		mWebview.getSettings().setUseWideViewPort(true);

		// Lets scripts in this file-based page reach other file URLs; the setting exists only from
		// API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);

		mWebview.setWebViewClient(new WebViewClient() {

			// Returning true after loading the URL here keeps every navigation in this WebView. A
			// request arriving before the previous page finished is marked as a redirect.
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if(!loadingFinished)
					redirect = true;

				loadingFinished = false;
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingFinished = false;
				if (progressBar != null && HighscoreFragment.this.isAdded())
				{
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();
				}

			}

			// Example: page A starts, then B is requested before A finishes, so redirect becomes
			// true. A's finish leaves loadingFinished false, keeps the bar visible and resets
			// redirect. B's start and finish then set loadingFinished true and hide the bar.
			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);

				if(!redirect)
					loadingFinished = true;

				if(loadingFinished && !redirect)
					progressBar.setVisibility(View.INVISIBLE);

				else
					redirect = false;

			}
		});

		//create interface
		webinterface = new VBMWebInterface(getActivity());
		// quizPath has to be computed in onCreate before this point.
		webinterface.setQuizPath(quizPath);
		webinterface.setWebView(mWebview);
		mWebview.addJavascriptInterface(webinterface, "vbmapp");

		//get HTML-Info
		final File html = new File(getActivity().getFilesDir().getAbsolutePath() + getActivity().getString(R.string.VBM_Config_Path) + "/quiz/highscore.html");

		// read html document
		String content;
		// The page is parsed from storage and the asset script plus the theme CSS are appended to
		// its head. The changed markup is what gets loaded.
		try {
			Document htmlDocument = Jsoup.parse(html, "UTF-8");
			htmlDocument.head().append("<script src=\"file:///android_asset/vbmfunctions_android.js\" type=\"text/javascript\"></script>");
			htmlDocument.head().append("<style>"+navihelper.getStyles().getQuizColorTheme()+"</style>");
			content = htmlDocument.html();

		} catch (IOException e) {
			// On a read failure, a short fixed error message is loaded in place of the page and
			// the exception is logged.
			content ="<b>Es ist ein Fehler aufgetreten!</b>";
			Log.e(TAG, e.getMessage(), e);
		}

		mWebview.loadDataWithBaseURL(baseUrl, content, "text/html" , "UTF-8", null);
		// A transparent background lets the layout behind the WebView show through.
		mWebview.setBackgroundColor(Color.TRANSPARENT);

		//add progress bar for user feedback
		progressBar = new ProgressBar(getActivity(), null,android.R.attr.progressBarStyleHorizontal);  
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(  
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
		// The bar sits directly under the top bar; the -6 top margin moves it 6 pixels upward.
		params.addRule(RelativeLayout.BELOW, R.id.quiz_highscore_topLayout);
		params.setMargins(0, -6, 0, 0);
		progressBar.setLayoutParams(params);
		mainLayout.addView(progressBar);

		btnBack = (Button) mainView.findViewById(R.id.btn_quiz_highscore_back);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			btnBack.setBackground(parentQuizActivity.getBarButtonDrawable());
		} else {
			btnBack.setBackgroundDrawable(parentQuizActivity.getBarButtonDrawable());
		}
		btnBack.setTextColor(parentQuizActivity.getTextColors());
		// The back icon is wrapped with the navigation helper and placed above the button text.
		QuizButtonIconStateDrawable drawable = new QuizButtonIconStateDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_zurueck)}, navihelper);	
		btnBack.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentQuizActivity.showOverview();
			}
		});

		return mainView;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked once here so that a wrong host fails at attach time with a
			// message naming the activity.
			parentQuizActivity = (QuizInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QuizInterface");
		}
	}

}
