/*
 * Holds the whole menu setup that Gson fills from JSON: an "Items" list of menu entries and a
 * "NavigationStyles" block of theme settings. The no-argument constructor seeds an empty list and
 * default styles, so when the JSON omits either key the field keeps that default instead of
 * staying null.
 */
package de.sytalin.basicapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class MenuConfig {
    @SerializedName("Items")
    private ArrayList<MenuConfigItem> items;

    @SerializedName("NavigationStyles")
    private NavigationStyles navigationStyles;

    public MenuConfig() {
        this(new ArrayList<MenuConfigItem>(), new NavigationStyles());
    }


    public MenuConfig(ArrayList<MenuConfigItem>items, NavigationStyles navigationStyles) {
        this.items = items;
        this.navigationStyles = navigationStyles;
    }

    public ArrayList<MenuConfigItem> getItems() {
        // Strips null entries in place before returning. A JSON array with a null element, such as
        // [{...}, null], would otherwise reach callers as a null item. The stored list itself is
        // changed.
        items.removeAll(Collections.singleton(null));
        return items;
    }

    public void setItems(ArrayList<MenuConfigItem> items) {
        // The nulls are removed from the caller's own list before it is kept.
        items.removeAll(Collections.singleton(null));
        this.items = items;
    }

    public NavigationStyles getNavigationStyles() {
        return navigationStyles;
    }

    public void setNavigationStyles(NavigationStyles navigationStyles) {
        this.navigationStyles = navigationStyles;
    }


}
