/*
 * Robolectric tests drive the app end to end through the phone helper: receiving SMS and MMS, then
 * checking the posted notifications, toast, vibration and popup-related settings. Covered cases
 * include privacy modes, the unread count, the free-version note and its ThankYou countdown, the
 * premium package, and quiet-hour boundaries. Each test works on a fresh instance with SMSReceiver
 * enabled by the constructor.
 */
package com.zentedex.smsnotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
	private final Phone phone = new Phone();

	public IncomingMessageTest() {
		// JUnit builds a new instance per test, so the receiver is enabled before every test.
		SMSUtils.applicationSwitcher(phone.app, true);
	}

	/**
	 * Reads what was posted under this id from the shadow NotificationManager; null when nothing
	 * is posted.
	 */
	private Notification notification(int id) {
		return shadowOf(phone.nm).getNotification(id);
	}

	@Test
	public void smsFromContactIsNotifiedWithNameBodyLedVibrationAndToast() {
		phone.set("notification_led", true).set("led_color", "green").set("vibration_pattern", "two_short");
		phone.addContact("Alice", "+15550001111");

		// The two parts arrive as one SMS whose body is their concatenation, as the assertions
		// below expect.
		phone.receiveSms("+15550001111", "Hello from the first part, ", "and the second.");

		Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
		assertEquals("Alice", shadowOf(n).getContentTitle().toString());
		assertEquals("Hello from the first part, and the second.", shadowOf(n).getContentText().toString());
		assertEquals(0xFF00FF00, n.ledARGB);
		// No led_pattern or led_blinking is set, so the defaults apply: blinking on, 1100 ms on
		// and off.
		assertEquals(1100, n.ledOnMS);
		Vibrator vibrator = (Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(SMSUtils.getVibrationPattern("two_short"), shadowOf(vibrator).getPattern());
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("Alice:\n\nHello from the first part, and the second.", toast.getText().toString());

		// The system restarts the killed service without an intent; its thread must live on.
		SMSReceiverService restarted = Robolectric.buildService(SMSReceiverService.class).create().get();
		restarted.onStart(null, 1);
		Phone.waitForServiceThread(restarted);
	}

	@Test
	public void mmsIsNotifiedWithSenderAndSubjectOrNoSubject() throws Exception {
		phone.receiveMms("+15550003333", "Holiday photos");
		// The MMS ticker is the sender address, a colon and the subject; an empty subject uses the
		// no_subject string.
		assertEquals("+15550003333: Holiday photos", notification(SMSReceiverService.NOTIFICATION_ID).tickerText.toString());

		phone.receiveMms("+15550004444", "");
		assertEquals("+15550004444: " + phone.app.getString(R.string.no_subject),
				notification(SMSReceiverService.NOTIFICATION_ID).tickerText.toString());

		// Those are read; an older unread MMS is in the inbox, and the new one is stored only while
		// the service looks for it.
		ContentValues read = new ContentValues();
		read.put("read", 1);
		phone.app.getContentResolver().update(SMSUtils.MMS_INBOX_CONTENT_URI, read, null, null);
		// MMS dates are in seconds; this one is an hour old and unread, so it competes with the
		// new MMS.
		phone.storeMms("+15550005555", "Old photos", System.currentTimeMillis() / 1000 - 3600);
		// The newer MMS is stored 1.5 s later from another thread while pushMms waits. join makes
		// sure the store finished before asserting, and the assertion shows the newer message won
		// over the older unread one.
		Thread store = new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			phone.storeMms("+15550006666", "New photos", System.currentTimeMillis() / 1000);
		});
		store.start();
		phone.pushMms();
		store.join();
		assertEquals("+15550006666: New photos", notification(SMSReceiverService.NOTIFICATION_ID).tickerText.toString());
	}

	@Test
	public void privacyModesAndUnreadCountShapeTheNotification() {
		phone.addContact("Alice", "+15550001111");
		phone.set("privacy_mode", "show_only_name");
		phone.receiveSms("+15550001111", "Secret");
		Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
		// In show_only_name the ticker and title name the contact, while the content text stays
		// generic.
		assertEquals("New message from Alice", n.tickerText.toString());
		assertEquals("Alice", shadowOf(n).getContentTitle().toString());
		assertEquals(phone.app.getString(R.string.you_have_new_messages), shadowOf(n).getContentText().toString());

		phone.set("privacy_mode", "only_icon");
		phone.receiveSms("+15550002222", "Also secret");
		n = notification(SMSReceiverService.NOTIFICATION_ID);
		assertEquals(phone.app.getString(R.string.new_message), n.tickerText.toString());
		// A second unread message switches the title to the count and sets number to 2.
		assertEquals("2 new messages", shadowOf(n).getContentTitle().toString());
		assertEquals(2, n.number);
	}

	@Test
	public void freeVersionNoteComesOnTheSecondDueCheckAndThankYouCountsDownToOk() throws Exception {
		phone.receiveSms("+15550001111", "first");
		assertNull(notification(SMSReceiverService.NOTIFICATION_D_ID));

		// A timestamp of 1 ms after the epoch is far enough back that the next check finds the
		// note due.
		phone.set("nn_last_timestamp", 1L); // the next note is due
		phone.receiveSms("+15550001111", "second");
		Notification note = notification(SMSReceiverService.NOTIFICATION_D_ID);
		assertNotNull(note);

		// The intent that the note's content intent would launch, used here to open ThankYou
		// directly.
		Intent view = shadowOf(note.contentIntent).getSavedIntent();
		ThankYou thankYou = (ThankYou) phone.startActivity(view);
		Button clear = (Button) thankYou.findViewById(R.id.clear_button);
		String ok = phone.app.getString(android.R.string.ok);
		// Polls up to 100 times at 100 ms (about 10 s), idling the main looper so the posted
		// countdown updates run, until the button reads OK.
		for (int i = 0; i < 100 && !clear.getText().toString().equals(ok); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ok, clear.getText().toString());
		clear.performClick();
		assertTrue(thankYou.isFinishing());
		// Clicking clear both finishes ThankYou and cancels the note.
		assertNull(notification(SMSReceiverService.NOTIFICATION_D_ID));
	}

	@Test
	public void premiumPackageRemovesAdsAndTheFreeVersionNote() {
		PackageInfo premium = new PackageInfo();
		premium.packageName = "com.zentedex.smsnotifierpremium";
		// Only a package with this name is installed; nothing else marks the app as premium.
		shadowOf(phone.app.getPackageManager()).installPackage(premium);

		SMSNotifier main = Robolectric.buildActivity(SMSNotifier.class).setup().get();
		assertTrue(((TextView) main.findViewById(R.id.aboutAppName)).getText().toString().endsWith(" PREMIUM"));
		assertEquals(View.GONE, main.findViewById(R.id.main_middle).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.premium_button).getVisibility());

		phone.set("nn_last_timestamp", 1L);
		phone.receiveSms("+15550001111", "hi");
		assertNull(notification(SMSReceiverService.NOTIFICATION_D_ID));
	}

	@Test
	public void quietHoursSpanFromInclusiveTillExclusiveAndOverMidnight() {
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		phone.set("quiet_hours", true);

		// With from = now the start is inclusive, so this is true; a start one minute later gives
		// false, and till = now is exclusive, so that gives false too.
		assertEquals(true, quietHours(now, now + 60));
		assertEquals(false, quietHours(now + 1, now + 60));
		assertEquals(false, quietHours(now - 60, now));
		// The till value is below from, so the span wraps midnight: now is not at or after from,
		// but is before till, so it is inside.
		assertEquals(true, quietHours(now - 60, now - 120)); // over midnight, around now
		assertEquals(false, quietHours(now + 60, now - 60)); // over midnight, away from now

		phone.set("quiet_hours", false);
		assertFalse(SMSUtils.isQuietHours(phone.app));
	}

	private boolean quietHours(int from, int till) {
		// Adding 1440 before the modulo keeps offsets such as now-60 at 00:30 inside a day: -30
		// becomes 1410.
		from = (from + 1440) % 1440;
		till = (till + 1440) % 1440;
		phone.set("quiet_hour_from_hour", from / 60).set("quiet_hour_from_minute", from % 60);
		phone.set("quiet_hour_till_hour", till / 60).set("quiet_hour_till_minute", till % 60);
		return SMSUtils.isQuietHours(phone.app);
	}
}
