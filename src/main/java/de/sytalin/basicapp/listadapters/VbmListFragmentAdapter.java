/*
 * Shows a filterable list of menu items, each row with a title and, in landscape only, an icon.
 * Styles are read once from the core navigation helper at construction. They set the title color,
 * the background highlight and the icon tint applied by the inner StateDrawable. getFilter narrows
 * the shown list by a case-insensitive title search against a backup copy. Publishing a result
 * swaps the shown list and refreshes the view.
 */
package de.sytalin.basicapp.listadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.NavigationHelper;
import de.sytalin.basicapp.model.MenuConfigItem;
import de.sytalin.basicapp.model.NavigationStyles;

import java.io.File;
import java.util.ArrayList;

public class VbmListFragmentAdapter extends BaseAdapter implements Filterable {

	private Context context;
	LayoutInflater inflater;
	NavigationStyles styles;
	
	/**
	 * listItems is what the adapter shows and is replaced by each filter result; listItemsBackup
	 * keeps the full set that every search runs against.
	 */
	private ArrayList<MenuConfigItem> listItems, listItemsBackup;
	
	public VbmListFragmentAdapter(Context context, ArrayList<MenuConfigItem> listItems){
		this.context = context;
		this.listItems =  listItems;
		// A shallow clone: the list is separate, so filtering never shrinks it, but the items are
		// shared with the caller.
		this.listItemsBackup = (ArrayList<MenuConfigItem>) listItems.clone();
		// The helper is given the application context. The styles are read only here, so this
		// adapter does not see later style changes.
		styles = NavigationHelper.getInstance(context.getApplicationContext(), context.getResources().getString(R.string.VBM_Core_Name)).getStyles();		
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.list_item, parent, false);
 
        TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
        
        txtTitle.setText(listItems.get(position).getTitle());
        
        ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
 
        String configFolderUri = context.getFilesDir().getAbsolutePath();
        // Icons appear only in landscape and only when the image file exists under the files
        // directory. In portrait, or when the file is missing, the icon view is set to GONE and
        // takes no space.
        if (listItems.get(position).getImage().length() > 0 && new File(configFolderUri + listItems.get(position).getImagePath()).exists() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  
        {
        	String iconPath = configFolderUri+listItems.get(position).getImagePath();
        	iconView.setImageDrawable(new StateDrawable(new Drawable[] { Drawable.createFromPath(iconPath) }));        }
        else 
        {
        	iconView.setVisibility(View.GONE);
        }
        
        
        // Both colors must be non-empty, otherwise the layout's text color stays. Color.parseColor
        // throws IllegalArgumentException on unparseable values.
        if(styles.getTextColor().length() > 0 && styles.getTextColorHighlight().length() > 0)
        {
        	
        	int[][] colorstates = new int[3][];
        	int[] colors = new int[3];
        	
        	// Order matters because the first matching state set wins, and the empty set placed
        	// last is the default for all other states.
        	colorstates[0] = new int[] { android.R.attr.state_activated };
        	colorstates[1] = new int[] { android.R.attr.state_pressed };
        	colorstates[2] = new int[] {};
        	colors[0] = Color.parseColor(styles.getTextColorHighlight());
        	colors[1] = Color.parseColor(styles.getTextColorHighlight());
        	colors[2] = Color.parseColor(styles.getTextColor());
        	  
        	ColorStateList csl = new ColorStateList(colorstates, colors);
        	txtTitle.setTextColor(csl);
        	  
        	
        }
        
        
        
        // Activated and pressed rows get the highlight background; without a highlight color the
        // layout's background is kept.
        if(styles.getBackgroundColorHighlight().length() > 0)
	    {
	    
	    	StateListDrawable states = new StateListDrawable();
	    	states.addState(new int[] { android.R.attr.state_activated}, 
	        		new ColorDrawable(Color.parseColor(styles.getBackgroundColorHighlight())));
	        states.addState(new int[] { android.R.attr.state_pressed }, 
	                new ColorDrawable(Color.parseColor(styles.getBackgroundColorHighlight())));
	    	           
	    	
	    	
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

	    	    itemView.setBackgroundDrawable(states);

	    	} else {

	    	    itemView.setBackground(states);

	    	}
	    }
        return itemView;
	}
	
	
	/**
	 * Non-static, so it reads the adapter's styles field.
	 */
	public class StateDrawable extends LayerDrawable {

	    public StateDrawable(Drawable[] layers) {
	        super(layers);
	       
	    }

	    @Override
	    protected boolean onStateChange(int[] states) {
	    	
	    	// The base tint goes first, so an unhighlighted icon matches the normal text color.
	    	if (styles.getTextColor() != null && styles.getTextColor().length() > 0){
	    		super.setColorFilter(Color.parseColor(styles.getTextColor()), PorterDuff.Mode.SRC_ATOP);
	    	}

	    	if (styles.getTextColorHighlight() != null && styles.getTextColorHighlight().length() > 0){
		    	// Any of these four states replaces the tint with the highlight color; for
		    	// example, a pressed row's icon turns to the highlight color.
		    	for (int state : states) {
		            if (state == android.R.attr.state_activated || state == android.R.attr.state_checked || state == android.R.attr.state_selected || state == android.R.attr.state_pressed)
		                super.setColorFilter(Color.parseColor(styles.getTextColorHighlight()),PorterDuff.Mode.SRC_ATOP);
		        }
	    	}
	        return super.onStateChange(states);
	    }

	    @Override
	    public boolean isStateful() {
	        // The drawable must report itself as stateful, or the view would never deliver state
	        // changes to onStateChange.
	        return true;
	    }
	}
	
	
	
	@SuppressLint("DefaultLocale")
	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the shown list as a whole; with an empty constraint this is the backup
				// list itself.
				listItems = (ArrayList<MenuConfigItem>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<MenuConfigItem> resultItems =  new ArrayList<MenuConfigItem>();
				
				// A null or empty constraint restores the full backup list.
				if(constraint == null || constraint.length() == 0){
					results.count = listItemsBackup.size();
					results.values = listItemsBackup;
				}
				else {
					// Lower-casing both sides makes the match case-insensitive: "TIL" matches the
					// title "Kitchen Tiles".
					String searchValue = constraint.toString().toLowerCase();
					ArrayList<MenuConfigItem> tempItemList = listItemsBackup;
					

					for(MenuConfigItem tempItem : tempItemList){
						if(tempItem.getTitle().toLowerCase().contains(searchValue)){
							resultItems.add(tempItem);
						}
					}
					
	                results.count = resultItems.size();
	                results.values = resultItems;
				}
				
				return results;
			}
		};
		
		return filter;
	}
}
