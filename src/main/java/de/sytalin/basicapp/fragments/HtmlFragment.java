/*
 * Renders one config entry in a WebView built in code, inside a RelativeLayout with a progress bar
 * on top. onCreate reads the arguments set by newInstance and treats the entry as remote when its
 * URL starts with "http". onCreateView then restores saved WebView state (remote entries only),
 * renders the entry's inline HTML, renders a local HTML file under the app's files directory, or
 * loads the remote URL. The WebViewClient sends app-package links to the hosting MainActivity,
 * same-domain links to the WebView and all other links to an outside app, and its callbacks share
 * two flags that decide when the progress bar hides.
 */
package de.sytalin.basicapp.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.MainActivity;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.model.NavigationStyles;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlFragment extends Fragment {

	public static String TAG = "HTMLFRAGMENT";
	
	PublisherAdView adView;

	MenuConfigItemDetail config;
	WebView vbmWebview = null;
	ProgressBar progressBar;
	RelativeLayout mainView; 
	/**
	 * Filled in onPause, so that a view rebuilt on the same instance without a saved bundle can
	 * restore the last remote page.
	 */
	Bundle webState;
	/**
	 * Together with redirect, set by shouldOverrideUrlLoading and the page start and finish
	 * callbacks so that the bar hides only after the last page of a redirect chain finishes.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	private String title;
	private boolean isLocal;
	WebViewClient mWebViewClient;
	NavigationHelper navihelper;
	private NavigationStyles styles;
	private String urlToLoad;
	private String cstdetailheadhtml;
	private String cstdetailfoothtml;
	
	public static HtmlFragment newInstance(Parcelable config, String title, String icon, String cstdetailheadhtml, String cstdetailfoothtml) 
	{
		Log.d(TAG, "new Instance called");
	    HtmlFragment f = new HtmlFragment();

	    Bundle args = new Bundle();
	    args.putParcelable("config", config);
	    args.putString("title", title);
	    args.putString("icon", icon);
	    args.putString("cstdetailheadhtml", cstdetailheadhtml);
	    args.putString("cstdetailfoothtml", cstdetailfoothtml);

	    f.setArguments(args);

	    return f;
	}
	
	/**
	 * Stores empty header and footer HTML and no icon, so onCreate then reads empty strings for
	 * them.
	 */
	public static HtmlFragment newInstance(Parcelable config, String title) 
	{
		Log.d(TAG, "new Instance called");
	    HtmlFragment f = new HtmlFragment();

	    Bundle args = new Bundle();
	    args.putParcelable("config", config);
	    args.putString("title", title);
	    args.putString("cstdetailheadhtml", "");
	    args.putString("cstdetailfoothtml", "");

	    f.setArguments(args);

	    return f;
	}

	
	public WebView getVbmWebview()
	{
		return this.vbmWebview;
	}
	
	public void setVbmWebview(WebView vbmWebview)
	{
		this.vbmWebview = vbmWebview;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate called");
		super.onCreate(savedInstanceState);
        
        navihelper = NavigationHelper.getInstance(getActivity().getApplicationContext(), getString(R.string.VBM_Core_Name));
        styles = navihelper.getStyles();
        
        this.config = getArguments().getParcelable("config");
        title = getArguments().getString("title");
        cstdetailheadhtml = getArguments().getString("cstdetailheadhtml");
        cstdetailfoothtml = getArguments().getString("cstdetailfoothtml");
        
        // Arguments that were null become empty, so the body prepend and append in onCreateView
        // always get strings.
        if(cstdetailheadhtml == null) cstdetailheadhtml = "";
        if(cstdetailfoothtml == null) cstdetailfoothtml = "";
        
	    // The "http" prefix also matches https; any other URL, such as a bare file name, is
	    // treated as a local file.
	    if(config.getUrl().startsWith("http")) 
	    {
	    	isLocal = false;
	    }
	    else
	    {
	    	isLocal = true;
	    }
	    		    
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreateView called");

		mainView = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		//WebView erstellen
		vbmWebview = new WebView(getActivity());
		vbmWebview.setLayoutParams(layoutParams);
		vbmWebview.getSettings().setJavaScriptEnabled(true);
		vbmWebview.getSettings().setBuiltInZoomControls(false);
		
		// Overview mode and the wide viewport are only enabled for remote pages, not for local
		// content.
		if (!isLocal) 
		{
			vbmWebview.getSettings().setLoadWithOverviewMode(true);
			vbmWebview.getSettings().setUseWideViewPort(true);
		}
		//Domain der zu öffnenden Seite ermitteln
		Uri uri = Uri.parse(config.getUrl());
		String webviewDomain = "not found";
		if(uri.getHost() != null) 
		{
			webviewDomain = uri.getHost();
			String[] splittedDomain = webviewDomain.split("\\.");
			if(splittedDomain.length > 2) 
			{
				webviewDomain = webviewDomain.substring(webviewDomain.indexOf('.') + 1);
			} 
			else if(splittedDomain.length > 1) 
			{
				webviewDomain = splittedDomain[0] + "." + splittedDomain[1];
			}
		}
		final String pageDomain = webviewDomain;

		mWebViewClient = new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{

				// A new URL requested before the previous page finished counts as a redirect.
				if (!loadingFinished) 
				{
					redirect = true;
				}

				loadingFinished = false;

				//Wenn Core dann Item Öffnen von dem der Link kommt
				if (isAdded() && url.startsWith(getActivity().getPackageName())) 
				{
					String[] mainParts = url.split("//");
					String[] urlParts = mainParts[1].split("/");

					String naviItemTitle = "";

					if (urlParts.length > 1) 
					{
						naviItemTitle = urlParts[1];
					}

					String searchPattern = "";

					if (urlParts.length > 2) 
					{
						searchPattern = urlParts[2];
					}

					try {
						searchPattern = URLDecoder.decode(searchPattern, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// only the main screen has the entries; elsewhere (the list's detail screen) the link fails
					MainActivity mainactivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;

					// -1 stands for both cases: the host is not a MainActivity, or no item has
					// that title.
					int naviPosition = mainactivity != null ? mainactivity.getItemPositionByTitle(naviItemTitle) : -1;

					if (naviPosition >= 0) 
					{
						mainactivity.searchItem(naviPosition, searchPattern);
					}
					else
					{
						Toast.makeText(getActivity(), "Fehler", Toast.LENGTH_SHORT).show();
					}
				} 
				//Links innerhalb der Domain in der WebView laden
				else if (isHostInDomain(Uri.parse(url).getHost(), pageDomain) && !url.toLowerCase().contains("openblank=true")) 
				{
					view.loadUrl(url);
				} 
				//Sonstige Links in neuer Activity öffnen
				else 
				{
					try
					{
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(getActivity(), R.string.activity_not_found, Toast.LENGTH_LONG).show();
					}
				}
				// Always true, so the WebView never follows a link on its own; same-domain pages
				// load only through the explicit loadUrl above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				HtmlFragment.this.loadingFinished = false;
				//SHOW LOADING IF IT ISNT ALREADY VISIBLE  
				if (progressBar != null && isAdded()) 
				{
					progressBar.setVisibility(View.VISIBLE);
					progressBar.bringToFront();
					
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// With A redirecting to B, the request for B sets redirect while A is still
				// loading; A's finish only clears redirect, and B's finish sets loadingFinished
				// and hides the bar.
				if(!redirect)
				{ 
					loadingFinished = true;
				}
				
				if(loadingFinished && !redirect)
				{
					progressBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					redirect = false;
				}
			}
		};
		
		vbmWebview.setWebViewClient(mWebViewClient);
		vbmWebview.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
			}
		});
		
		VBMWebInterface webinterface = new VBMWebInterface(getActivity()); 
		
		// Page scripts reach the interface under the name "vbmapp"; the HTML branches below give
		// it the directory the content was loaded from.
		vbmWebview.addJavascriptInterface(webinterface, "vbmapp");
		mainView.addView(vbmWebview);


		//Laden mit offline Content oder online
		if(savedInstanceState != null &&  !isLocal) 
		{
			Log.d(TAG, "Webview Restored from savedInstanceState");
			vbmWebview.restoreState(savedInstanceState);
		}
		else if(webState != null && !isLocal) 
		{
			Log.d(TAG, "Webview Restored from webstate");
			vbmWebview.restoreState(webState);	
		}
		else
		{
			Log.d(TAG, "Webview initialized");
			
			// Inline content takes precedence over the URL; the length check is on getContent, but
			// getHtmlContent is what gets rendered.
			if(config.getContent().length() > 0)
			{
				Document htmlDocument = Jsoup.parse(config.getHtmlContent());
				htmlDocument.head().append("<script src=\"file:///android_asset/jquery-2.0.3.min.js\" type=\"text/javascript\"></script>");
				htmlDocument.head().append("<script src=\"file:///android_asset/vbmfunctions_android.js\" type=\"text/javascript\"></script>");
				// The header HTML goes at the start of the body, and the style CSS and the footer
				// go at its end.
				htmlDocument.body().prepend(cstdetailheadhtml);
				htmlDocument.body().append(styles.getCssSnippetForHtmlContent());
				htmlDocument.body().append(cstdetailfoothtml);
				String htmlcontent = htmlDocument.html();
				String baseUrl;
				String contentPath;
				// Core entries resolve relative links against the core path and all others against
				// the content path, and the same directory is given to the JS interface.
				if(config.isCore())
				{
					baseUrl = "file:///" + getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Core_Path);
					contentPath = getActivity().getFilesDir().getAbsolutePath()  + getString(R.string.VBM_Core_Path);
				} 
				else
				{
					baseUrl = "file:///" + getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Content_Path);
					contentPath = getActivity().getFilesDir().getAbsolutePath()  + getString(R.string.VBM_Content_Path);
				}

				webinterface.setContentPath(contentPath);
				vbmWebview.loadDataWithBaseURL(baseUrl, "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + htmlcontent, "text/html", "UTF-8", null);
			}
			else
			if(isLocal)
			{
				try 
				{
					//Html Content Laden Zur Weiterverarbeitung
					String htmlContentPath;
					if(config.isCore())
					{
						// The path is the files directory, the config path, the core or content
						// name, "VBMHtmlContent" and the URL; for non-core entries the "@content@"
						// marker is removed from the URL first.
						htmlContentPath = getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Config_Path) + getString(R.string.VBM_Core_Name) +  File.separator + "VBMHtmlContent" + File.separator + config.getUrl();
					}
					else
					{
						htmlContentPath = getActivity().getFilesDir().getAbsolutePath() + getString(R.string.VBM_Config_Path) + getString(R.string.VBM_Content_Name) +  File.separator + "VBMHtmlContent" + File.separator + config.getUrl().replace("@content@", "");
					}
					
					File htmlContentFile = new File(htmlContentPath);
					
					Document htmlDocument = Jsoup.parse(htmlContentFile, "UTF-8");
					htmlDocument.head().append("<script src=\"file:///android_asset/jquery-2.0.3.min.js\" type=\"text/javascript\"></script>");
					htmlDocument.head().append("<script src=\"file:///android_asset/vbmfunctions_android.js\" type=\"text/javascript\"></script>");
					htmlDocument.body().append(styles.getCssSnippetForHtmlContent());

					String htmlContent = htmlDocument.html();
					webinterface.setContentPath(htmlContentFile.getParent() + "/");
					// The file's own directory is the base URL, so relative images and links
					// resolve next to the file.
					vbmWebview.loadDataWithBaseURL("file:///" + htmlContentFile.getParent() + "/" , htmlContent, "text/html", "UTF-8", null);

				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
					// A missing or unreadable file gives a minimal error page instead of a blank
					// view.
					vbmWebview.loadData("<b>Error</b>", "text/html", "UTF-8");
				}
			}
			else
			{	
				urlToLoad = config.getUrl();
				vbmWebview.loadUrl(urlToLoad);
			}
		}
		
		progressBar = new ProgressBar(getActivity(),null,android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// The negative top margin of 6 pixels pulls the bar up, and because it is added after the
		// WebView it is drawn above the page.
		params.setMargins(0,-6,0,0);
		progressBar.setLayoutParams(params);

		// Adds the view to the layout
		mainView.addView(progressBar);
		
		return mainView;
	}

	public boolean isLocal() {
		return isLocal;
	}

	/**
	 * The domain must match exactly or follow a dot: "m.example.com" matches "example.com", but
	 * "notexample.com" does not.
	 */
	private static boolean isHostInDomain(String host, String domain)
	{
		if (host == null || domain == null) 
		{
			return false;
		}
		String h = host.toLowerCase();
		String d = domain.toLowerCase();
		return h.equals(d) || h.endsWith("." + d);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		//Webview State speichern
		if( vbmWebview!= null) 
		{
			// Saved into outState, which onCreateView passes to restoreState when the fragment is
			// recreated.
			vbmWebview.saveState(outState);
			outState.putString("last_url",vbmWebview.getUrl());
		}
	}
	
	/**
	 * The WebView goes back one page as a side effect; true means a page was left, so the caller
	 * should not close.
	 */
	public boolean canGoBack()
	{
		boolean return_value = false;
		if (vbmWebview.canGoBack())  
		{
			vbmWebview.goBack();
			return_value = true;
		}

		return return_value;
	}

//  ADMOB / DFP
	@Override
	public void onDestroy() 
	{
		// Destroy the AdView.
		if (adView != null) 
		{
			adView.destroy();
		}
		if (vbmWebview != null) 
		{
			vbmWebview.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() 
	{
		if (adView != null) 
		{
		adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		if (adView != null) 
		{
			adView.pause();
		}
		//Webview State speichern
		webState = new Bundle();
		vbmWebview.saveState(webState);
		super.onPause();
	}
}
