/*
 * A dialog preference that edits a background color as a "#AARRGGBB" string, with one seek bar
 * each for transparency, red, green and blue. showDialog reads the stored string, falls back to a
 * default gray if it won't parse, and splits it into channels to set the bars. Moving a bar calls
 * doRefresh, which updates that bar's label and repaints a preview from all four bars. OK rebuilds
 * the hex string with two digits per channel and persists it through setValue, while cancel closes
 * without saving.
 */
package com.zentedex.smsnotifier.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentedex.smsnotifier.Log;
import com.zentedex.smsnotifier.R;

public class OnScreenBackgroundPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "OnScreenBackgroundPreference";

	private Context context;

	private SeekBar transparencySeekBar;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;

	private TextView transparencyText;
	private TextView redText;
	private TextView greenText;
	private TextView blueText;

	private ImageView colorPreview;

	/**
	 * The color string last read or saved, in "#AARRGGBB" form.
	 */
	private String mValue;

	public OnScreenBackgroundPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
	}

	/**
	 * Stores the string both in mValue and in the preference's persisted value.
	 */
	public void setValue(String value) {
		mValue = value;
		Log.i(TAG, "setValue setting mValue persistent");
		persistString(value);
	}

	@Override
	protected void showDialog(Bundle state) {
		// create layout from XML
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// get stored preference
		mValue = this.getPersistedString("#DD444444");
		Log.i(TAG, "showDialog() mValue=" + mValue);
		// Same color as the persisted-string default above, so a missing and an unreadable value
		// both open at this gray.
		int defaultColor = 0xDD444444;
		int color = defaultColor;
		int alpha;
		int red;
		int green;
		int blue;
		try {
			// Color.parseColor throws IllegalArgumentException on a malformed string, which is
			// caught and replaced by the default. Example: "#DD444444" gives alpha 221 and red,
			// green and blue of 68 each.
			color = Color.parseColor(mValue);
		} catch (Exception e) {
			color = defaultColor;
		}

		// get alpha component
		alpha = Color.alpha(color);

		// get red component
		red = Color.red(color);

		// get green component
		green = Color.green(color);

		// get blue component
		blue = Color.blue(color);

		// A fresh view is inflated each time the dialog opens, and the fields below are repointed
		// to its widgets.
		View v = inflater.inflate(R.layout.onscreen_bg_dialog, null);

		transparencySeekBar = (SeekBar) v
				.findViewById(R.id.transparency_seekbar);
		redSeekBar = (SeekBar) v.findViewById(R.id.red_seekbar);
		greenSeekBar = (SeekBar) v.findViewById(R.id.green_seekbar);
		blueSeekBar = (SeekBar) v.findViewById(R.id.blue_eeekbar);

		transparencyText = (TextView) v.findViewById(R.id.transparency_text);
		redText = (TextView) v.findViewById(R.id.red_text);
		greenText = (TextView) v.findViewById(R.id.green_text);
		blueText = (TextView) v.findViewById(R.id.blue_text);

		colorPreview = (ImageView) v.findViewById(R.id.color_preview);

		// set color on seekbars
		transparencySeekBar.setProgress(alpha);
		redSeekBar.setProgress(red);
		greenSeekBar.setProgress(green);
		blueSeekBar.setProgress(blue);

		// Listeners are attached only after setProgress, so the initial values don't trigger
		// doRefresh; the labels and preview are filled by the direct calls that follow.
		transparencySeekBar.setOnSeekBarChangeListener(this);
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);

		this.doRefresh(transparencySeekBar,
				transparencySeekBar.getProgress());
		this.doRefresh(redSeekBar, redSeekBar.getProgress());
		this.doRefresh(greenSeekBar, greenSeekBar.getProgress());
		this.doRefresh(blueSeekBar, blueSeekBar.getProgress());

		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.select_notification_toast_background)
				.setView(v)
				.setNeutralButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// Reads the bars at the moment OK is pressed; the neutral cancel
							// button has no listener and saves nothing.
							public void onClick(DialogInterface dialog, int whichButton) {
								int alpha = transparencySeekBar.getProgress();
								int red = redSeekBar.getProgress();
								int green = greenSeekBar.getProgress();
								int blue = blueSeekBar.getProgress();

								Log.i(TAG, "alpha=" + alpha);
								Log.i(TAG, "red=" + red);
								Log.i(TAG, "green=" + green);
								Log.i(TAG, "blue=" + blue);

								// Each channel becomes two hex digits, with zero padding below 16.
								// Example: alpha 221, red 5, green 0, blue 255 give "#dd" + "05" +
								// "00" + "ff" = "#dd0500ff", and parseColor reads the lowercase
								// digits back.
								mValue = "#";
								// Zero writes "00" directly, since Integer.toHexString(0) would
								// give a single "0".
								if (alpha > 0) {
									if (alpha < 0x10) {
										mValue = mValue + "0";
									}
									mValue = mValue + Integer.toHexString(alpha);
								} else {
									mValue = mValue + "00";
								}

								if (red > 0) {
									if (red < 0x10) {
										mValue = mValue + "0";
									}
									mValue = mValue + Integer.toHexString(red);
								} else {
									mValue = mValue + "00";
								}

								if (green > 0) {
									if (green < 0x10) {
										mValue = mValue + "0";
									}
									mValue = mValue + Integer.toHexString(green);
								} else {
									mValue = mValue + "00";
								}

								if (blue > 0) {
									if (blue < 0x10) {
										mValue = mValue + "0";
									}
									mValue = mValue + Integer.toHexString(blue);
								} else {
									mValue = mValue + "00";
								}

								Log.i(TAG, "storing mValue=" + mValue);
								setValue(mValue);
							}
						}).show();
	}

	// ///////////////////////////////////////
	// / SeekBarChangeListener delegate

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
		// Runs for programmatic changes as well as drags, because fromTouch is ignored.
		this.doRefresh(seekbar, progress);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Nothing
	}

	/**
	 * Updates the label of whichever bar moved, then always repaints the preview from all four
	 * current bar positions via Color.argb(alpha, red, green, blue). A bar matching none of the
	 * four changes no label but still repaints the preview.
	 */
	private void doRefresh(SeekBar seekbar, int progress) {
		if (seekbar.equals(transparencySeekBar)) {
			this.transparencyText.setText(context
					.getString(R.string.transparency)
					+ ": "
					+ progress);
		}

		else if (seekbar.equals(redSeekBar)) {
			this.redText.setText(context.getString(R.string.red) + ": "
					+ progress);
		}

		else if (seekbar.equals(greenSeekBar)) {
			this.greenText.setText(context.getString(R.string.green) + ": "
					+ progress);
		}

		else if (seekbar.equals(blueSeekBar)) {
			this.blueText.setText(context.getString(R.string.blue) + ": "
					+ progress);
		}

		this.colorPreview.setBackgroundColor(Color.argb(
				transparencySeekBar.getProgress(), redSeekBar.getProgress(),
				greenSeekBar.getProgress(), blueSeekBar.getProgress()));
	}
}
