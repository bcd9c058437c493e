package com.zentedex.smsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import phonestore.PhoneStore;

/**
 * Plays the phone for the tests and the start: its message and contact store, incoming SMS and
 * MMS, and the system's part of starting the services and activities that the app asks for.
 */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	public final List<Activity> activities = new ArrayList<Activity>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startID = 0;

	public Phone() {
		PhoneStore store = Robolectric.setupContentProvider(PhoneStore.class, PhoneStore.AUTHORITIES[0]);
		for (String authority : PhoneStore.AUTHORITIES) ShadowContentResolver.registerProviderInternal(authority, store);
		SMSUtils.REMINDER_COUNT = 0;
		SMSObserverService.LAST_LOCAL_UNREADCOUNT = 0;
		SMSObserverService.LAST_MSG_TEXT = null;
		SMSObserverService.RUNNING = false;
	}

	public Phone set(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Long) editor.putLong(key, (Long) value);
		else editor.putString(key, String.valueOf(value));
		editor.commit();
		return this;
	}

	public void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("number", number);
		app.getContentResolver().insert(android.net.Uri.parse("content://com.android.contacts/contacts"), values);
	}

	/** An SMS-DELIVER PDU in UCS-2, as the radio hands it over (70 characters at most). */
	public static byte[] pdu(String sender, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = sender.replace("+", "");
		out.write(0x00); // no service centre address
		out.write(0x04); // SMS-DELIVER
		out.write(digits.length());
		out.write(sender.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int high = (i + 1 < digits.length()) ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0x00); // protocol
		out.write(0x08); // UCS-2
		Calendar now = Calendar.getInstance();
		int[] time = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
		for (int t : time) out.write((t % 10) << 4 | t / 10);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** Stores the SMS in the inbox and broadcasts it, one PDU per part. */
	public void receiveSms(String sender, String... parts) {
		ContentValues values = new ContentValues();
		values.put("address", sender);
		values.put("body", String.join("", parts));
		values.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(SMSUtils.SMS_INBOX_CONTENT_URI, values);

		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) pdus[i] = pdu(sender, parts[i]);
		Intent intent = new Intent(SMSReceiverService.ACTION_INCOMING_SMS);
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		runStarted();
	}

	/** Stores the MMS in the inbox with its sender and broadcasts the WAP push. */
	public void receiveMms(String sender, String subject) {
		storeMms(sender, subject, System.currentTimeMillis() / 1000);
		pushMms();
	}

	/** Stores an unread MMS in the inbox with its sender; its date is in seconds, as the store keeps it. */
	public void storeMms(String sender, String subject, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("sub", subject);
		android.net.Uri uri = app.getContentResolver().insert(SMSUtils.MMS_INBOX_CONTENT_URI, values);
		values = new ContentValues();
		values.put("address", sender);
		values.put("type", 137);
		app.getContentResolver().insert(android.net.Uri.withAppendedPath(uri, "addr"), values);
	}

	/** Broadcasts the WAP push of an MMS. */
	public void pushMms() {
		Intent intent = new Intent(SMSReceiverService.ACTION_INCOMING_MMS);
		intent.setType(SMSReceiverService.MMS_DATA_TYPE);
		// Robolectric matches manifest receivers on their actions alone, which never fits a typed
		// intent, so the push is handed to the receiver that the manifest's filter names.
		new SMSReceiver().onReceive(app, intent);
		runStarted();
	}

	/**
	 * Delivers what the app sent and started: broadcasts, services (each run until its thread has
	 * handled the start) and this app's activities, until nothing is left.
	 */
	public void runStarted() {
		boolean more = true;
		while (more) {
			more = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				runService(intent);
				more = true;
			}
			while ((intent = shadowOf(app).peekNextStartedActivity()) != null
					&& intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
				shadowOf(app).getNextStartedActivity();
				startActivity(intent);
				more = true;
			}
		}
	}

	/** Starts an activity; a singleTask one that is showing gets the intent instead, as on a phone. */
	public Activity startActivity(Intent intent) {
		try {
			if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				for (ActivityController<? extends Activity> shown : controllers) {
					if (shown.get().getClass().getName().equals(intent.getComponent().getClassName()) && !shown.get().isFinishing()) {
						return shown.newIntent(intent).get();
					}
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controllers.add(controller);
			activities.add(controller.get());
			return controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		controller.withIntent(intent).startCommand(0, ++startID);
		waitForServiceThread(controller.get());
	}

	/** Waits until the service's own thread has handled all that was handed to it. */
	static void waitForServiceThread(Service service) {
		try {
			Field field = service.getClass().getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			CountDownLatch done = new CountDownLatch(1);
			new Handler((Looper) field.get(service)).post(done::countDown);
			if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("service thread did not finish");
		} catch (NoSuchFieldException e) {
			// A service without a thread of its own is done when its start returns.
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
