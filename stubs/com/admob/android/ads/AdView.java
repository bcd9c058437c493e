package com.admob.android.ads;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the AdMob ad service's banner view, which can't be had here: a plain view that
 * shows the word "Ad" and fetches nothing.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
	}

	/** Colours are given as RGB without alpha, as the ad service took them. */
	public void setPrimaryTextColor(int color) {
		setTextColor(0xFF000000 | color);
	}

	public void setSecondaryTextColor(int color) {
		// The stand-in shows a single line of text, so there is nothing secondary to colour.
	}
}
