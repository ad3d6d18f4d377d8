/*
 * Shows one detail entry in a screen with a toolbar. It reads the entry config, title, icon,
 * header and footer HTML and a share flag from the launching intent, passes the first five to an
 * HtmlFragment, and loads a banner ad into the ad container. Back presses go to the fragment
 * first, which steps back through its web history, and the screen only closes when there is no
 * page to go back to. When sharing is on, the options menu builds a send intent from the config's
 * content and logs an analytics event when a share target is picked.
 */
package de.sytalin.basicapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.helpers.DFPHelper;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.model.MenuConfigItemDetail;

public class VbmListDetailActivity extends ActionBarActivity {

	private MenuConfigItemDetail config;
	private String title;
	private String icon;
	private NavigationHelper navihelper;
	private boolean isShareable;
	DFPHelper dfpHelper;
	private ShareActionProvider mShareActionProvider;
	Toolbar toolbar;
	private String cstdetailheadhtml;
	private String cstdetailfoothtml;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_detail_activity);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		
		// onCreateOptionsMenu reads config's content when isShareable is true, so a shareable
		// launch needs a "config" extra.
		config = getIntent().getParcelableExtra("config");
		title = getIntent().getStringExtra("title");
		icon = getIntent().getStringExtra("icon");
		cstdetailheadhtml = getIntent().getStringExtra("cstdetailheadhtml");
		cstdetailfoothtml = getIntent().getStringExtra("cstdetailfoothtml");
		getSupportActionBar().setTitle(title);
		// A missing extra gives false, and then the share menu is never inflated.
		isShareable = getIntent().getBooleanExtra("isShareable", false);
		
        HtmlFragment htmlFragment = HtmlFragment.newInstance(config, title, icon, cstdetailheadhtml, cstdetailfoothtml);
        
        FragmentManager fragmentManager = getFragmentManager();
        // The tag given to replace below is the key onBackPressed uses to find the fragment again.
        FragmentTransaction ft = fragmentManager.beginTransaction();
		// a recreated activity keeps its restored page
		if (savedInstanceState == null) ft.replace(R.id.vbm_list_detail_container, htmlFragment, "HtmlFragment");
		ft.commit();

		//ADMOB / DFP start
		navihelper = NavigationHelper.getInstance(getApplicationContext(), getString(R.string.VBM_Core_Name));
	    navihelper.setActionBarStyles(getSupportActionBar(), this);

		dfpHelper = new DFPHelper();
		// The ad zone comes from the navigation styles, so navihelper must be set before this
		// call; onPause, onResume and onDestroy all read dfpHelper from here.
		dfpHelper.loadAdViewBanner(navihelper.getStyles().getDfpZone(), (ViewGroup)findViewById(R.id.adView_container), this);
		
		// enable ActionBar app icon to navigate up (closes this activity)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    
    @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      // The up arrow only finishes this screen and does not start a parent screen.
	      switch (item.getItemId()) {
	         case android.R.id.home:
	            finish();
	            return true;
	         default:
	            return super.onOptionsItemSelected(item);
	      }
	   }

    @Override
    public void onBackPressed() 
    {
    	// On first creation and on recreation alike, the fragment is registered under this tag by
    	// the transaction in onCreate.
    	Fragment fragment = getFragmentManager().findFragmentByTag("HtmlFragment");
    	
    	if(fragment instanceof HtmlFragment)
    	{
    		// canGoBack also performs the step: after visiting two pages, the first press shows
    		// the first page and keeps the screen open, and the second press finds no history and
    		// closes it.
    		boolean goback = ((HtmlFragment)fragment).canGoBack();
    	
    		if(!goback) super.onBackPressed();
    	}
    	else
    	{
	    	super.onBackPressed();
    	}
    }
    
    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) 
    {
        // The provider stays null until onCreateOptionsMenu inflates the share menu, and for good
        // when isShareable is false.
        if (mShareActionProvider != null) 
        {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	if(isShareable)
    	{
	        // Inflate menu resource file.
	        getMenuInflater().inflate(R.menu.share_menu, menu);
	 
	        // Locate MenuItem with ShareActionProvider
	        MenuItem item = menu.findItem(R.id.share_menu_item);
	 
	        // Fetch and store ShareActionProvider
	        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
	        
	        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source,
						Intent intent) {
					// Tracking only runs when Basicapp reports a tracker, so sharing still works
					// without analytics.
					if(Basicapp.hasTracker())
		      		  {
		      			 Basicapp.getGaTracker().setScreenName(title);
		      			 Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		      			 Basicapp.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Button_Klick").setLabel("Teilen").build());
		      		  }
					return false;
				}
			});
	 
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        // The HTML extra is only added on Jelly Bean and later, where EXTRA_HTML_TEXT exists;
	        // older devices get only the plain text and subject.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	String html = navihelper.getStyles().getCssSnippetForHtmlContent() + config.getHtmlContent();
	        	// (?s) lets the dot match line breaks, so scripts that span several lines are
	        	// removed, and the lazy +? stops at the first closing tag:
	        	// "<script>a</script>p<script>b</script>" becomes "p".
	        	html = html.replaceAll("(?s)<script.+?</script>", "");
	            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
	        }
	        shareIntent.putExtra(Intent.EXTRA_TEXT, config.getStrippedContent());
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.title);
	        setShareIntent(shareIntent);
    	}
 
        return super.onCreateOptionsMenu(menu);
    }
    
//  ADMOB / DFP
	@Override
	protected void onPause() 
	{
		if (dfpHelper.getAdView() != null) 
		{
			dfpHelper.getAdView().pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Destroy the AdView.
		if (dfpHelper.getAdView() != null) 
		{
			dfpHelper.getAdView().destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		if (dfpHelper.getAdView() != null) 
		{
			dfpHelper.getAdView().resume();
		}
		super.onResume();
	}
}
