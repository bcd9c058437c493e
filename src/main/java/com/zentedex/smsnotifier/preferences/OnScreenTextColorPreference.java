/*
 * Lets the user pick an opaque text color with three sliders and stores it as a "#AARRGGBB" string
 * in this preference. showDialog reads the stored string, splits it into red, green and blue to
 * seed the sliders, and registers this object as their listener so doRefresh updates the labels
 * and preview swatch on every move. OK rebuilds the string with alpha fixed at FF and saves it
 * through setValue; Cancel has no listener, so nothing is stored. The slider and view fields are
 * only assigned in showDialog, so doRefresh must not run before it.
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

public class OnScreenTextColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "OnScreenTextColorPreference";
	
	/**
	 * Context from the constructor, used to inflate the layout, build the dialog and load the
	 * label strings.
	 */
	private Context context;
	private String mValue;

	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView redText;
	private TextView greenText;
	private TextView blueText;
	private ImageView colorPreview;

	public OnScreenTextColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Keeps the string in memory and hands it to persistString for storage.
	 */
	public void setValue(String value) {
		mValue = value;
		Log.i(TAG, "setValue setting mValue persistent");
		persistString(value);
	}

	@Override
	protected void showDialog(Bundle state) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When nothing has been stored yet, opaque white is the starting color.
		mValue = this.getPersistedString("#FFFFFFFF");
		Log.i(TAG, "showDialog() mValue=" + mValue);
		int color = 0xFFFFFFFF;
		// A string that Color.parseColor rejects is ignored, leaving the color at opaque white.
		try {
			color = Color.parseColor(mValue);
		} catch (Exception e) {}
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		View v = inflater.inflate(R.layout.onscreen_text_color_dialog, null);
		redSeekBar = (SeekBar) v.findViewById(R.id.t_red_seekbar);
		greenSeekBar = (SeekBar) v.findViewById(R.id.t_green_seekbar);
		blueSeekBar = (SeekBar) v.findViewById(R.id.t_blue_eeekbar);
		redText = (TextView) v.findViewById(R.id.t_red_text);
		greenText = (TextView) v.findViewById(R.id.t_green_text);
		blueText = (TextView) v.findViewById(R.id.t_blue_text);
		colorPreview = (ImageView) v.findViewById(R.id.text_color_preview);

		redSeekBar.setProgress(red);
		greenSeekBar.setProgress(green);
		blueSeekBar.setProgress(blue);

		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);

		// The listeners were attached after setProgress, so those calls fired no callback; these
		// calls fill in the labels and preview for the seeded values.
		doRefresh(redSeekBar, redSeekBar.getProgress());
		doRefresh(greenSeekBar, greenSeekBar.getProgress());
		doRefresh(blueSeekBar, blueSeekBar.getProgress());

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.select_notification_toast_text_color)
			.setView(v)
			.setNeutralButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Alpha is always FF, so any alpha in the stored string is dropped on save.
					int alpha = 0xFF;
					int red = redSeekBar.getProgress();
					int green = greenSeekBar.getProgress();
					int blue = blueSeekBar.getProgress();

					Log.i(TAG, "alpha=" + alpha);
					Log.i(TAG, "red=" + red);
					Log.i(TAG, "green=" + green);
					Log.i(TAG, "blue=" + blue);

					// Build "#AARRGGBB", each component as two hex digits
					mValue = "#";
					// Each channel becomes two hex digits: values below 0x10 get a leading zero
					// and zero takes the else branch as "00". For example red 255, green 10, blue
					// 0 gives "#ffff0a00".
					if (alpha > 0) {
						if (alpha < 0x10)
							mValue += "0";
						mValue += Integer.toHexString(alpha);
					} else
						mValue += "00";

					if (red > 0) {
						if (red < 0x10)
							mValue += "0";
						mValue += Integer.toHexString(red);
					} else
						mValue += "00";

					if (green > 0) {
						if (green < 0x10)
							mValue += "0";
						mValue += Integer.toHexString(green);
					} else
						mValue += "00";

					if (blue > 0) {
						if (blue < 0x10)
							mValue += "0";
						mValue += Integer.toHexString(blue);
					} else
						mValue += "00";

					Log.i(TAG, "storing mValue=" + mValue);
					setValue(mValue);
				}
			})
			.show();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		doRefresh(seekbar, progress);
	}

	/**
	 * Only the label of the bar passed in is updated, but the preview is always rebuilt from all
	 * three bars with full alpha.
	 */
	private void doRefresh(SeekBar seekbar, int progress) {
		if (seekbar.equals(redSeekBar))
			redText.setText(context.getString(R.string.red) + ": " + progress);
		else if (seekbar.equals(greenSeekBar))
			greenText.setText(context.getString(R.string.green) + ": " + progress);
		else if (seekbar.equals(blueSeekBar))
			blueText.setText(context.getString(R.string.blue) + ": " + progress);
		colorPreview.setBackgroundColor(Color.argb(255, redSeekBar.getProgress(), greenSeekBar.getProgress(),
			blueSeekBar.getProgress()));
	}

}
