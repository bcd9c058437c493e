/*
 * Settings screen that loads preferences from XML, places an ad banner in a footer unless the
 * "soundswitcher" preference is on, and wires three preferences to managed dialogs. The
 * quiet-hours start and end times live in the default SharedPreferences as four strings, hour and
 * minute kept apart. onCreateDialog builds the time pickers from those strings, onPrepareDialog
 * reloads them before each display, and the time-set listeners write the chosen values back. The
 * test preference posts a test notification through SMSUtils and shows a dialog whose OK button
 * cancels it. A warning dialog appears on every launch until its OK button stores first_time as
 * false.
 */
package com.zentedex.smsnotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.admob.android.ads.AdView;

public class Preferences extends PreferenceActivity {
	/* Timepiker from */
	private static final String TAG = "Preferences";
	/**
	 * Working copies of the stored quiet-hours times, refreshed from preferences at the start of
	 * every onCreateDialog call and used only there to seed new pickers.
	 */
	private int mHourFrom;
	private int mMinuteFrom;
	/* Timepiker till */
	private int mHourTill;
	private int mMinuteTill;

	/**
	 * Default shared preferences, assigned in onCreate; the listeners and dialog callbacks below
	 * all read or write it, so none may run before onCreate.
	 */
	SharedPreferences prefs;

	/*
	 * LAUNCHING DIALOGS
	 * 
	 * when user press on this preference 'Set quite hours from', then dialog
	 * window is launched to set time preference to from hours.
	 */

	static final int QUITE_HOURS_FROM_DIALOG_ID = 0;

	/*
	 * LAUNCHING DIALOGS
	 * 
	 * when user press on this preference 'Set quite hours till', then dialog
	 * window is launched to set time preference till what hour start quite
	 * hours.
	 */

	static final int QUITE_HOURS_TILL_DIALOG_ID = 1;

	/**
	 * Dialog ID only; the posted notification itself is cancelled through
	 * SMSUtils.TEST_NOTIFICATION_ID.
	 */
	static final int TEST_NOTIFICATION_ID = 2;

	/**
	 * Shown from onCreate for as long as the first_time preference is still true.
	 */
	static final int FIRST_TIME_ALERT_ID = 3;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Replaces the default content view with the footer layout, which supplies the
		// footer_middle container looked up below.
		setContentView(R.layout.pref_footer);

		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getBaseContext());
		
		LinearLayout bannerLL = (LinearLayout) findViewById(R.id.footer_middle);
		// The banner container spans the full width and is only as tall as its content.
		LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		bannerLL.setLayoutParams(paramsLL);

		/* the ad banner is hidden when the sound switcher is on */
		if (prefs.getBoolean("soundswitcher", false)) {
			// With the sound switcher on, the container is collapsed and no AdView is ever
			// created.
			bannerLL.setEnabled(false);
			bannerLL.setVisibility(View.GONE);
		} else {
			AdView av = new AdView(this);
			av.setVisibility(View.VISIBLE);
			av.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			av.setPrimaryTextColor(0xFFFFFF);
			av.setBackgroundColor(0);
			av.setSecondaryTextColor(0xCCCCCC);

			bannerLL.setEnabled(true);
			bannerLL.setVisibility(View.VISIBLE);
			bannerLL.addView(av);
			bannerLL.invalidate();
		}
		
		/* show alert about notifier warning */
		if (prefs.getBoolean("first_time", true)) {
			// first_time defaults to true, so a fresh install shows the warning, and only the
			// dialog's OK button clears it; leaving the dialog any other way shows it again on the
			// next launch.
			showDialog(FIRST_TIME_ALERT_ID);
		}

		/* define what to do with quite_hours_from preference */
		Preference pref_quiet_hours_from_timepicker = findPreference("quiet_hours_from_timepicker");
		pref_quiet_hours_from_timepicker
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						showDialog(QUITE_HOURS_FROM_DIALOG_ID);
						// Returning true marks the click as handled.
						return true;
					}
				});

		
		/* define what to do with quite_hours_till preference */
		Preference pref_quiet_hours_till_timepicker = findPreference("quiet_hours_till_timepicker");
		pref_quiet_hours_till_timepicker
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						showDialog(QUITE_HOURS_TILL_DIALOG_ID);
						return true;
					}
				});

	
		/* runs the test notification */
		Preference pref_test_notification = findPreference("test_notification");
		pref_test_notification
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The notification is posted first, then a dialog explains it and offers
						// OK to remove it.
						SMSUtils.runTestNotification(getBaseContext());

						showDialog(TEST_NOTIFICATION_ID);

						return true;
					}
				});
	}

	// the callback received when the user "sets" the time in the dialog
	private OnTimeSetListener mTimeSetListenerFrom = new OnTimeSetListener() {
		// Stores hour (0 to 23) and minute as strings, because onPrepareDialog and onCreateDialog
		// read them back with getString and parse them with new Integer.
		public void onTimeSet(TimePicker view, int hour, int minute) {
			/* store the values in the preferences */
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("quiet_hour_from_hour", new Integer(hour)
					.toString());
			editor.putString("quiet_hour_from_minute", new Integer(minute)
					.toString());
			// commit writes synchronously, so the next onPrepareDialog already sees the new time.
			editor.commit();
			Log.i(TAG, "storing setting for quiet hours from=" + hour + ":"
					+ minute);
		}
	};

	// the callback received when the user "sets" the time in the dialog
	private OnTimeSetListener mTimeSetListenerTill = new OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			/* store the values in the preferences */
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("quiet_hour_till_hour", new Integer(hour)
					.toString());
			editor.putString("quiet_hour_till_minute", new Integer(minute)
					.toString());
			// Same storage as the start-time listener, under the till keys.
			editor.commit();
			Log.i(TAG, "storing setting for quiet hours till=" + hour + ":"
					+ minute);
		}
	};

	/**
	 * Managed dialogs are built once per ID but prepared before every display, so this reloads the
	 * stored time into the picker; for example, choosing 22:30 stores "22" and "30", and reopening
	 * shows 22:30 again.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		Log.i(TAG, "on PREPARE");
		int hourOfDay;
		int minuteOfHour;
		switch (id) {
		// Defaults of 2:00 for the start and 5:00 for the end match those in onCreateDialog.
		case QUITE_HOURS_FROM_DIALOG_ID:
			// read the stored time
			hourOfDay = new Integer(prefs.getString("quiet_hour_from_hour",
					"2"));
			// A stored value that is not a whole number makes new Integer throw
			// NumberFormatException.
			minuteOfHour = new Integer(prefs.getString(
					"quiet_hour_from_minute", "0"));
			((TimePickerDialog) dialog).updateTime(hourOfDay, minuteOfHour);
			break;
		case QUITE_HOURS_TILL_DIALOG_ID:
			// read the stored time
			hourOfDay = new Integer(prefs.getString("quiet_hour_till_hour",
					"5"));
			minuteOfHour = new Integer(prefs.getString("quiet_hour_till_minute",
					"0"));
			((TimePickerDialog) dialog).updateTime(hourOfDay, minuteOfHour);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads all four stored values whatever the ID, then builds the dialog for that ID; the
	 * activity calls this once per ID and reuses the result.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// read the stored times
		mHourFrom = new Integer(prefs.getString("quiet_hour_from_hour", "2"));
		mMinuteFrom = new Integer(prefs.getString("quiet_hour_from_minute",
				"0"));

		mHourTill = new Integer(prefs.getString("quiet_hour_till_hour", "5"));
		mMinuteTill = new Integer(prefs.getString("quiet_hour_till_minute", "0"));

		switch (id) {
		case QUITE_HOURS_FROM_DIALOG_ID:
			/* Instantiate specific dialogs */
			dialog = new TimePickerDialog(this, mTimeSetListenerFrom, mHourFrom,
					mMinuteFrom, false);
			break;
		case QUITE_HOURS_TILL_DIALOG_ID:
			/* Instantiate specific dialogs */
			dialog = new TimePickerDialog(this, mTimeSetListenerTill, mHourTill,
					mMinuteTill, false);
			break;
		case TEST_NOTIFICATION_ID:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.test_notification));
			alertDialog.setMessage(getString(R.string.test_notification_text));
			alertDialog.setButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NotificationManager nMGR = (NotificationManager) getBaseContext()
									.getSystemService(NOTIFICATION_SERVICE);
							// Removes the notification posted by SMSUtils.runTestNotification when
							// the user confirms.
							nMGR.cancel(SMSUtils.TEST_NOTIFICATION_ID);
						}
					});
			dialog = alertDialog;
			break;
		case FIRST_TIME_ALERT_ID:
			AlertDialog firstDialog = new AlertDialog.Builder(this).create();
			firstDialog.setIcon(android.R.drawable.ic_dialog_alert);
			firstDialog.setTitle(getBaseContext().getString(R.string.warning));
			firstDialog.setMessage(getBaseContext().getString(
					R.string.notifier_enabled_warning));
			firstDialog.setButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = prefs.edit();
							// Clearing first_time stops the warning from appearing on later
							// launches.
							editor.putBoolean("first_time", false);
							editor.commit();

						}
					});
			dialog = firstDialog;
			break;
		default:
			// Any unknown ID yields null, so no dialog is shown.
			dialog = null;
			break;
		}
		return dialog;
	}
}
