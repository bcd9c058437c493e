package com.zentedex.smsnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Shared helpers: the phone's message and contact stores, the notification settings and the
 * state that the services share.
 */
public class SMSUtils {
	private static final String TAG = "SMSUtils";

	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	public static final Uri MMS_INBOX_CONTENT_URI = Uri.withAppendedPath(MMS_CONTENT_URI, "inbox");

	/** Address type of the sender in an MMS's addr table. */
	private static final String MMS_ADDRESS_TYPE_FROM = "137";

	public static final int TEST_NOTIFICATION_ID = 8765364;

	/** When the last message was handled by SMSReceiverService. */
	public static long LAST_RECEIVED_SMS = 0;

	/** How many reminders have been given for the current unread messages. */
	public static int REMINDER_COUNT = 0;

	/**
	 * The first column of the first row that the query gives, or null when it gives none.
	 */
	private static String queryFirst(Context context, Uri uri, String column, String selection, String[] args, String order) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, order);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static String lookupPhone(Context context, String address, String column) {
		return queryFirst(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
				column, null, null, null);
	}

	/**
	 * The contact's display name for a phone number, or the number itself when no contact has it.
	 */
	public static String getContactName(Context context, String address) {
		if (address == null) return null;
		String name = lookupPhone(context, address, ContactsContract.PhoneLookup.DISPLAY_NAME);
		return (name != null) ? name : address;
	}

	/**
	 * The photo of the contact with this phone number, or null when there is no contact or photo.
	 */
	public static Bitmap getContactPhoto(Context context, String address) {
		if (address == null) return null;
		String contactID = lookupPhone(context, address, ContactsContract.PhoneLookup._ID);
		if (contactID == null) return null;

		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID));
		return (photo == null) ? null : BitmapFactory.decodeStream(photo);
	}

	/**
	 * The sender of an MMS, from its addr table, or null when it has none.
	 */
	public static String getMMSAddress(Context context, long messageID) {
		return queryFirst(context, Uri.withAppendedPath(ContentUris.withAppendedId(MMS_CONTENT_URI, messageID), "addr"),
				"address", "type = ?", new String[] { MMS_ADDRESS_TYPE_FROM }, null);
	}

	/**
	 * Unread SMS plus unread MMS in the inboxes.
	 */
	public static int getMSGUnreadCount(Context context) {
		return countUnread(context, SMS_INBOX_CONTENT_URI) + countUnread(context, MMS_INBOX_CONTENT_URI);
	}

	private static int countUnread(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, "read = 0", null, null);
		if (cursor == null) return 0;
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The conversation thread of an address, or -1 when there is none yet.
	 */
	public static long getThreadIDFromAddress(Context context, String address) {
		String threadID = queryFirst(context, SMS_CONTENT_URI, "thread_id", "address = ?", new String[] { address }, "date DESC");
		return (threadID != null) ? Long.parseLong(threadID) : -1;
	}

	/**
	 * Opens the conversation with the thread, or the inbox when there is no thread.
	 */
	public static Intent getSMSToIntent(long threadID) {
		if (threadID < 0) return getSMSInboxIntent();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/" + threadID));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Opens the messaging app's list of conversations.
	 */
	public static Intent getSMSInboxIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setType("vnd.android-dir/mms-sms");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * The row of a message that the popup shows: an SMS by sender and text, an MMS by its date
	 * (the timestamp is the MMS date in milliseconds).
	 */
	private static Uri getMessageUri(Context context, String address, String body, long timestamp, int msgType) {
		String id;
		if (msgType == SMSReceiverService.MMS_MSG_TYPE) {
			id = queryFirst(context, MMS_INBOX_CONTENT_URI, "_id", "date = ?", new String[] { String.valueOf(timestamp / 1000) }, null);
			return (id != null) ? Uri.withAppendedPath(MMS_CONTENT_URI, id) : null;
		}
		id = queryFirst(context, SMS_INBOX_CONTENT_URI, "_id", "address = ? AND body = ?", new String[] { address, body }, "date DESC");
		return (id != null) ? Uri.withAppendedPath(SMS_CONTENT_URI, id) : null;
	}

	public static void markMessageRead(Context context, String address, String body, long timestamp, int msgType) {
		Uri uri = getMessageUri(context, address, body, timestamp, msgType);
		if (uri == null) return;
		ContentValues values = new ContentValues(1);
		values.put("read", Integer.valueOf(1));
		context.getContentResolver().update(uri, values, null, null);
	}

	public static void deleteMessage(Context context, String address, String body, long timestamp, int msgType) {
		Uri uri = getMessageUri(context, address, body, timestamp, msgType);
		if (uri != null) context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * ARGB colour for a value of ledColorValues; white for any other.
	 */
	public static int getLEDColor(String color) {
		if (color.equals("red")) return 0xFFFF0000;
		if (color.equals("green")) return 0xFF00FF00;
		if (color.equals("blue")) return 0xFF0000FF;
		if (color.equals("yellow")) return 0xFFFFFF00;
		if (color.equals("cyan")) return 0xFF00FFFF;
		if (color.equals("magenta")) return 0xFFFF00FF;
		return 0xFFFFFFFF;
	}

	/**
	 * Vibrator pattern (wait, on, off, on, ...) in ms for a value of vibrationPatternValues; normal
	 * for any other.
	 */
	public static long[] getVibrationPattern(String pattern) {
		if (pattern.equals("short")) return new long[] { 0, 200 };
		if (pattern.equals("two_short")) return new long[] { 0, 200, 200, 200 };
		if (pattern.equals("long")) return new long[] { 0, 1000 };
		if (pattern.equals("multiple_short")) return new long[] { 0, 150, 100, 150, 100, 150, 100, 150 };
		if (pattern.equals("two_long")) return new long[] { 0, 1000, 500, 1000 };
		if (pattern.equals("three_long")) return new long[] { 0, 1000, 500, 1000, 500, 1000 };
		return new long[] { 0, 500 };
	}

	/**
	 * Drawable of a notificationIconValues name; with null, the one of the notification_icon
	 * setting.
	 */
	public static int getNotificationIcon(Context context, String icon) {
		if (icon == null) {
			icon = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_icon",
					"notification_icon2_default");
		}
		int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
		return (id != 0) ? id : R.drawable.notification_icon2_default;
	}

	/**
	 * True while quiet hours are on and the time of day is from quiet_hour_from (inclusive) to
	 * quiet_hour_till (exclusive); a span whose end is before its start runs over midnight.
	 */
	public static boolean isQuietHours(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("quiet_hours", false)) return false;

		int from = Integer.parseInt(prefs.getString("quiet_hour_from_hour", "2")) * 60
				+ Integer.parseInt(prefs.getString("quiet_hour_from_minute", "0"));
		int till = Integer.parseInt(prefs.getString("quiet_hour_till_hour", "5")) * 60
				+ Integer.parseInt(prefs.getString("quiet_hour_till_minute", "0"));
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

		if (from <= till) return now >= from && now < till;
		return now >= from || now < till;
	}

	/**
	 * True when no call is ringing or active.
	 */
	public static boolean isPhoneIdle(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Sets the LED of a notification from the settings; off during quiet hours.
	 */
	static void setNotificationLED(Context context, Notification n) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("notification_led", false) && !isQuietHours(context)) {
			if (prefs.getBoolean("led_blinking", true)) {
				n.ledOnMS = Integer.parseInt(prefs.getString("led_pattern", "1100"));
				n.ledOffMS = n.ledOnMS;
			} else {
				n.ledOnMS = 1;
				n.ledOffMS = 0;
			}
			n.ledARGB = getLEDColor(prefs.getString("led_color", "white"));
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}

	/**
	 * Posts a notification that looks as an incoming message would with the current settings.
	 */
	public static void runTestNotification(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isQuietHours = isQuietHours(context);
		String text = context.getString(R.string.test_notification_message_text);

		Notification n = new Notification(getNotificationIcon(context, null), text, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getSMSInboxIntent(), 0);
		n.setLatestEventInfo(context, context.getString(R.string.test_notification), text, contentIntent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		setNotificationLED(context, n);
		if (prefs.getBoolean("sounds", true) && !isQuietHours) {
			n.sound = Uri.parse(prefs.getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		}
		if (prefs.getBoolean("vibration", true) && !isQuietHours) {
			n.vibrate = getVibrationPattern(prefs.getString("vibration_pattern", "normal"));
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(TEST_NOTIFICATION_ID, n);
	}

	/**
	 * Switches receiving of messages on or off by enabling or disabling SMSReceiver.
	 */
	public static void applicationSwitcher(Context context, boolean enabled) {
		Log.i(TAG, "applicationSwitcher() enabled=" + enabled);
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SMSReceiver.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
