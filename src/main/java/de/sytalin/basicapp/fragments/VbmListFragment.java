package de.sytalin.basicapp.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.Basicapp;
import de.sytalin.basicapp.VbmListDetailActivity;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.helpers.SQLiteHelper;
import de.sytalin.basicapp.listadapters.VbmListFragmentAdapter;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.model.NavigationStyles;

import java.util.ArrayList;

public class VbmListFragment extends ListFragment
{
  private boolean               mTwoPane;
  private int                   currentPosition;
  private Bundle                savedState;
  private MenuConfigItemDetail  config;
  private ArrayList<MenuConfigItem> listItems;
  private int                   preselectedItem = -1;
  private NavigationStyles      styles;
  private MenuItem              searchMenuItem;
  private SearchView            searchView;
  private VbmListFragmentAdapter adapter;
  private String                title;
  private boolean               isSqliteList;
  private View                  mainView;
  private String                searchTerm = "";
  private ShareActionProvider   mShareActionProvider;
  
  public VbmListFragment()
  {
  }

  // define the fragment and the arguments to it
  public static VbmListFragment newInstance (Parcelable config, String title, String filepath)
  {
    VbmListFragment f = new VbmListFragment();

    // Supply index input as an argument.
    Bundle args = new Bundle();
    args.putParcelable("config", config);
    args.putString("title", title);
    args.putString("filepath", filepath);
    f.setArguments(args);
    return f;
  }

  // define the fragment and the arguments to it
  public static VbmListFragment newInstance (String pathToSQLiteDB, String title, String cstdetailheadhtml, String cstdetailfoothtml, String filepath)
  {
    VbmListFragment f = new VbmListFragment();

    // Supply index input as an argument.
    Bundle args = new Bundle();
    args.putString("sqlitedb", pathToSQLiteDB);
    args.putString("title", title);
    args.putString("cstdetailheadhtml", cstdetailheadhtml);
    args.putString("cstdetailfoothtml", cstdetailfoothtml);
    args.putString("filepath", filepath);
    f.setArguments(args);
    
    return f;
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Log.d("ListFragment", "onCreate called " + title);
    // determine whether the list is loaded from an SQLite DB
    
    String nameSQLiteDB = getArguments().getString("sqlitedb");
    if (nameSQLiteDB != null && nameSQLiteDB.length() > 0) {
      isSqliteList = true;
    } else {
      isSqliteList = false;
    }
    
    // getItems reads only the arguments, so it can run before title is set; the log line above
    // therefore always prints a null title.
    listItems = getItems();
        
    title = getArguments().getString("title");
    
    adapter = new VbmListFragmentAdapter(getActivity(), listItems);
    setListAdapter(adapter);
    
    // setze hier die Styles
    styles = NavigationHelper.getInstance(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.VBM_Core_Name)).getStyles();
  }

  @Override
  public void onViewCreated (View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    if (mTwoPane) {
      // In two-pane mode, list items should be given the 'activated' state when touched.
      setActivateOnItemClick(true);
      getListView().setItemChecked(currentPosition, true);
      getListView().setSelection(currentPosition);
      
      if (styles.getListBackgroundColor().length() > 0) {
        getListView().setBackgroundColor(Color.parseColor(styles.getListBackgroundColor()));
      }
      
      // Any orientation other than landscape, not just portrait, gives the list a weight of 2;
      // onConfigurationChanged below checks for portrait explicitly.
      if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        // in PORTRAIT mode the list gets a layout weight of 2
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
        getListView().setLayoutParams(lp);
      }
    } else {
      // set the ListView stylings
      NavigationStyles styles = NavigationHelper.getInstance(getActivity(), getActivity().getResources().getString(R.string.VBM_Core_Name)).getStyles();
      if (styles.getListBackgroundColor().length() > 0) {
        getListView().setBackgroundColor(Color.parseColor(styles.getListBackgroundColor()));
      }
    }
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mainView = inflater.inflate(R.layout.list_fragment, container, false);
    
    Log.d("ListFragment", "onCreateView called " + title);

    if (savedInstanceState != null) {
      currentPosition = savedInstanceState.getInt("selectedItem", 0);      
    }
        
    if (mainView.findViewById(R.id.item_detail_container) != null) {
      // If the detail container view is present, then the fragment is in two-pane mode.
      mTwoPane = true;
    } else {
      mTwoPane = false;
    }

    // this is the list view fragment, restore the adapter and the list state;
    if (savedInstanceState != null && savedState == null) {
      savedState = savedInstanceState.getBundle("VBM_LISTSTATE");
    }

    // reset the adapter filter when coming back from detail view
    adapter.getFilter().filter("");
    searchTerm = "";
    
    // A preselected position takes priority over any restored position and is consumed once, so
    // later view recreations fall back to the saved state.
    if (preselectedItem >= 0) {
      // we're forced to show the preselected element
      currentPosition = preselectedItem;
      // important for the two pane mode to show the preselected view in the detail container
      selectItem(listItems.get(currentPosition));

      // reset preselectedItem
      preselectedItem = -1;
    } else {
      // Only the two-pane mode shows a restored position again; in single-pane mode the list
      // opens no detail activity on its own.
      if (currentPosition > 0 && mTwoPane) {
        // we restore the last position
        selectItem(listItems.get(currentPosition));
      } else if (savedInstanceState != null && mTwoPane) {
        selectItem(listItems.get(currentPosition));
      } else if (savedState != null && mTwoPane) {
        currentPosition = savedState.getInt("position");
        selectItem(listItems.get(currentPosition));
      } else if (savedInstanceState == null && mTwoPane) {
        // important for the two pane mode to select the first view in the detail container
        currentPosition = 0;
        selectItem(listItems.get(0));
      }
    }

    return mainView;
  }

  @Override
  public void onListItemClick (ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);

    
    MenuConfigItem configItem = (MenuConfigItem) l.getItemAtPosition(position);
    
    if (searchMenuItem != null) {
      // collapse the ActionBar
      searchMenuItem.collapseActionView();
    }
    
    
    // The clicked position can refer to a filtered adapter, so the item is looked up by title in
    // the full, unfiltered list to get a position that stays valid after the filter is cleared. A
    // title that is not found gives -1; if titles repeat, the first match wins.
    int positionNew = getListItemByName(configItem.getTitle());
    l.setItemChecked(positionNew, true);
    currentPosition = positionNew;
    
    
    selectItem(configItem);
    getListView().smoothScrollToPosition(currentPosition);
  }

  @Override
  public void onResume()
  {
    super.onResume();  
    getListView().setItemChecked(currentPosition, true);
  }
  
  private void selectItem (MenuConfigItem item)
  {
    if (mTwoPane) {
      // In two-pane mode, show the detail view in this activity by replacing the detail fragment
      Fragment htmlFragment = HtmlFragment.newInstance(item.getDetail(), item.getTitle(), item.getImagePath(), item.getCstdetailheadhtml(), item.getCstdetailfoothtml());

      FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
      ft.replace(R.id.item_detail_container, htmlFragment, "HtmlFragment");
      ft.commit();
      
      if (isSqliteList) {
        // create the ShareIntent for the dynamically loaded MenuItems and propagated it to the ActionProvider
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The HTML body is the style's CSS snippet placed before the item content, so the
        // receiving app shows it with the list's styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // EXTRA_HTML_TEXT exists from API 16 on, so older devices receive only the plain text
          // and subject.
          shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, styles.getCssSnippetForHtmlContent() + item.getDetail().getHtmlContent());
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, item.getDetail().getStrippedContent());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        
        setShareIntent(shareIntent);
      }
    } else {
      // In single-pane mode, simply start the detail activity for the selected item ID.
      Intent detailIntent = new Intent(getActivity(), VbmListDetailActivity.class);

      // CLEAR_TOP means an existing detail activity above the list is finished, so repeated
      // selections do not stack detail screens.
      detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      detailIntent.putExtra("config", item.getDetail());
      detailIntent.putExtra("title", item.getTitle());
      detailIntent.putExtra("icon", item.getImagePath());
      detailIntent.putExtra("cstdetailheadhtml", item.getCstdetailheadhtml());
      detailIntent.putExtra("cstdetailfoothtml", item.getCstdetailfoothtml());
      // Only SQLite-backed items are flagged as shareable, matching the share menu, which is also
      // limited to SQLite lists.
      if (isSqliteList) {
        detailIntent.putExtra("isShareable", true);
      }
      startActivity(detailIntent);
    }
    
    if (Basicapp.hasTracker()) {
      Basicapp.getGaTracker().setScreenName(item.getTitle());
      Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
      
      // sends an event with the search term, if there was an search
      if (searchTerm.length() > 0) {
        Basicapp.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("Suche").setAction("Keyword").setLabel(searchTerm).setValue(1).build());
      }
    }
  }
  
  /**
   * Negative positions are ignored, so -1 keeps meaning that nothing is preselected; the value
   * takes effect at the next onCreateView.
   */
  public void preselectItem(int position) 
  {
    if (position >= 0) {
      preselectedItem = position;
    }
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig)
  {
    Log.d(getTag(), "CONFIG CHANGE");
    
    super.onConfigurationChanged(newConfig);
    // Weights change only in two-pane mode, where the list shares a horizontal LinearLayout with
    // the detail container, and the width is 0 so that the weight alone sets its size.
    if (mTwoPane && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // in PORTRAIT mode the list gets a layout weight of 2
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
      getListView().setLayoutParams(lp);
    } else if (mTwoPane) {
      // otherwise the list gets a layout weight of 1
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
      getListView().setLayoutParams(lp);
    }
  }
  
  @Override
  public void onDestroyView ()
  {
    super.onDestroyView();
    savedState = saveState();
  }

  private Bundle saveState()
  {
    /* called either from onDestroyView() or onSaveInstanceState() */
    Bundle state = new Bundle();
    state.putInt("position", currentPosition);
    return state;
  }

  @Override
  public void onSaveInstanceState (Bundle outState)
  {
    /* savedState is preserved in case onDestroyView() has been called. */
    outState.putBundle("VBM_LISTSTATE", (savedState != null) ? savedState : saveState());
    outState.putInt("selectedItem", currentPosition);
    
    super.onSaveInstanceState(outState);
  }

  public void setActivateOnItemClick (boolean activateOnItemClick)
  {
    // When setting CHOICE_MODE_SINGLE, ListView will automatically
    // give items the 'activated' state when touched.
    getListView().setChoiceMode(activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The options menu is only requested once the activity exists, since onCreateOptionsMenu
    // relies on getActivity().
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
  {
    // use ActionBar menu search functions only on dynamically loaded SQLite Lists
    if (isSqliteList) {
      if (getActivity() instanceof ActionBarActivity) {
        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        searchView = new SearchView (actionBarActivity.getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));
      }
      // No group, no id, order 1; SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item expand into the
      // SearchView and collapse back, which triggers the expand and collapse listeners below.
      searchMenuItem = menu.add(Menu.NONE, Menu.NONE, 1, getString(R.string.search));
          
      Drawable icon = getResources().getDrawable(R.drawable.ic_action_search);
      icon.setColorFilter(Color.parseColor(styles.getTextColor()), PorterDuff.Mode.SRC_ATOP);
      searchMenuItem.setIcon(icon)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      
      // set the Text Color of the SearchWidget
      int searchSrcTextId = getActivity().getResources().getIdentifier("android:id/search_src_text", null, null);
      EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
      searchEditText.setTextColor(Color.parseColor(styles.getTextColor()));
      
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
  
        @Override
        public boolean onQueryTextSubmit (String query)
        {
          adapter.getFilter().filter(query);
          searchTerm = query;
          return true;
        }
  
        @Override
        public boolean onQueryTextChange (String newText)
        {
          adapter.getFilter().filter(newText);
          searchTerm = newText;
          return true;
        }
  
      });
            
      MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
  
        @Override
        public boolean onMenuItemActionExpand (MenuItem item)
        {
          if (Basicapp.hasTracker()) {
            Basicapp.getGaTracker().setScreenName(title);
            Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
            Basicapp.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Button_Klick").setLabel("Suche").build());
          }
          return true;
        }
  
        
        @Override
        public boolean onMenuItemActionCollapse (MenuItem item)
        {
          if (Basicapp.hasTracker()) {
            Basicapp.getGaTracker().setScreenName(title);
            Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
            // The keyword event is sent before searchTerm is cleared, so it carries the last
            // query, which may be empty.
            Basicapp.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("Suche").setAction("Keyword").setLabel(searchTerm).setValue(1).build());
          }
          adapter.getFilter().filter("");
          searchTerm = "";
          return true;
        }
  
      });
    }
    
    
    // add the ShareAction Provider if we're in Tablet Mode
    if (mTwoPane && isSqliteList) {
      // define here the ShareIntent for the content from the list items
      inflater.inflate(R.menu.share_menu, menu);
      MenuItem item = menu.findItem(R.id.share_menu_item);
      mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
      mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

        // Returning false lets the provider go on and start the chosen share target; the handler
        // only records the event.
        @Override
        public boolean onShareTargetSelected (ShareActionProvider source, Intent intent)
        {
          if (Basicapp.hasTracker()) {
            Basicapp.getGaTracker().setScreenName(title);
            Basicapp.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
            Basicapp.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("Button_Klick").setLabel("Teilen").build());
          }
          return false;
        }
        
      });
      
      // currentPosition is read from the list view, which must already hold the adapter; a
      // position outside the list yields no item here.
      MenuConfigItem configItem = (MenuConfigItem) getListView().getItemAtPosition(currentPosition);
      
      // create the ShareIntent for the dynamically loaded MenuItems and propagated it to the ActionProvider
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, styles.getCssSnippetForHtmlContent() + configItem.getDetail().getHtmlContent());
      }
      shareIntent.putExtra(Intent.EXTRA_TEXT, configItem.getDetail().getStrippedContent());
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, configItem.getTitle());
      
      setShareIntent(shareIntent);
    }
    
  }
  
  
  /**
   * Returns the position in the ListView of the item with the specific name
   *  
   * @param title
   * @return
   */
  public int getListItemByName(String title)
  {
    int position = -1;
    
    // This rebuilds the list from the arguments, re-reading the SQLite file or the parcelable on
    // every call, so it is costly and the result is a new list rather than the adapter's.
    ArrayList<MenuConfigItem> items = getItems();
    
    for (MenuConfigItem configItem : items) {
      if (configItem.getTitle().equals(title)) {
        // indexOf looks the element up again, giving the first entry equal to it.
        position = items.indexOf(configItem);
        break;
      }
    }
    
    return position;
  }
  
  /**
   * returns the configItems either from an SQLite DB or
   *  from the config object
   * 
   * @return
   */
  private ArrayList<MenuConfigItem> getItems() 
  {
    ArrayList<MenuConfigItem> listItems = new ArrayList<MenuConfigItem>();
    
    // check, if we need to create the items with the dynamic list creation
    String nameSQLiteDB = getArguments().getString("sqlitedb");
    if (nameSQLiteDB != null && nameSQLiteDB.length() > 0) {
      
      String cstdetailheadhtml = getArguments().getString("cstdetailheadhtml");
      String cstdetailfoothtml = getArguments().getString("cstdetailfoothtml");
      
      // Missing header and footer HTML become empty strings so they can be joined to the content
      // without producing the text "null".
      if (cstdetailfoothtml == null) cstdetailfoothtml = "";
      if (cstdetailheadhtml == null) cstdetailheadhtml = "";
      
      boolean isCore;
      String sqlitePath;
      
      // The "@content@" marker picks the content folder instead of the core folder and is removed
      // from the file name, so "x@content@.db" resolves to filepath +
      // "/VBM_config/VBMAppContent/VBMSQLite/x.db".
      if (nameSQLiteDB.contains("@content@")) {
        nameSQLiteDB = nameSQLiteDB.replace("@content@", "");
        sqlitePath = "/VBM_config/VBMAppContent/VBMSQLite/";
        isCore = false;
      } else {
        sqlitePath = "/VBM_config/VBMAppCore/VBMSQLite/";
        isCore = true;
      }
      String pathToSQLiteDB = getArguments().getString("filepath") + sqlitePath + nameSQLiteDB;
      
      listItems = SQLiteHelper.getConfigItemsFromSqliteDB(pathToSQLiteDB, cstdetailheadhtml, cstdetailfoothtml, isCore);

    } else {
      // populate the config.listItems from the json definition
      config = getArguments().getParcelable("config");
      listItems = config.getListItems();
    }
    
    
    return listItems;
  }
  
  
  // Call to update the share intent
  private void setShareIntent(Intent shareIntent) {
      // The provider exists only after onCreateOptionsMenu runs in two-pane mode with a SQLite
      // list; before that, and in every other case, share intents are dropped.
      if (mShareActionProvider != null) {
          mShareActionProvider.setShareIntent(shareIntent);
      }
  }  
  
}
