/*
 * Checks the reminder and notification life cycle through a Phone. Reminder alarms fire a set
 * number of times at the chosen interval, and a stop broadcast clears them. Marking inbox messages
 * read elsewhere first updates, then withdraws the notification and the alarm. Changing the LED
 * colour on the preference screen reposts the notification with the new colour.
 */
package com.zentedex.smsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * JUnit builds a fresh instance for each test, so each test gets a new Phone with its static
	 * counters reset.
	 */
	private final Phone phone = new Phone();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));

	public ReminderTest() {
		SMSUtils.applicationSwitcher(phone.app, true);
	}

	/**
	 * Fires the earliest scheduled alarm by broadcasting its saved intent, then runs what that
	 * start triggers; it fails when no alarm is pending.
	 */
	private void fireReminder() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull("a reminder is scheduled", alarm);
		phone.app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		phone.runStarted();
	}

	@Test
	public void remindersRepeatReminderCountTimesEveryIntervalAndStop() {
		phone.set("reminder", true).set("reminder_count", "2").set("reminder_interval", "10");
		long before = System.currentTimeMillis();
		phone.receiveSms("+15550001111", "Call me");
		// An interval of "10" is minutes: the first alarm must fall between 600000 and 660000 ms
		// after the time taken just before the SMS, a window one minute wide.
		long at = alarms.peekNextScheduledAlarm().triggerAtTime - before;
		assertTrue(at >= 10 * 60 * 1000 && at < 11 * 60 * 1000);

		fireReminder();
		assertNotNull(shadowOf(phone.nm).getNotification(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID));
		fireReminder();
		assertEquals(2, SMSUtils.REMINDER_COUNT);
		// With a count of 2, the second firing schedules nothing further.
		assertNull("no third reminder", alarms.peekNextScheduledAlarm());

		phone.app.sendBroadcast(new Intent(SMSRemindReceiverService.ACTION_REMIND_STOP));
		phone.runStarted();
		assertNull(shadowOf(phone.nm).getNotification(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID));
		// The stop broadcast cancels the reminder notification and resets the shared count to
		// zero.
		assertEquals(0, SMSUtils.REMINDER_COUNT);

		// The system restarts the killed service without an intent; its thread must live on.
		SMSRemindReceiverService restarted = Robolectric.buildService(SMSRemindReceiverService.class).create().get();
		restarted.onStart(null, 1);
		Phone.waitForServiceThread(restarted);
	}

	@Test
	public void readingTheMessagesElsewhereWithdrawsNotificationAndReminder() {
		phone.set("reminder", true);
		phone.receiveSms("+15550001111", "one");
		phone.receiveSms("+15550002222", "two");
		assertTrue(SMSObserverService.RUNNING);
		assertEquals(2, shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID).number);

		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Only the second sender's row is marked read; idling delivers the content change to the
		// running observer, which lowers the count to one.
		phone.app.getContentResolver().update(SMSUtils.SMS_INBOX_CONTENT_URI, read, "address = ?", new String[] { "+15550002222" });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 new messages", shadowOf(shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID)).getContentTitle());

		phone.app.getContentResolver().update(SMSUtils.SMS_INBOX_CONTENT_URI, read, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void changingTheLedColourRepostsTheNotificationWithIt() {
		phone.set("first_time", false).set("notification_led", true);
		phone.receiveSms("+15550001111", "Hello");
		// Before the colour is changed, the notification carries the light colour 0xFFFFFFFF.
		assertEquals(0xFFFFFFFF, shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID).ledARGB);

		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		screen.findPreference("led_color").performClick(screen.getPreferenceScreen());
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		// Position and id 1 select the second entry of the colour list.
		colours.getListView().performItemClick(null, 1, 1); // red
		colours.dismiss(); // the list posts this to a window that Robolectric never attaches
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0xFFFF0000, shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID).ledARGB);
	}
}
