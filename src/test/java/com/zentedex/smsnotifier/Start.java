package com.zentedex.smsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric as a phone would. It opens the launcher activity and
 * prints its screen, switches the notifier on, applies -Dsettings="key=value,..." and then, for
 * each SMS in -Dsms="number:text|number:text", stores it in the inbox, broadcasts it and prints
 * the notifications, toasts and the screen on top that result. Run it with
 * mvn -q test -Dtest=Start -Dsms="..." (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Phone phone = new Phone();
	private int shownToasts = 0;

	@Test
	public void run() {
		Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
		phone.startActivity(launch);
		printScreens();

		SMSUtils.applicationSwitcher(phone.app, true);
		for (String setting : System.getProperty("settings", "").split(",")) {
			String[] kv = setting.split("=", 2);
			if (kv.length == 2) phone.set(kv[0].trim(), kv[1].equals("true") || kv[1].equals("false") ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
		}

		for (String sms : System.getProperty("sms", "").split("\\|")) {
			String[] message = sms.split(":", 2);
			if (message.length < 2) continue;
			System.out.println("\n>>> SMS from " + message[0] + ": " + message[1]);
			phone.receiveSms(message[0].trim(), message[1]);
			for (StatusBarNotification sbn : shadowOf(phone.nm).getActiveNotifications()) {
				Notification n = sbn.getNotification();
				System.out.println("notification " + sbn.getId() + ": " + shadowOf(n).getContentTitle() + " | "
						+ shadowOf(n).getContentText() + (n.number > 0 ? " (" + n.number + ")" : "")
						+ " | LED " + ((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0 ? String.format("#%08x", n.ledARGB) : "off")
						+ " | sound " + n.sound);
			}
			printScreens();
		}
	}

	private void printScreens() {
		java.util.List<Toast> toasts = shadowOf(phone.app).getShownToasts();
		for (; shownToasts < toasts.size(); shownToasts++) {
			Toast toast = toasts.get(shownToasts);
			System.out.println("toast: " + texts(toast.getView()));
		}
		for (int i = phone.activities.size() - 1; i >= 0; i--) {
			Activity activity = phone.activities.get(i);
			if (activity.isFinishing()) continue;
			System.out.println("screen " + activity.getClass().getSimpleName() + ":\n  " + texts(activity.getWindow().getDecorView()));
			break;
		}
	}

	/** The texts a person sees on a view, buttons in brackets. */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof Button) return "[" + ((Button) view).getText() + "] ";
		if (view instanceof TextView) return ((TextView) view).getText().toString().replace("\n", " ") + "\n  ";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
