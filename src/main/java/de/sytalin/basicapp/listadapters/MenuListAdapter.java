/*
 * Binds a menu configuration's items to drawer rows, one row per item, in the order the
 * configuration holds them. getView builds each row, sets its title and an optional icon, and
 * takes text and background colors from the configuration's navigation styles. The inner
 * StateDrawable tints the icon with the same text colors. It switches to the highlight color while
 * the row is activated, checked, selected or pressed.
 */
package de.sytalin.basicapp.listadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.model.MenuConfig;
import de.sytalin.basicapp.model.MenuConfigItem;

import java.io.File;
import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	private MenuConfig menuConfig;
	private ArrayList<MenuConfigItem> configList;

	public MenuListAdapter(Context context, MenuConfig menuConfig) {
		this.context = context;
		this.menuConfig = menuConfig;
		// Holds the list returned by getItems at construction, which supplies both the count and
		// the rows.
		this.configList = menuConfig.getItems();
	}

	@Override
	public int getCount() {
		return configList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the title rather than the item, so callers of getItem receive a String.
		return configList.get(position).getTitle();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh row from drawer_list_item.
		View itemView = inflater.inflate(R.layout.drawer_list_item, parent,
				false);

		TextView txtTitle = (TextView) itemView.findViewById(R.id.title);

		txtTitle.setText(configList.get(position).getTitle());

		ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);

		// The icon is set only when the item names an image and that file exists at the files
		// directory plus its image path; otherwise the layout's own icon stays.
		if (configList.get(position).getImage().length() > 0
				&& new File(context.getFilesDir().getAbsolutePath()+  configList.get(position).getImagePath())
						.exists()) {
			String iconPath = context.getFilesDir().getAbsolutePath() +  configList.get(position)
					.getImagePath();
			iconView.setImageDrawable(new StateDrawable(new Drawable[] { Drawable.createFromPath(iconPath) }));
		}

		// Both colors must be non-empty, or the title falls back to black. Color.parseColor throws
		// IllegalArgumentException on text it cannot parse.
		if (menuConfig.getNavigationStyles().getTextColorHighlight().length() > 0 && menuConfig.getNavigationStyles().getTextColor().length() > 0) {

			int[][] colorstates = new int[3][];
			int[] colors = new int[3];

			// ColorStateList uses the first state set that matches. Activated and pressed map to
			// the highlight color, and the empty set, placed last, catches every other state.
			colorstates[0] = new int[] { android.R.attr.state_activated };
			colorstates[1] = new int[] { android.R.attr.state_pressed };
			colorstates[2] = new int[] {};
			colors[0] = Color.parseColor(menuConfig.getNavigationStyles().getTextColorHighlight());
			colors[1] = Color.parseColor(menuConfig.getNavigationStyles().getTextColorHighlight());
			colors[2] = Color.parseColor(menuConfig.getNavigationStyles().getTextColor());

			ColorStateList csl = new ColorStateList(colorstates, colors);
			txtTitle.setTextColor(csl);
		} else {
			txtTitle.setTextColor(Color.BLACK);
		}

		// Activated and pressed rows get the highlight background. No default state is added, so
		// other states draw no background. Without a highlight color the row is light grey.
		if (menuConfig.getNavigationStyles().getBackgroundColorHighlight().length() > 0) {

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_activated}, new ColorDrawable(Color.parseColor(menuConfig.getNavigationStyles().getBackgroundColorHighlight())));
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor(menuConfig.getNavigationStyles().getBackgroundColorHighlight())));

			// Older platform versions use setBackgroundDrawable instead of setBackground.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				itemView.setBackgroundDrawable(states);

			} else {

				itemView.setBackground(states);

			}
		} else {
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		return itemView;
	}

	/**
	 * Non-static, so it can read the adapter's menuConfig on each state change.
	 */
	public class StateDrawable extends LayerDrawable {

		public StateDrawable(Drawable[] layers) {
			super(layers);
		}

		@Override
		protected boolean onStateChange(int[] states) {
			if (menuConfig.getNavigationStyles() != null
					&& menuConfig.getNavigationStyles().getTextColor() != null
					&& menuConfig.getNavigationStyles().getTextColor().length() > 0) {
				// The normal text color is applied first so the icon matches unhighlighted text; a
				// matching state below then replaces it.
				super.setColorFilter(Color.parseColor(menuConfig.getNavigationStyles().getTextColor()), PorterDuff.Mode.SRC_ATOP);
			}
			if (menuConfig.getNavigationStyles() != null
					&& menuConfig.getNavigationStyles().getTextColorHighlight() != null
					&& menuConfig.getNavigationStyles().getTextColorHighlight().length() > 0) {
				for (int state : states) {
					if (state == android.R.attr.state_activated
							|| state == android.R.attr.state_checked
							|| state == android.R.attr.state_selected
							|| state == android.R.attr.state_pressed)
						super.setColorFilter(Color.parseColor(menuConfig.getNavigationStyles().getTextColorHighlight()),PorterDuff.Mode.SRC_ATOP);
				}
			}
			return super.onStateChange(states);
		}

		@Override
		public boolean isStateful() {
			// Returning true makes the view forward state changes; without it onStateChange would
			// not run.
			return true;
		}
	}
}
