/*
 * Shows queued message Bundles one at a time. A Bundle arrives in one of three ways: the launching
 * intent, onNewIntent, or the static addMsgFromIntent, which hands it to the UI thread of the
 * instance recorded in mPopup. Each arrival is appended to mMessages, and showMessage redraws from
 * the current index mCurrent. Each button acts on the message at mCurrent. Mark-read and delete
 * change the message store and then drop the entry, and the popup finishes itself once the list is
 * empty. Privacy mode, photo flag, colours and font size are read once in onCreate.
 */
package com.zentedex.smsnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Interactive popup started by SMSReceiverService. It shows the new messages one at a time, and
 * later messages join the popup that is showing.
 */
public class SMSPopup extends Activity {
	private static final String TAG = "SMSPopup";

	/** The popup that is showing, which addMsgFromIntent adds messages to. */
	private static SMSPopup mPopup = null;

	/** The extras of each message: sender, contactname, body, msgtype, msgtimestamp. */
	private final ArrayList<Bundle> mMessages = new ArrayList<Bundle>();
	/**
	 * Index into mMessages of the message shown; the buttons may move it past either end, and
	 * showMessage clamps it back into 0..size-1 before using it.
	 */
	private int mCurrent = 0;

	private String mPrivacyMode;
	private boolean mShowPhoto;

	private Button mPreviousButton;
	private Button mNextButton;
	private TextView mCounterText;
	private TextView mMessageText;
	private TextView mTimeText;
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.preview_interactive);

		// The on-screen settings, as the custom toast uses them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrivacyMode = prefs.getString("privacy_mode", "show_all");
		mShowPhoto = prefs.getBoolean("notification_toast_photo", true);
		// The stored colours are "0x" strings such as 0xDD444444, which exceeds Integer.MAX_VALUE,
		// so they are decoded as long and intValue keeps the low 32 bits as the ARGB int.
		int backgroundColor = Long.decode(prefs.getString("notification_toast_background", "0xDD444444")).intValue();
		int textColor = Long.decode(prefs.getString("notification_toast_text_color", "0xFFFFFFFF")).intValue();
		String font = prefs.getString("notification_toast_font", "medium");
		// "small" gives 12 dip, "large" 20 dip, and any other value 16 dip.
		float fontSize = font.equals("small") ? 12 : font.equals("large") ? 20 : 16;

		// The layout's root, whose background is the preview_border shape.
		((GradientDrawable) ((View) findViewById(R.id.buttons_top).getParent()).getBackground()).setColor(backgroundColor);

		mPreviousButton = (Button) findViewById(R.id.previous_button);
		mNextButton = (Button) findViewById(R.id.next_button);
		mCounterText = (TextView) findViewById(R.id.counter);
		mMessageText = (TextView) findViewById(R.id.msgtext);
		mTimeText = (TextView) findViewById(R.id.time);
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setAdjustViewBounds(true);
		// The photo is bounded to the same maximum size that SMSReceiverService uses.
		mImage.setMaxHeight(SMSReceiverService.MAX_HEIGHT);
		mImage.setMaxWidth(SMSReceiverService.MAX_WIDTH);
		for (TextView text : new TextView[] { mCounterText, mMessageText, mTimeText }) {
			text.setTextColor(textColor);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}

		// Previous and next only shift the index; showMessage keeps it in range and re-enables the
		// buttons to match the new position.
		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCurrent--;
				showMessage();
			}
		});
		mNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCurrent++;
				showMessage();
			}
		});
		findViewById(R.id.inbox_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(SMSUtils.getSMSInboxIntent());
				finish();
			}
		});
		// Unlike inbox and open, quick reply leaves the popup open with its remaining messages.
		findViewById(R.id.quick_reply_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle msg = mMessages.get(mCurrent);
				Intent intent = new Intent(SMSPopup.this, QuickReply.class);
				intent.setAction(QuickReply.ACTION_NEW_MESSAGE);
				intent.putExtra("sender", msg.getString("sender"));
				intent.putExtra("contact_name", msg.getString("contactname"));
				startActivity(intent);
			}
		});
		findViewById(R.id.open_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getThreadIDFromAddress gives -1 when the sender has no thread, and
				// getSMSToIntent then opens the inbox instead.
				String sender = mMessages.get(mCurrent).getString("sender");
				startActivity(SMSUtils.getSMSToIntent(SMSUtils.getThreadIDFromAddress(SMSPopup.this, sender)));
				finish();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.mark_read_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle msg = mMessages.get(mCurrent);
				// The store row is found by sender and body for an SMS, or by timestamp for an
				// MMS; if none matches, nothing changes in the store but the entry is still
				// removed here.
				SMSUtils.markMessageRead(SMSPopup.this, msg.getString("sender"), msg.getString("body"),
						msg.getLong("msgtimestamp"), msg.getInt("msgtype"));
				removeMessage();
			}
		});
		findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(SMSPopup.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.delete)
						.setMessage(R.string.delete_message_confirm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The message is read at confirmation time, so it is whichever one
								// mCurrent shows when "yes" is pressed.
								Bundle msg = mMessages.get(mCurrent);
								SMSUtils.deleteMessage(SMSPopup.this, msg.getString("sender"), msg.getString("body"),
										msg.getLong("msgtimestamp"), msg.getInt("msgtype"));
								removeMessage();
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
			}
		});

		// Registered before the first addMessage, so messages handed to addMsgFromIntent from now
		// on reach this instance.
		mPopup = this;
		addMessage(getIntent().getExtras());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A further intent delivered to this running popup adds its message the same way the
		// launching one did.
		addMessage(intent.getExtras());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Cleared only if it still points here, so a newer popup that registered itself in its own
		// onCreate is kept.
		if (mPopup == this) mPopup = null;
	}

	/**
	 * Adds a message to the popup that is showing; called from SMSReceiverService's thread.
	 */
	public static void addMsgFromIntent(final Intent intent) {
		// The static is read once, so the null check and runOnUiThread use the same instance even
		// if mPopup changes meanwhile.
		final SMSPopup popup = mPopup;
		// Callers must check that a popup is showing; with none, this throws instead of starting
		// one.
		if (popup == null) throw new IllegalStateException("no popup is showing");
		popup.runOnUiThread(new Runnable() {
			public void run() {
				// mMessages and the views are touched only on the UI thread, never from the
				// service thread.
				popup.addMessage(intent.getExtras());
			}
		});
	}

	private void addMessage(Bundle msg) {
		// Extras that are missing or carry no sender are ignored.
		if (msg == null || msg.getString("sender") == null) return;
		mMessages.add(msg);
		showMessage();
	}

	/** Drops the message shown; the popup closes when none is left. */
	private void removeMessage() {
		// After removing the last entry, mCurrent equals the new size. For example, with 3
		// messages at index 2, removal leaves size 2 and showMessage clamps the index to 1.
		mMessages.remove(mCurrent);
		showMessage();
	}

	private void showMessage() {
		if (mMessages.isEmpty()) {
			finish();
			return;
		}
		// Clamps first to size-1, then to 0. An index of -1 from the previous button becomes 0,
		// and 5 with 3 messages becomes 2.
		mCurrent = Math.max(0, Math.min(mCurrent, mMessages.size() - 1));
		Bundle msg = mMessages.get(mCurrent);
		String sender = msg.getString("sender");
		String contactName = msg.getString("contactname");
		String body = msg.getString("body");

		SpannableString text;
		if (mPrivacyMode.equals("show_all")) {
			text = new SpannableString(contactName + ":\n\n" + body);
			// Only the contact name at the start of the text is bold; the body follows after a
			// blank line.
			text.setSpan(new StyleSpan(Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (mPrivacyMode.equals("show_only_name")) {
			text = new SpannableString(getString(R.string.new_message_from, contactName));
		} else {
			// Hidden mode shows neither the sender nor the photo.
			text = new SpannableString(getString(R.string.new_message));
			// A null sender makes the photo lookup below fall back to the default icon.
			sender = null;
		}
		mMessageText.setText(text);

		Bitmap photo = mShowPhoto ? SMSUtils.getContactPhoto(this, sender) : null;
		if (photo != null) {
			mImage.setImageBitmap(photo);
		} else {
			mImage.setImageResource(R.drawable.sms);
		}

		// A missing timestamp defaults to -1, and any non-positive value leaves the time empty.
		long timestamp = msg.getLong("msgtimestamp", -1);
		mTimeText.setText(timestamp > 0 ? DateFormat.getTimeFormat(this).format(new Date(timestamp)) : "");

		// One-based position for display, e.g. "2/3" when mCurrent is 1.
		mCounterText.setText((mCurrent + 1) + "/" + mMessages.size());
		mPreviousButton.setEnabled(mCurrent > 0);
		mNextButton.setEnabled(mCurrent < mMessages.size() - 1);
	}
}
