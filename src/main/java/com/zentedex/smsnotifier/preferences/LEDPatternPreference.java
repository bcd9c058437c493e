/*
 * A list preference for the LED pattern that, whenever its dialog closes, makes sure
 * SMSObserverService is started and asks it to refresh.
 */
package com.zentedex.smsnotifier.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zentedex.smsnotifier.Log;
import com.zentedex.smsnotifier.SMSObserverService;

/**
 * This class is used to handle LED pattern preferences
 */

public class LEDPatternPreference extends ListPreference {
	private static final String TAG = "LEDPatternPreference";

	Context context;

	public LEDPatternPreference(Context _context) {
		super(_context);
		context = _context;
	}

	public LEDPatternPreference(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		context = _context;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// positiveResult is not checked, so the refresh below runs on both OK and cancel.
		super.onDialogClosed(positiveResult);

		if (!SMSObserverService.RUNNING) {
			SMSObserverService.startingService(context);
		}
		Log.i(TAG, "onDialogClosed() SMSObserverService force refresh..");
		// The last unread count is reset to -1 before refresh, the step the log line above calls a
		// force refresh.
		SMSObserverService.LAST_LOCAL_UNREADCOUNT = -1;
		SMSObserverService.refresh(context);
	}
}
