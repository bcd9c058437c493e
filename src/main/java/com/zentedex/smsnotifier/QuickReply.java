/*
 * Activity that lets the user reply to an SMS sender from a small styled window. It proceeds only
 * when started with the "new_message" action and both "sender" and "contact_name" extras;
 * otherwise it finishes at once. newMessage inflates the layout, colours and sizes it from the
 * notification toast preferences, sets the title, and hooks a text watcher to refreshCounter,
 * which enables the send button and shows the remaining-characters and parts count. Sending shows
 * a toast through a handler, cancels the message reminder, looks up the thread ID, sends through
 * SMSSender and finishes on success. The static mEditTextEmpty, written by refreshCounter, decides
 * whether the back key asks for confirmation.
 */
package com.zentedex.smsnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class QuickReply extends Activity {

	private static final String TAG = "QuickReply";

	/**
	 * Set true in onCreate and false in onDestroy, so it tells whether an instance is alive.
	 */
	public static boolean RUNNING = false;

	public static final String ACTION_NEW_MESSAGE = "new_message";

	private String mSender;
	private String mContactName;

	private Context mContext;

	/**
	 * Static because the static refreshCounter writes it; onKeyDown reads it to decide whether
	 * leaving needs confirmation.
	 */
	private static boolean mEditTextEmpty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		QuickReply.RUNNING = true;
		mContext = this;

		Intent intent = getIntent();

		// Any action other than new_message closes the activity without showing anything.
		if (intent.getAction().equals(ACTION_NEW_MESSAGE)) {
			mSender = intent.getStringExtra("sender");
			mContactName = intent.getStringExtra("contact_name");
			// Both extras are needed, because the title and the send path use them.
			if ((mSender == null) || (mContactName == null)) {
				finish();
				return;
			}
			newMessage();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		QuickReply.RUNNING = false;
	}

	private void newMessage() {
		final Button sendButton;

		Log.i(TAG, "newMessage()");

		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.quick_reply, null, true);

		// read the appearance settings
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Long.decode accepts the "0x" prefix, and a long is needed because values like 0xDD444444
		// exceed Integer.MAX_VALUE; intValue keeps the low 32 bits as the ARGB colour.
		Long backgroundColor = Long.decode(prefs.getString(
				"notification_toast_background",
				"0xDD444444"));
		// The cast requires the layout's background to be a GradientDrawable.
		GradientDrawable gd = (GradientDrawable) layout.getBackground();
		gd.setColor(backgroundColor.intValue());

		Long textColor = Long.decode(prefs.getString(
				"notification_toast_text_color",
				"0xFFFFFFFF"));

		String pref_notification_toast_font = prefs.getString(
				"notification_toast_font",
				"medium");

		// Any font value other than the three listed keeps the 16 dip default.
		float font_size = 16.0f;

		if (pref_notification_toast_font.equals("small")) {
			font_size = 12.0f;
		} else if (pref_notification_toast_font.equals("medium")) {
			font_size = 16.0f;
		} else if (pref_notification_toast_font.equals("large")) {
			font_size = 20.0f;
		}

		// Shows "name (sender)" when the two differ, and the name only once when they are equal.
		if (!mContactName.equals(mSender)) {
			setTitle(new StringBuilder(mContactName).append(" (").append(mSender).append(
					")").toString());
		} else {
			setTitle(mContactName);
		}

		sendButton = (Button) layout.findViewById(R.id.quick_reply_send_button);
		final EditText messageTextEdit = (EditText) layout
				.findViewById(R.id.quick_reply_edit_text);
		final TextView counterText = (TextView) layout
				.findViewById(R.id.quick_reply_counter);

		TextView label = (TextView) layout.findViewById(R.id.quick_reply_label);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		label.setTextColor(textColor.intValue());
		label.setText(R.string.message_text);

		counterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		counterText.setTextColor(textColor.intValue());

		// Sets the button state and counter before any typing happens.
		refreshCounter(counterText.getText(), sendButton, counterText);

		messageTextEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so the button and counter track the text as it changes.
				refreshCounter(s, sendButton, counterText);
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String messageText = messageTextEdit.getText().toString();
				if (messageText == null) {
					messageText = "";
				}

				// Empty text does nothing.
				if (!messageText.equals("")) {
					boolean resOK = false;

					// The toast is shown through the handler rather than directly.
					Message msg = mToastHandler.obtainMessage();
					msg.obj = new Object[] { mContactName };
					mToastHandler.sendMessage(msg);

					/* cancel the message reminder */
					SMSRemindReceiver.cancelMSGReminder(mContext);

					long threadID = SMSUtils.getThreadIDFromAddress(mContext,
							mSender);

					SMSSender ss = new SMSSender(mContext, mSender,
							messageText, threadID);

					resOK = ss.send();
					if (resOK) {
						// Removing the listener stops a second tap from sending again while the
						// activity finishes.
						sendButton.setOnClickListener(null);
						Intent i = new Intent();
						QuickReply.this.setResult(android.app.Activity.RESULT_OK,
								i);
						finish();
					} else {
						// On failure the text stays in the field so the user can retry.
						Toast.makeText(mContext, R.string.message_sent_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		setContentView(layout);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts only to the first back press event, not to key repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// When text may be present, asks before discarding it; when empty, falls through to
			// the default back handling.
			if (mEditTextEmpty == false) {
				final AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(mContext.getString(R.string.warning))
						.setMessage(
								mContext.getString(R.string.discard_message_confirm))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialogInterface,
											int which) {
										dialogInterface.dismiss();
										QuickReply.this.finish();
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
				// Removes the dimming behind the dialog and blurs instead.
				final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.dimAmount = 0.0f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				// Returning true consumes the back key, so the activity stays open until the user
				// confirms.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void refreshCounter(CharSequence s, Button sendButton,
			TextView counterText) {
		if ((s != null) && (sendButton != null) && (counterText != null)) {
			if (s.length() > 0) {
				mEditTextEmpty = false;
				sendButton.setEnabled(true);
			} else {
				mEditTextEmpty = true;
				sendButton.setEnabled(false);
			}
			// Returns parts needed, code units used, code units remaining in the current part, and
			// encoding; for example, 10 plain characters in 7-bit encoding give 1 part and 150
			// remaining, shown as "150 / 1".
			int[] calculation = SmsMessage.calculateLength(s, false);

			int msgCounter = calculation[0];
			int msgRemains = calculation[2];

			counterText.setText(new StringBuilder().append(msgRemains).append(
					" / ").append(msgCounter).toString());
		}
	}

	/**
	 * Created with the activity, so messages are handled on the thread that built it; msg.obj must
	 * be an Object array whose first element is the contact name.
	 */
	private Handler mToastHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				Object[] args = (Object[]) msg.obj;
				String contactName = (String) args[0];
				Toast.makeText(mContext,
						getString(R.string.sending_sms_to, contactName),
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
