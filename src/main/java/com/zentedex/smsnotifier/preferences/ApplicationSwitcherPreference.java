/*
 * A checkbox preference that, on each click, passes its new checked state to
 * SMSUtils.applicationSwitcher.
 */
package com.zentedex.smsnotifier.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.zentedex.smsnotifier.SMSUtils;

public class ApplicationSwitcherPreference extends CheckBoxPreference {
	private final String TAG = "ApplicationSwitcherPreference";

	private Context context;

	public ApplicationSwitcherPreference(Context c) {
		super(c);
		context = c;

	}

	public ApplicationSwitcherPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;

	}

	public ApplicationSwitcherPreference(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		context = c;

	}

	@Override
	protected void onClick() {
		super.onClick();

		// super.onClick() has already toggled the box, so isChecked() gives the state the user
		// just chose.
		SMSUtils.applicationSwitcher(context, isChecked());
	}

}
