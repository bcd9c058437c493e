/*
 * Drives the popup and quick-reply screens through a Phone. Two SMS share one popup, which pages
 * between them, opens a reply, marks one read and deletes the other. The quick reply sends through
 * the shadow SmsManager into the outbox. Each sent-status result code moves the stored row to its
 * final type, with its own toast. The SMS store is queried straight through the content resolver
 * to see what each screen changed.
 */
package com.zentedex.smsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first row of the query as "col|col|…", or null when there is none. */
	private static String row(Phone phone, String uri, String[] columns, String where) {
		// try-with-resources closes the cursor. Column 0 seeds the builder, so a one-column query
		// gives e.g. "1" and three columns give "a|b|c".
		try (Cursor c = phone.app.getContentResolver().query(Uri.parse(uri), columns, where, null, null)) {
			if (!c.moveToFirst()) return null;
			StringBuilder s = new StringBuilder(c.getString(0));
			for (int i = 1; i < columns.length; i++) s.append('|').append(c.getString(i));
			return s.toString();
		}
	}

	/** The phone's SMS service (absent in Robolectric), which SmsManager asks for the subscription. */
	private static Phone phoneWithSmsService() {
		// Registered before the Phone is built and before any SmsManager call in the test.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		return new Phone();
	}

	@Test
	public void popupPagesTwoMessagesRepliesMarksReadAndDeletes() {
		Phone phone = new Phone();
		// RUNNING is static and outlives a test, so it is cleared first; while it is false the
		// first SMS opens a new popup.
		QuickReply.RUNNING = false;
		phone.set("notification_toast_interactive", true);
		SMSUtils.applicationSwitcher(phone.app, true);
		phone.addContact("Alice", "+15550001111");
		phone.receiveSms("+15550001111", "First message");
		// Robolectric ignores singleTask, so the second message joins the popup the way
		// SMSReceiverService hands it over while QuickReply runs (SMSPopup.addMsgFromIntent).
		QuickReply.RUNNING = true;
		phone.receiveSms("+15550002222", "Second message");
		QuickReply.RUNNING = false;
		// Only one activity exists, so the second SMS joined the open popup rather than starting
		// another.
		assertEquals(1, phone.activities.size());
		SMSPopup popup = (SMSPopup) phone.activities.get(0);

		assertEquals("1/2", text(popup, R.id.counter));
		popup.findViewById(R.id.next_button).performClick();
		assertEquals("2/2", text(popup, R.id.counter));
		// The second sender is no contact, so the number is shown in place of a name; the first
		// shows Alice from addContact.
		assertEquals("+15550002222:\n\nSecond message", text(popup, R.id.msgtext));
		popup.findViewById(R.id.previous_button).performClick();
		assertEquals("Alice:\n\nFirst message", text(popup, R.id.msgtext));

		popup.findViewById(R.id.quick_reply_button).performClick();
		// The reply intent is read from the popup's own shadow and never run, so only its action
		// and extras are checked.
		Intent reply = shadowOf(popup).getNextStartedActivity();
		assertEquals(QuickReply.class.getName(), reply.getComponent().getClassName());
		assertEquals(QuickReply.ACTION_NEW_MESSAGE, reply.getAction());
		assertEquals("+15550001111", reply.getStringExtra("sender"));
		assertEquals("Alice", reply.getStringExtra("contact_name"));

		popup.findViewById(R.id.next_button).performClick();
		// Marking read touches only the shown message, here the second, and drops it from the
		// popup: the counter goes from 2/2 to 1/1 and Alice's row stays unread.
		popup.findViewById(R.id.mark_read_button).performClick();
		assertEquals("1", row(phone, "content://sms/inbox", new String[] { "read" }, "address = '+15550002222'"));
		assertEquals("0", row(phone, "content://sms/inbox", new String[] { "read" }, "address = '+15550001111'"));
		assertEquals("1/1", text(popup, R.id.counter));

		popup.findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(popup.getString(R.string.delete_message_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the confirm click posted before the store and the popup's state are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, row(phone, "content://sms/inbox", new String[] { "_id" }, "address = '+15550001111'"));
		// With its last message deleted, the popup finishes.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void quickReplySendsTypedTextToOutboxAndBackWithTextAsksToDiscard() {
		Phone phone = phoneWithSmsService();
		QuickReply reply = (QuickReply) phone.startActivity(new Intent(phone.app, QuickReply.class)
				.setAction(QuickReply.ACTION_NEW_MESSAGE).putExtra("sender", "+15550001111").putExtra("contact_name", "Alice"));
		Button send = (Button) reply.findViewById(R.id.quick_reply_send_button);
		// Send stays disabled while the text box is empty.
		assertFalse(send.isEnabled());
		((EditText) reply.findViewById(R.id.quick_reply_edit_text)).setText("On my way");
		// The counter reads characters left and parts: "On my way" has 9 characters, leaving 151
		// of a 160-character single SMS.
		assertEquals("151 / 1", text(reply, R.id.quick_reply_counter));
		assertTrue(send.isEnabled());

		// Back with text typed is consumed and raises the discard confirmation instead of closing,
		// so the activity is not finishing.
		assertTrue(reply.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(reply.getString(R.string.discard_message_confirm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(reply.isFinishing());

		send.performClick();
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+15550001111", sent.getDestinationAddress());
		assertEquals(Arrays.asList("On my way"), sent.getParts());
		// The short text goes out as one part, and the stored row has type 4, the SMS provider's
		// outbox type.
		assertEquals("+15550001111|On my way|4", row(phone, "content://sms/outbox", new String[] { "address", "body", "type" }, null));
		assertTrue(reply.isFinishing());
	}

	@Test
	public void sentResultMovesOutboxRowToSentQueuedOrFailedWithToast() {
		Phone phone = phoneWithSmsService();
		SMSUtils.applicationSwitcher(phone.app, true);
		// The arrays line up by index: success leaves the row sent (2), radio off queues it (6)
		// with a try-later toast, and generic failure marks it failed (5) with its own toast.
		int[] codes = { Activity.RESULT_OK, SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_GENERIC_FAILURE };
		String[] types = { "2", "6", "5" };
		String[] toasts = { null, phone.app.getString(R.string.message_sent_failed_later),
				phone.app.getString(R.string.message_sent_failed) };
		for (int i = 0; i < codes.length; i++) {
			// Each pass sends a distinct body, so the query below finds exactly that message's
			// row.
			assertTrue(new SMSSender(phone.app, "+15550001111", "Reply " + i, -1).send());
			PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
			// The system delivers the sent status as an ordered broadcast with the result code.
			phone.app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, codes[i], null, null);
			// runStarted delivers the broadcast and runs whatever service the receiver started
			// with it.
			phone.runStarted();
			assertEquals(types[i], row(phone, "content://sms", new String[] { "type" }, "body = 'Reply " + i + "'"));
			// For RESULT_OK no toast has been shown yet, so the latest toast text is null.
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		// The system restarts the killed service without an intent; its thread must live on.
		SMSSenderService restarted = Robolectric.buildService(SMSSenderService.class).create().get();
		restarted.onStart(null, 1);
		// If the thread died on the null intent, the posted marker would never run and the wait
		// would fail after 30 seconds.
		Phone.waitForServiceThread(restarted);
	}
}
