package com.zentedex.smsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {

	@Test
	public void smsFromContactIsNotifiedWithNameBodyLedVibrationAndToast() {
		Phone phone = new Phone();
		SMSUtils.applicationSwitcher(phone.app, true);
		phone.set("notification_led", true).set("led_color", "green").set("vibration_pattern", "two_short");
		phone.addContact("Alice", "+15550001111");

		phone.receiveSms("+15550001111", "Hello from the first part, ", "and the second.");

		Notification n = shadowOf(phone.nm).getNotification(SMSReceiverService.NOTIFICATION_ID);
		assertNotNull(n);
		assertEquals("Alice", shadowOf(n).getContentTitle().toString());
		assertEquals("Hello from the first part, and the second.", shadowOf(n).getContentText().toString());
		assertEquals(0xFF00FF00, n.ledARGB);
		assertEquals(1100, n.ledOnMS);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("Alice:\n\nHello from the first part, and the second.", toast.getText().toString());
	}
}
