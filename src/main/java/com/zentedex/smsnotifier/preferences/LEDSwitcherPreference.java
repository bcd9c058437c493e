/*
 * A checkbox preference that switches the LED on or off, warns with a dialog when it is turned on,
 * and then starts SMSObserverService if needed and asks it to refresh.
 */
package com.zentedex.smsnotifier.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.zentedex.smsnotifier.Log;
import com.zentedex.smsnotifier.R;
import com.zentedex.smsnotifier.SMSObserverService;

public class LEDSwitcherPreference extends CheckBoxPreference {
	private final String TAG = "LEDSwitcherPreference";

	private Context context;

	public LEDSwitcherPreference(Context c) {
		super(c);
		context = c;
	}

	public LEDSwitcherPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
	}

	public LEDSwitcherPreference(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		context = c;
	}

	@Override
	protected void onClick() {
		super.onClick();

		// super.onClick() has already toggled the box, so the warning appears only when it has
		// just become checked; its OK button has no listener and only dismisses the dialog.
		if (isChecked()) {
			new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(context.getString(R.string.warning))
					.setMessage(context.getString(R.string.led_enabled_warning))
					.setPositiveButton(android.R.string.ok, null).show();
		}

		// The service is started and refreshed on both checking and unchecking, so the new setting
		// takes effect either way.
		if (!SMSObserverService.RUNNING) {
			SMSObserverService.startingService(context);
		}

		Log.i(TAG, "onClick() SMSObserverService force refresh..");
		// The last unread count is reset to -1 before refresh, matching the force refresh named in
		// the log.
		SMSObserverService.LAST_LOCAL_UNREADCOUNT = -1;
		SMSObserverService.refresh(context);
	}

}
