/*
 * Hosts the app's main screen: on creation it compares the stored installed version code with the
 * package's and, when content folders are missing or the version rose, rebuilds the app
 * configuration before loading navigation data through NavigationHelper. Drawer taps and searches
 * become fragment replacements in one content frame, each pushed on the back stack, except quiz
 * entries, which open QuizActivity instead. Ad views and the license checker follow the activity
 * lifecycle. A local broadcast receiver turns messages from the update-check and update services
 * into a chain of dialogs, ending in a relaunch flagged as a restart.
 */
package de.sytalin.basicapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.QuizStarterFragment;
import de.sytalin.basicapp.fragments.VbmListFragment;
import de.sytalin.basicapp.helpers.DFPHelper;
import de.sytalin.basicapp.helpers.JsonHelper;
import de.sytalin.basicapp.helpers.LicenseHelper;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.listadapters.MenuListAdapter;
import de.sytalin.basicapp.model.MenuConfig;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.NavigationStyles;
import de.sytalin.basicapp.quiz.QuizActivity;
import de.sytalin.basicapp.services.CheckForUpdateService;
import de.sytalin.basicapp.services.UpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Drawer views and toggle, created in setNavigationDrawer, which onCreate calls only after
	 * setContentView and setSupportActionBar.
	 */
	DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    Toolbar toolbar;
    
    MenuListAdapter mMenuAdapter;
    
    NavigationHelper navihelper;
    
    /**
     * Only read in onPrepareOptionsMenu, where it is reset to false after clearing the menu.
     */
    private boolean refreshMenu = false;
    /**
     * onCreate sets this to DRAWER_NAVIGATION on both branches, so every drawer-only step below
     * runs after creation.
     */
    private int current_navigation = TAB_NAVIGATION;
    
    private boolean developermode = false;
    
    /**
     * Restored in onCreate; onSaveInstanceState always stores false here, so only a fresh start
     * loads the interstitial.
     */
    private boolean showAd = true;

	LicenseHelper licenseHelper;
    
    private String appCoreFolder;
    private String appContentFolder;
    
    /**
     * Holds the most recent progress and alert dialogs so the update receiver and onDestroy can
     * dismiss them; each show method overwrites dialog, so only the latest alert is reachable.
     */
    private ProgressDialog progressDialog;
    private AlertDialog dialog;
	private int selectedTab = 0;
	/**
	 * Drawer position of the content last shown; saved and restored so a recreated activity can
	 * set the matching action bar title.
	 */
	private int currentPosition = 0;
    
    private final static int DRAWER_NAVIGATION = 1;
    private final static int TAB_NAVIGATION = 2;
    
    DFPHelper dfpHelper;
	
	MenuConfig menuConfig;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.showAd = savedInstanceState.getBoolean("showAd",true);
			this.selectedTab = savedInstanceState.getInt("selectedTab", 0);
			this.currentPosition = savedInstanceState.getInt("currentPosition",0);
		}

		licenseHelper = new LicenseHelper(this);
		licenseHelper.checkLicense();

		boolean restart=getIntent().getBooleanExtra("restart", false);

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        // The stored version defaults to 0 when the key is absent, which marks a first run as an
        // update.
        int lastVersion = settings.getInt("LAST_INSTALLED_VERSION", 0);
		String packageVersion;
		int packageVersionCode;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            packageVersion = packageInfo.versionName;
            packageVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageVersion = "unknown";
            packageVersionCode = 0;
        }
		boolean appWasUpdated = false;
		// Example: stored 0 (first run) gives true; stored 12 with package 13 gives true; stored
		// 13 with package 13 gives false.
		if (lastVersion == 0 || lastVersion < packageVersionCode) appWasUpdated = true;
        Log.i("PackageVersion", packageVersion);
        Log.i("PackageVersionCode", String.valueOf(packageVersionCode));
		Log.i("lastVersionCode", String.valueOf(lastVersion));
        editor.putString("version_package", packageVersion);
        editor.commit();
		
		appCoreFolder= this.getApplicationContext().getFilesDir().getAbsolutePath() + this.getString(R.string.VBM_Core_Path);
		appContentFolder= this.getApplicationContext().getFilesDir().getAbsolutePath() + this.getString(R.string.VBM_Content_Path);
		
		File core_folder = new File(appCoreFolder);
		File content_folder = new File(appContentFolder);
		
		// Any missing folder, a version increase or developermode rebuilds the configuration;
		// LAST_INSTALLED_VERSION is written only on this path, so the next start with the same
		// version skips it.
		if (!core_folder.exists() || !content_folder.exists() || appWasUpdated || developermode) {
			progressDialog = ProgressDialog.show(this, "Initialisierung", "App wird initialisiert!");
			JsonHelper.initAppConfig(this,this.getString(R.string.VBM_Core_Name),this.getString(R.string.VBM_Content_Name));
			progressDialog.dismiss();
			showInitCompleteDialog();
            editor.putInt("LAST_INSTALLED_VERSION", packageVersionCode);
            editor.commit();
            // reinit is used here and on restart, while a normal start uses getInstance; on this
            // path it follows initAppConfig, which writes the configuration just built.
            navihelper = NavigationHelper.reinit(getApplicationContext(), this.getString(R.string.VBM_Core_Name));
		} else {
			if (restart) {
				navihelper = NavigationHelper.reinit(getApplicationContext(), this.getString(R.string.VBM_Core_Name));
			} else {
				navihelper=NavigationHelper.getInstance(getApplicationContext(),this.getString(R.string.VBM_Core_Name));
			}
		}
		
		  // Registered before the update check starts so its result broadcast has a receiver; the
		  // action string must match the one the services send, and onDestroy unregisters it.
		  LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
			      new IntentFilter("VBM_update_event"));
		  
		  // A relaunch after an update sets restart, so no new automatic check starts right after
		  // installing.
		  if (!restart) {
			  Intent intent = new Intent(getApplicationContext(), CheckForUpdateService.class);
			  intent.putExtra("show_result_for_no_update", false);
			  getApplicationContext().startService(intent);
		  }
		// Both are read before setNavigationDrawer, whose adapter needs menuConfig; configList
		// indexes match drawer positions.
		menuConfig=navihelper.getMenuConfig();
		configList = navihelper.getConfigList();
		
		// The drawer is used regardless of the tab navigation setting
		if (navihelper.getStyles().isAndroidtabnavigation()) {
			current_navigation = DRAWER_NAVIGATION;
		} else {
			current_navigation = DRAWER_NAVIGATION;
		}

		setContentView(R.layout.drawer_main);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		setNavigationDrawer();
		navihelper.setActionBarStyles(getSupportActionBar(),this);

	    dfpHelper=new DFPHelper();

		// An empty colour string leaves the default; otherwise Color.parseColor needs a valid
		// colour string and throws IllegalArgumentException on bad input.
		if (navihelper.getStyles().getBackgroundColor().length() > 0) {
			this.findViewById(R.id.adView_container).setBackgroundColor(Color.parseColor(navihelper.getStyles().getBackgroundColor()));
		}
		dfpHelper.loadAdViewBanner(navihelper.getStyles().getDfpZone(), (ViewGroup) findViewById(R.id.adView_container), this);
		if (showAd) dfpHelper.loadAdViewInterstitial(navihelper.getStyles().getDfpZone(),this);

		if (current_navigation == DRAWER_NAVIGATION) {
			// A fresh start opens the first entry. A recreated activity keeps its restored back stack
			// and shows the title of the saved entry (currentPosition).
			if (savedInstanceState == null) {
				selectItem(currentPosition);
			} else {
				navihelper.setActionBarTitle(getSupportActionBar(), configList.get(currentPosition).getTitle());
			}
		}

		// The first entry's title is sent as the initial screen view, even when a restored
		// position is shown.
		if (Basicapp.hasTracker()) {
			Basicapp.getGaTracker().setScreenName(configList.get(0).getTitle());
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}

	}

	/**
	 * configList index equals the drawer position used by selectItem and searchItem.
	 */
	List<Fragment> fragmentList;
	ArrayList<MenuConfigItem> configList;
	
    /**
     * Builds the fragment for a drawer position and either shows it in content_frame or, for a
     * quiz entry, hands off to QuizActivity. The tag set here is what onBackPressed uses to find
     * an HtmlFragment; other fragment types keep the tag "unknown".
     */
    public void selectItem(int position) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment contentFragment = navihelper.getFragmentFromConfig(position);
		if (Basicapp.hasTracker()) {
			Basicapp.getGaTracker().setScreenName(configList.get(position).getTitle());
			Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
        String tag = "unknown";
        if (contentFragment instanceof VbmListFragment) {
            tag = "ListFragment";
        } else if (contentFragment instanceof HtmlFragment) {
            tag = "HtmlFragment";
        } else if (contentFragment instanceof QuizStarterFragment) {
            Intent intent = new Intent(getApplicationContext(),QuizActivity.class);
            // REORDER_TO_FRONT brings a running QuizActivity forward instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("config", configList.get(position).getDetail());
            intent.putExtra("title", configList.get(position).getTitle());
            // Returns before any transaction, so the quiz leaves the back stack and
            // currentPosition as they were, and the drawer check moves to entry 0.
            mDrawerList.setItemChecked(0, true);
            mDrawerLayout.closeDrawer(mDrawerList);

            this.startActivity(intent);
            return;
        }
		// a quiz entry is no content of this screen, so it is not the position to restore
		currentPosition = position;
		ft.replace(R.id.content_frame, contentFragment, tag);
        // Each selection is a separate back stack entry; the first one also counts, so popping it
        // leaves zero entries and the listener in setNavigationDrawer finishes the activity.
        ft.addToBackStack(null);
        // Retained fragments keep their instance across configuration changes instead of being
        // rebuilt.
        contentFragment.setRetainInstance(true);
        ft.commit();

        mDrawerList.setItemChecked(position, true);
        navihelper.setActionBarTitle(getSupportActionBar(), configList.get(position).getTitle());
        dfpHelper.reloadAd();
        mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void setNavigationDrawer() {
		
		// Requires setSupportActionBar to have run, or getSupportActionBar returns null.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.listview_drawer);

        mMenuAdapter = new MenuListAdapter(getApplicationContext(),menuConfig);
        mDrawerList.setAdapter(mMenuAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		NavigationStyles styles = navihelper.getStyles();
		if (styles.getBackgroundColor().length() > 0) {
			mDrawerList.setBackgroundColor(Color.parseColor(styles.getBackgroundColor()));
		} else {
			mDrawerList.setBackgroundColor(Color.LTGRAY);
		}
        
        // Invalidating the options menu on open and close makes onPrepareOptionsMenu run again for
        // the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
		
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        
        FragmentManager fm = getFragmentManager();
        // Leave the activity once the last fragment has been popped
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Count zero means the user popped the first content fragment; finishing prevents
				// an empty content frame.
				if (MainActivity.this.getFragmentManager().getBackStackEntryCount() == 0) {
					MainActivity.this.finish();
				}
				
			}
		});
	}
	
	/**
	 * Selects a menu entry and, for list content, tries to preselect the item named searchPattern.
	 * In drawer mode this is delegated to selectItem(int, String).
	 */
	public void searchItem(int position,String searchPattern) {
		if (current_navigation == TAB_NAVIGATION) {
			Fragment contentFragment = navihelper.getFragmentFromConfig(position);
			// The length check sits behind instanceof, so a null pattern throws only for list
			// fragments.
			if ((contentFragment instanceof VbmListFragment) && (searchPattern.length() > 0)) {
				int listItemPosition = ((VbmListFragment) contentFragment).getListItemByName(searchPattern);
				if (listItemPosition >= 0) {
					((VbmListFragment) contentFragment).preselectItem(listItemPosition);
				}
			}
			navihelper.setActionBarTitle(getSupportActionBar(), configList.get(position).getTitle());
			getSupportActionBar().setSelectedNavigationItem(position);
			
		} else {
			selectItem(position,searchPattern);
		}
	}

	/**
	 * Only a VbmListFragment with a non-empty pattern takes the search path; everything else falls
	 * back to selectItem(position). getListItemByName gives a negative result when nothing
	 * matches, and the list is then shown without a preselection. Unlike the plain path, this one
	 * does not reload the ad or send a screen view.
	 */
	public void selectItem(int position, String searchPattern) {
		Fragment contentFragment = navihelper.getFragmentFromConfig(position);
        mDrawerLayout.closeDrawer(mDrawerList);
        if ((contentFragment instanceof VbmListFragment) && (searchPattern.length() > 0)) {
            currentPosition = position;
			int listItemPosition = ((VbmListFragment) contentFragment).getListItemByName(searchPattern);
			if (listItemPosition >= 0) {
				((VbmListFragment) contentFragment).preselectItem(listItemPosition);
			}

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, contentFragment, "ListFragment");
			ft.addToBackStack(null);
			contentFragment.setRetainInstance(true);
			ft.commit();
			
			mDrawerList.setItemChecked(position, true);
			navihelper.setActionBarTitle(getSupportActionBar(), configList.get(position).getTitle());
			mDrawerLayout.closeDrawer(mDrawerList);
			
        } else {
        	
			selectItem(position);
        }
	}

	/**
	 * Linear scan returning the first entry whose title equals the argument; returns -1 when there
	 * is no match or configList is empty.
	 */
	public int getItemPositionByTitle(String title) {
		int position=-1;
		for (MenuConfigItem configItem : configList) {
			if (configItem.getTitle().equals(title)) {
				position = configList.indexOf(configItem);
				break;
			}
		}
		return position;
	}

	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		    // A single overflow item (never in the action bar) that opens SettingsActivity.
		    MenuItem item = menu.add(R.string.info);
		    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.this.startActivity(intent);
						return true;
				}
		    });
		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	
	    	// The home button toggles the drawer; super is still called with the same item
	    	// afterwards.
	    	if (current_navigation == DRAWER_NAVIGATION) {
		    	if (item.getItemId() == android.R.id.home) {
		    		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
		    			mDrawerLayout.closeDrawer(mDrawerList);
		    		} else {
		    			mDrawerLayout.openDrawer(mDrawerList);
		    		}
		    	}
	    	}
	    	
	        return super.onOptionsItemSelected(item);
	    }

	    
		/**
		 * Drawer taps go straight to selectItem with the tapped list position.
		 */
		private class DrawerItemClickListener implements ListView.OnItemClickListener {
	        @Override
	        public void onItemClick(AdapterView parent, View view, int position, long id) {
	            selectItem(position);

	        }
	    }

		@Override
		public void onBackPressed() {
			Fragment fragment = this.getFragmentManager().findFragmentByTag("HtmlFragment");
			boolean goback=false;
			// isVisible stops a retained HtmlFragment that is no longer on screen from taking the
			// back press.
			if (fragment instanceof HtmlFragment && fragment.isVisible()) {
				goback = ((HtmlFragment)fragment).canGoBack();
			}
			// A true goback from either check consumes the press, so the default back stack pop is
			// skipped.
			if (!goback) {
				if ((current_navigation == TAB_NAVIGATION) && (getSupportActionBar().getSelectedNavigationIndex() > 0)) {
					getSupportActionBar().setSelectedNavigationItem(0);
					goback=true;
				}
			}
			
			if (!goback) {
				super.onBackPressed();
			}
		}

		@Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        // syncState after restore lines the toggle indicator up with whether the drawer is
	        // open.
	        if (current_navigation == DRAWER_NAVIGATION) {
	        	mDrawerToggle.syncState();
	        }
	    }

	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        if (current_navigation == DRAWER_NAVIGATION) {
	        	mDrawerToggle.onConfigurationChanged(newConfig);
	        }
			// Styles are reapplied and ads reloaded because the new configuration can change
			// action bar and ad layout.
			this.navihelper.setActionBarStyles(getSupportActionBar(), this);
			this.invalidateOptionsMenu();
			if (dfpHelper.getAdView() != null) {
				dfpHelper.reloadAd();
			}
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
            if (refreshMenu) {
                // Clears the menu only below Honeycomb and only while refreshMenu is set, then
                // resets the flag.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                	menu.clear();
                    refreshMenu = false;
                }
            }
	        return super.onPrepareOptionsMenu(menu);
	    }
	    
	    
        @Override
        protected void onSaveInstanceState(Bundle outState) {
        	if (this.current_navigation == TAB_NAVIGATION) {
        		outState.putInt("selectedTab", getSupportActionBar().getSelectedNavigationIndex());
        	}
        	// Keys must match those read in onCreate; showAd is stored as false on every save.
        	outState.putInt("currentPosition", currentPosition);
        	outState.putBoolean("showAd", false);
            super.onSaveInstanceState(outState);
        }
        
        
		/**
		 * Dispatches on the "message" extra, which must be present because equals is called on it.
		 * Each branch dismisses the open alert and progress dialog before showing a new dialog,
		 * except DOWNLOAD_COMPLETE, which keeps the progress dialog and changes its text while
		 * installation runs.
		 */
		protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String message = intent.getStringExtra("message");
	            Log.d("receiver Main Activity", "Got message: " + message);
	            
	            if (message.equals(UpdateService.MESSAGE_DOWNLOAD_FAILED)) {
	            	if (dialog != null)
	            		dialog.dismiss();
	            	if (progressDialog != null)
	            		progressDialog.dismiss();
	            	
	            	String type = intent.getStringExtra("type");
	            	showUpdateFailedDialog(type);
	            } else if (message.equals(UpdateService.MESSAGE_DOWNLOAD_COMPLETE)) {
	            	if (dialog != null)
	            		dialog.dismiss();
	            	if (progressDialog != null)
	            		progressDialog.setMessage("installing...");
	            } else if (message.equals(UpdateService.MESSAGE_UPDATE_COMPLETE)) {
	            	if (dialog != null)
	            		dialog.dismiss();
	            	if (progressDialog != null)
	            		progressDialog.dismiss();
	            	
	            	showUpdateCompleteDialog();
	            } else if (message.equals(CheckForUpdateService.MESSAGE_NO_UPDATE)) {
	            	if (dialog != null)
	            		dialog.dismiss();
	            	if (progressDialog != null)
	            		progressDialog.dismiss();
					// The no-update dialog appears only when the sender sets show_message; it
					// defaults to false.
					boolean show=intent.getBooleanExtra("show_message", false);
	            	if (show) {
	            		showNoUpdateDialog();
	            	}
	            } else if (message.equals(CheckForUpdateService.MESSAGE_UPDATE_AVAILABLE)) {
	            	// The type extra is passed through unchanged to the dialog and from there to
	            	// UpdateService.
	            	String type = intent.getStringExtra("type");
	            	if (progressDialog != null)
	            		progressDialog.dismiss();
	            	if (dialog != null)
	            		dialog.dismiss();
	            	showUpdateAvailableDialog(type);
	            }
	        }
	    };
	    
	    
	    /**
	     * Not cancelable, so OK is the only exit; it relaunches the app's launch activity with
	     * CLEAR_TOP and restart=true, which makes onCreate use reinit and skip the update check,
	     * and then finishes this instance.
	     */
	    private void showUpdateCompleteDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.update_install_end).setTitle(R.string.update);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Restart the app so the updated content is loaded
					Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
							getBaseContext().getPackageName() );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("restart", true);
					startActivity(i);
					MainActivity.this.finish();
				}
	    	});
			
			dialog = builder.create();
	    	dialog.show();
	    }
	    
	    
	    /**
	     * OK starts UpdateService with the given type and stores the new progress dialog in
	     * progressDialog so later broadcasts can change or dismiss it; Cancel only closes the
	     * dialog.
	     */
	    private void showUpdateAvailableDialog(final String type) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.update_available).setTitle(R.string.start_update);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), UpdateService.class);
					intent.putExtra("type", type);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startService(intent);
					progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.update), getString(R.string.updating));
				}
	    	});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	});
			
			dialog = builder.create();
	    	dialog.show();
	    }
	    
	    /**
	     * Same retry flow as showUpdateAvailableDialog, started from a download failure with the
	     * failed type.
	     */
	    private void showUpdateFailedDialog(final String type) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Update fehlgeschlagen, erneut versuchen?").setTitle(R.string.start_update);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), UpdateService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("type", type);
					getApplicationContext().startService(intent);
					progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.update), getString(R.string.updating));
				}
	    	});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	});
			
			dialog = builder.create();
	    	dialog.show();
	    }
	    
	    /**
	     * Stored in dialog so onDestroy can dismiss it if the activity goes away while it is
	     * showing.
	     */
	    private void showInitCompleteDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Initialisierung abgeschlossen").setTitle("Intialisierung");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	});
			
			dialog = builder.create();
	    	dialog.show();
	    	
	    }
	    
	    
	    /**
	     * Shown only for a user-requested check, when the no-update broadcast sets show_message.
	     */
	    private void showNoUpdateDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_update).setTitle("Update");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	});
			dialog = builder.create();
	    	dialog.show();
	    }
	    
	    
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	// The null check covers the case where no ad view was created.
	    	if (dfpHelper.getAdView() != null)
	    		dfpHelper.getAdView().resume();
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	// Pairs with the registration in onCreate; dialogs are dismissed so no window stays
	    	// attached to the destroyed activity.
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	    	if (progressDialog != null)
        		progressDialog.dismiss();
        	if (dialog != null)
        		dialog.dismiss();
        	if (dfpHelper.getAdView() != null)
	    		dfpHelper.getAdView().destroy();
	    	super.onDestroy();
			// The license checker is released only if a helper and checker exist.
			if ((this.licenseHelper!=null) && (this.licenseHelper.getLicenseChecker() != null)) {
				this.licenseHelper.getLicenseChecker().onDestroy();
			}
	    }
	    
	    @Override
        protected void onPause() {
            // Pauses the banner before the activity pauses; onResume resumes it.
            if (dfpHelper.getAdView() != null) 
            	dfpHelper.getAdView().pause();
            super.onPause();
        }
		
}
