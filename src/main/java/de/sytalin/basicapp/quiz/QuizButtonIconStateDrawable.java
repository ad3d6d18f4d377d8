/*
 * Tints every layer of a layered icon by setting a color filter from the style colors each time
 * the drawable's state changes. The text color is applied first, then the highlight color when the
 * state is activated, checked, selected or pressed, and light gray when not enabled. Each later
 * filter replaces the earlier one, so disabled wins over highlight and highlight wins over normal.
 */
package de.sytalin.basicapp.quiz;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.StateSet;

import de.sytalin.basicapp.helpers.NavigationHelper;

/** special LayerDrawable StateDrawable to change the icon color (used in quiz) */
public class QuizButtonIconStateDrawable extends LayerDrawable {

	NavigationHelper navihelper;

	public QuizButtonIconStateDrawable(Drawable[] layers, NavigationHelper navihelper) {
		super(layers);
		this.navihelper = navihelper;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		// True only when the state set includes state_enabled.
		boolean stateEnabled = StateSet.stateSetMatches(new int[] { android.R.attr.state_enabled }, states);
		if(navihelper.getStyles()!=null &&
		   navihelper.getStyles().getTextColor()!=null &&
		   navihelper.getStyles().getTextColor().length() > 0)
		{
			// When the styles or the color are null or empty the filter is left as it was.
			super.setColorFilter(Color.parseColor(navihelper.getStyles().getTextColor()), PorterDuff.Mode.SRC_ATOP);
		}

		if(navihelper.getStyles()!=null &&
		   navihelper.getStyles().getTextColorHighlight()!=null &&
		   navihelper.getStyles().getTextColorHighlight().length() > 0)
		{
			// Any one of the four states is enough; several matches just set the same filter
			// again.
			for(int i = 0; i < states.length; i++) {
					if(
							states[i] == android.R.attr.state_activated ||
							states[i] == android.R.attr.state_checked ||
							states[i]==android.R.attr.state_selected ||
							states[i]==android.R.attr.state_pressed
							) {
						super.setColorFilter(Color.parseColor(navihelper.getStyles().getTextColorHighlight()), PorterDuff.Mode.SRC_ATOP);
					}
			}
		}

		// grey out the icon when disabled
		if(!stateEnabled) {
			// Runs last, so a disabled icon stays gray even while pressed or selected.
			super.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
		}


		return super.onStateChange(states);
	}

	/**
	 * Returning true makes views pass their state changes on, so onStateChange runs even when the
	 * layers themselves are not stateful.
	 */
	public boolean isStateful() {
		return true;
	}
}
