/*
 * A checkbox preference for LED blinking that, on each click, makes sure SMSObserverService is
 * started and then asks it to refresh.
 */
package com.zentedex.smsnotifier.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.zentedex.smsnotifier.Log;
import com.zentedex.smsnotifier.SMSObserverService;

public class LEDBlinkingPreference extends CheckBoxPreference {
	private final String TAG = "LEDBlinkingPreference";

	private Context context;

	public LEDBlinkingPreference(Context c) {
		super(c);
		context = c;
	}

	public LEDBlinkingPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;

	}

	public LEDBlinkingPreference(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		context = c;

	}

	@Override
	protected void onClick() {
		super.onClick();

		// The service is started only when its RUNNING flag is false, so repeated clicks don't
		// start it again.
		if (!SMSObserverService.RUNNING) {
			SMSObserverService.startingService(context);
		}

		Log.i(TAG, "onClick() SMSObserverService force refresh..");
		// The last unread count is reset to -1 just before refresh, which the log line calls a
		// force refresh.
		SMSObserverService.LAST_LOCAL_UNREADCOUNT = -1;
		SMSObserverService.refresh(context);
	}

}
