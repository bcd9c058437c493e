/*
 * Exercises the preference screen against a Phone: the first-run warning and the full set of keys,
 * the quiet-hours pickers and their effect on an incoming SMS, and the test notification. It also
 * covers the notifier switch, the LED warning and the colour dialogs whose ARGB values style the
 * preview toast. Each test opens the screen through open, then drives it with click and press.
 * Both idle the main looper, so posted work has run before the shared preferences are read with
 * pref.
 */
package com.zentedex.smsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Phone phone = new Phone();
	private Preferences screen;

	/**
	 * Keeps the built activity in screen, which click needs, so open must come first.
	 */
	private Preferences open() {
		return screen = Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private void click(String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String pref(String key) {
		// The key must already be stored; any stored type comes back as its string, e.g. a boolean
		// as "false".
		return PreferenceManager.getDefaultSharedPreferences(phone.app).getAll().get(key).toString();
	}

	@Test
	public void firstRunWarnsUntilOkAndListsEveryPreference() {
		// first_time is not set here, so opening shows the warning; pressing OK stores first_time
		// as false.
		open();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(phone.app.getString(R.string.notifier_enabled_warning), shadowOf(warning).getMessage().toString());
		press(warning);
		assertEquals("false", pref("first_time"));

		for (String key : ("notifier_enabled privacy_mode sounds notification_sound vibration vibration_pattern"
				+ " vibration_only_mode notification_led led_color led_blinking led_pattern notification_toast"
				+ " notification_toast_interactive notification_toast_font notification_toast_duration"
				+ " notification_toast_position notification_toast_photo notification_toast_background"
				+ " notification_toast_text_color notification_screen notification_screen_duration screen_power_save"
				+ " notification_icon quiet_hours quiet_hours_from_timepicker quiet_hours_till_timepicker reminder"
				+ " reminder_interval reminder_count reminder_sound reminder_vibration reminder_screen"
				+ " reminder_ringtone test_notification").split(" ")) {
			assertNotNull(key, screen.findPreference(key));
		}
	}

	@Test
	public void quietHourPickersStoreTheSpanAndSilenceAnSmsInIt() {
		// Setting first_time to false keeps the first-run warning from covering the dialogs the
		// test waits for.
		phone.set("first_time", false);
		open();
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		// from is one hour before now and till one hour after, wrapping at midnight. At 00:30, now
		// is 30, from is (30 + 1380) % 1440 = 1410, i.e. 23:30, and till is 90, i.e. 01:30, so the
		// SMS below arrives inside the span.
		int from = (now + 23 * 60) % (24 * 60), till = (now + 60) % (24 * 60);
		for (String end : new String[] { "from", "till" }) {
			int time = end.equals("from") ? from : till;
			click("quiet_hours_" + end + "_timepicker");
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(time / 60, time % 60);
			press(picker);
			// Hour and minute are stored as separate preferences for each end.
			assertEquals(String.valueOf(time / 60), pref("quiet_hour_" + end + "_hour"));
			assertEquals(String.valueOf(time % 60), pref("quiet_hour_" + end + "_minute"));
		}

		// The notifier is switched on and quiet hours and the LED are set only after the pickers,
		// so the span is already stored when the SMS arrives.
		SMSUtils.applicationSwitcher(phone.app, true);
		phone.set("quiet_hours", true).set("notification_led", true);
		phone.receiveSms("+15550002222", "Quiet please");

		Notification n = shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID);
		// Inside quiet hours the LED is off even though notification_led is true, and no vibration
		// pattern ran. The wake lock taken is partial, which keeps the CPU awake but leaves the
		// screen off.
		assertEquals(0, n.ledARGB);
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(Uri.parse(""), n.sound);
		assertNull(shadowOf((Vibrator) phone.app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK,
				(int) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags"));
	}

	@Test
	public void testNotificationIsPostedAndItsDialogOkCancelsIt() {
		phone.set("first_time", false);
		open();
		click("test_notification");
		Notification n = shadowOf(phone.nm).getNotification(SMSUtils.TEST_NOTIFICATION_ID);
		assertEquals(phone.app.getString(R.string.test_notification_message_text), shadowOf(n).getContentText().toString());

		// OK on the dialog that came with the test notification cancels it.
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(phone.nm).getNotification(SMSUtils.TEST_NOTIFICATION_ID));
	}

	@Test
	public void notifierSwitchEnablesAndDisablesTheReceiver() {
		phone.set("first_time", false);
		open();
		ComponentName receiver = new ComponentName(phone.app, SMSReceiver.class);
		click("notifier_enabled");
		// Two clicks flip the switch, and the receiver's component enabled state follows each one.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, phone.app.getPackageManager().getComponentEnabledSetting(receiver));
		click("notifier_enabled");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, phone.app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void switchingLedOnWarns() {
		phone.set("first_time", false);
		open();
		click("notification_led");
		assertEquals(phone.app.getString(R.string.led_enabled_warning),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void colourDialogsStoreArgbUsedByTheToast() {
		phone.set("first_time", false);
		open();
		click("notification_toast_background");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Bars are listed in alpha, red, green, blue order to match values.
		int[] bars = { R.id.transparency_seekbar, R.id.red_seekbar, R.id.green_seekbar, R.id.blue_eeekbar };
		int[] values = { 0x80, 0x10, 0x05, 0xFF };
		for (int i = 0; i < 4; i++) ((SeekBar) dialog.findViewById(bars[i])).setProgress(values[i]);
		press(dialog);
		// 0x80, 0x10, 0x05 and 0xFF are stored as the lower-case hex string "#801005ff".
		assertEquals("#801005ff", pref("notification_toast_background"));

		click("notification_toast_text_color");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.t_red_seekbar)).setProgress(0x12);
		((SeekBar) dialog.findViewById(R.id.t_green_seekbar)).setProgress(0x0A);
		((SeekBar) dialog.findViewById(R.id.t_blue_eeekbar)).setProgress(0);
		press(dialog);
		// No alpha bar is set for the text colour, and the stored alpha is ff.
		assertEquals("#ff120a00", pref("notification_toast_text_color"));

		Toast toast = SMSReceiverService.showPreview(phone.app, new SpannableString("x"), "medium", null);
		assertEquals(0xff120a00, ((TextView) toast.getView().findViewById(R.id.text)).getCurrentTextColor());
		// The preview reads both stored colours: the text gets the text colour and its background
		// drawable the background ARGB.
		assertEquals(0x801005ff, ((GradientDrawable) toast.getView().getBackground()).getColor().getDefaultColor());
	}
}
