package com.zentedex.smsnotifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Schedules the reminder alarm and hands it, when it goes off, to SMSRemindReceiverService.
 */
public class SMSRemindReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSRemindReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive() action=" + intent.getAction());
		intent.setClass(context, SMSRemindReceiverService.class);
		SMSRemindReceiverService.startingService(context, intent);
	}

	private static PendingIntent getReminderIntent(Context context) {
		Intent intent = new Intent(SMSRemindReceiverService.ACTION_REMIND_START);
		intent.setClass(context, SMSRemindReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * Sets the alarm reminder_interval minutes ahead; it replaces any alarm set before.
	 */
	public static void scheduleMSGReminder(Context context) {
		int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("reminder_interval", "15"));
		long triggerAt = System.currentTimeMillis() + interval * 60 * 1000L;
		Log.i(TAG, "scheduleMSGReminder() in " + interval + " min");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, triggerAt, getReminderIntent(context));
	}

	/**
	 * Cancels the alarm and the reminder notification, and starts the count of reminders anew.
	 */
	public static void cancelMSGReminder(Context context) {
		Log.i(TAG, "cancelMSGReminder()");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getReminderIntent(context));
		SMSUtils.REMINDER_COUNT = 0;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID);
	}
}
