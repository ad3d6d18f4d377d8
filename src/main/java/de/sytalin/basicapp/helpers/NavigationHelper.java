/*
 * Loads VBMMenuConfig.json from the named core folder into one shared MenuConfig and serves it to
 * the screens: the menu items, the navigation styles, a fragment per menu position and coloured
 * action bars. getInstance builds the shared object on first use; reinit replaces it so that a
 * freshly set-up configuration is read. Building it also stores the styles' analytics code in the
 * default preferences.
 */
package de.sytalin.basicapp.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.google.gson.Gson;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.QuizStarterFragment;
import de.sytalin.basicapp.fragments.VbmListFragment;
import de.sytalin.basicapp.model.MenuConfig;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.MenuConfigItemDetail;
import de.sytalin.basicapp.model.NavigationStyles;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the menu configuration of the core folder (one shared instance) and builds the screens
 * and action bar styles from it.
 */
public class NavigationHelper {

	private static String TAG = "NavigationHelper";
	private static String MENU_CONFIG_FILE = "VBMMenuConfig.json";

	private static String TYPE_LIST = "List";
	private static String TYPE_QUIZ = "Quiz";

	private static NavigationHelper instance;

	private final Context context;
	private MenuConfig menuConfig;

	private NavigationHelper(Context context, String coreName) {
		// The application context is kept because the shared instance outlives the activity that
		// first asked for it.
		this.context = context.getApplicationContext();
		// Follows the layout that JsonHelper.initAppConfig fills: with a config path such as
		// "/cfg/" and the core "core", this is <files>/cfg/core/VBMMenuConfig.json.
		String path = this.context.getFilesDir().getAbsolutePath() + this.context.getString(R.string.VBM_Config_Path)
				+ coreName + "/" + MENU_CONFIG_FILE;
		try {
			menuConfig = new Gson().fromJson(FileHelper.readFile(path), MenuConfig.class);
		} catch (IOException e) {
			Log.e(TAG, "Menue nicht lesbar: " + path, e);
			// An unreadable file falls back to a default MenuConfig instead of failing the
			// construction.
			menuConfig = new MenuConfig();
		}
		// Basicapp reads the analytics code at the next start.
		PreferenceManager.getDefaultSharedPreferences(this.context).edit()
				.putString("ga_code", getStyles().getGaCode()).commit();
	}

	public static synchronized NavigationHelper getInstance(Context context, String coreName) {
		// The arguments count only on the first call. Later calls return the existing instance
		// even for another core name.
		if (instance == null) {
			instance = new NavigationHelper(context, coreName);
		}
		return instance;
	}

	/** Reads the configuration anew, after a set-up or an update. */
	public static synchronized NavigationHelper reinit(Context context, String coreName) {
		// Callers that still hold the old instance keep its old configuration.
		instance = new NavigationHelper(context, coreName);
		return instance;
	}

	public MenuConfig getMenuConfig() {
		return menuConfig;
	}

	public ArrayList<MenuConfigItem> getConfigList() {
		return menuConfig.getItems();
	}

	public NavigationStyles getStyles() {
		return menuConfig.getNavigationStyles();
	}

	/** The screen for a menu entry, chosen by the type of its detail. */
	public Fragment getFragmentFromConfig(int position) {
		MenuConfigItem item = getConfigList().get(position);
		MenuConfigItemDetail detail = item.getDetail();
		String filepath = context.getFilesDir().getAbsolutePath();
		// A List entry whose url ends in .sqlite is built from that database path and the item's
		// head and foot HTML; any other list is built from the detail itself. A Quiz entry gets
		// the empty QuizStarterFragment. Any other type, null included since equals is called on
		// the constant, falls through to an HTML screen.
		if (TYPE_LIST.equals(detail.getType())) {
			if (detail.getUrl().endsWith(".sqlite")) {
				return VbmListFragment.newInstance(detail.getUrl(), item.getTitle(), item.getCstdetailheadhtml(), item.getCstdetailfoothtml(), filepath);
			}
			return VbmListFragment.newInstance(detail, item.getTitle(), filepath);
		} else if (TYPE_QUIZ.equals(detail.getType())) {
			return new QuizStarterFragment();
		}
		return HtmlFragment.newInstance(detail, item.getTitle(), item.getImage(), item.getCstdetailheadhtml(), item.getCstdetailfoothtml());
	}

	/** The bar takes the background colour, its title the text colour. */
	public void setActionBarStyles(ActionBar actionBar, Activity activity) {
		// Color.parseColor needs a colour string such as "#RRGGBB". An existing title is set again
		// so that it also takes the text colour.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getStyles().getBackgroundColor())));
		if (actionBar.getTitle() != null) {
			setActionBarTitle(actionBar, actionBar.getTitle().toString());
		}
	}

	public void setActionBarTitle(ActionBar actionBar, String title) {
		SpannableString coloredTitle = new SpannableString(title);
		// The span covers the whole title, from 0 to its length.
		coloredTitle.setSpan(new ForegroundColorSpan(Color.parseColor(getStyles().getTextColor())), 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(coloredTitle);
	}
}
