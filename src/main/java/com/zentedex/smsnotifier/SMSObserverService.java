package com.zentedex.smsnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Watches the message store while unread messages are notified: when they are read elsewhere the
 * notification and the reminder go, and when their count changes the notification shows the new
 * count.
 */
public class SMSObserverService extends Service {
	private static final String TAG = "SMSObserverService";

	/** Set true in onCreate and false in onDestroy. */
	public static boolean RUNNING = false;

	/** The unread count that the notification shows; -1 forces the next refresh to post it again. */
	public static int LAST_LOCAL_UNREADCOUNT = 0;

	/** The text of the last message received, shown when it is the only unread one. */
	public static String LAST_MSG_TEXT = null;

	private ContentObserver mObserver;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.i(TAG, "message store changed");
				refresh(SMSObserverService.this);
			}
		};
		getContentResolver().registerContentObserver(SMSUtils.SMS_CONTENT_URI, true, mObserver);
		getContentResolver().registerContentObserver(SMSUtils.MMS_CONTENT_URI, true, mObserver);
		RUNNING = true;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		getContentResolver().unregisterContentObserver(mObserver);
		RUNNING = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void startingService(Context context) {
		Log.i(TAG, "startingService()");
		context.startService(new Intent(context, SMSObserverService.class));
	}

	/**
	 * Compares the unread count with LAST_LOCAL_UNREADCOUNT. Works on the store alone, so it can be
	 * called before the service has been created.
	 */
	public static void refresh(Context context) {
		int unreadCount = SMSUtils.getMSGUnreadCount(context);
		Log.i(TAG, "refresh() unreadCount=" + unreadCount + " last=" + LAST_LOCAL_UNREADCOUNT);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (unreadCount == 0) {
			nm.cancel(SMSReceiverService.NOTIFICATION_ID);
			SMSRemindReceiver.cancelMSGReminder(context);
			LAST_LOCAL_UNREADCOUNT = 0;
			context.stopService(new Intent(context, SMSObserverService.class));
		} else if (unreadCount != LAST_LOCAL_UNREADCOUNT) {
			// Posted quietly: no ticker, sound or vibration, only the LED of the current settings.
			String contentText = context.getString(R.string.you_have_new_messages);
			if (unreadCount == 1 && LAST_MSG_TEXT != null && PreferenceManager.getDefaultSharedPreferences(context)
					.getString("privacy_mode", "show_all").equals("show_all")) {
				contentText = LAST_MSG_TEXT;
			}
			Notification n = new Notification(SMSUtils.getNotificationIcon(context, null), null, System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, SMSUtils.getSMSInboxIntent(), 0);
			n.setLatestEventInfo(context, context.getString(R.string.new_messages, unreadCount), contentText, contentIntent);
			SMSUtils.setNotificationLED(context, n);
			if (unreadCount > 1) n.number = unreadCount;
			nm.notify(SMSReceiverService.NOTIFICATION_ID, n);
			LAST_LOCAL_UNREADCOUNT = unreadCount;
		}
	}
}
