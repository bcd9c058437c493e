/*
 * An activity that shows a thank-you screen with an ad banner, a premium button and a clear button
 * that only works after a countdown. Only an intent whose action is ACTION_VIEW builds the screen;
 * any other action finishes at once. show() lays out the views, wires the ad and premium clicks,
 * then starts a background task that counts down from TIMER once a second. The task updates the
 * clear button's label on the UI thread and, when done, turns it into an OK button that cancels
 * the notification and closes. onDestroy cancels the task, and the first Back press is swallowed
 * so Back alone can't dismiss the screen.
 */
package com.zentedex.smsnotifier;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;
import com.zentedex.smsnotifier.Log;
import com.zentedex.smsnotifier.R;

public class ThankYou extends Activity {
	private static final String TAG = "ThankYou";

	public static final String ACTION_VIEW = "view";
	public static final String ACTION_COUNTDOWN = "countdown";

	private Context mContext;
	/**
	 * Set to true on the UI thread once the countdown has run to its end.
	 */
	private boolean mCounterFinished;
	private Button mCounterButton;
	private dbUpdateTask backgroundTask;
	/**
	 * Seconds in the countdown: with 7 the clear button shows 7, 6, ... 1, each for about a
	 * second, before it turns into OK.
	 */
	private static final int TIMER = 7;

	public ThankYou() {
		mCounterFinished = false;
		backgroundTask = null;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.i(TAG, "onCreate()");
		mContext = this;

		Intent intent = this.getIntent();
		// The intent action must equal ACTION_VIEW; any other action closes the activity without
		// showing anything.
		if (intent.getAction().equals(ThankYou.ACTION_VIEW)) {
			mCounterFinished = false;
			show();
		}
		else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backgroundTask != null) {
			// cancel(true) interrupts the sleeping worker and makes isCancelled() true, so the
			// loop stops; a cancelled AsyncTask does not run onPostExecute.
			backgroundTask.cancel(true);
		}
		Log.i(TAG, "onDestroy()");
	}

	private void show() {
		Log.i(TAG, "show()");
		this.setContentView(R.layout.thankyou);
		LinearLayout bannerLL = (LinearLayout) findViewById(R.id.thank_you_bottom);
		LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);

		bannerLL.setLayoutParams(paramsLL);

		AdView av = new AdView(this);
		av.setVisibility(AdView.VISIBLE);
		av.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));

		av.setPrimaryTextColor(0xFFFFFF);
		av.setBackgroundColor(0x000000);
		av.setSecondaryTextColor(0xCCCCCC);
		av.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the ad also clears the notification before closing, like the premium
				// and OK buttons.
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(SMSReceiverService.NOTIFICATION_D_ID);
				finish();
			}
		});

		bannerLL.setEnabled(true);
		bannerLL.setVisibility(View.VISIBLE);
		bannerLL.addView(av);
		bannerLL.invalidate();

		Button premiumButton = (Button)findViewById(R.id.ty_premium_button);
		premiumButton.setVisibility(View.VISIBLE);
		premiumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(SMSReceiverService.NOTIFICATION_D_ID);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example"));
				startActivity(intent);
				finish();
			}
		});

		// The clear button gets a click listener only in onPostExecute, so during the countdown it
		// just shows the remaining seconds.
		mCounterButton = (Button)findViewById(R.id.clear_button);
		backgroundTask = this.new dbUpdateTask();
		backgroundTask.execute(new String[] {ThankYou.ACTION_COUNTDOWN});
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the first Back press; only repeats of a held key reach the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
				return true;
		} 
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Counts down in the background before the clear button can close the screen.
	 */
	private class dbUpdateTask extends AsyncTask<String, String, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Only ACTION_COUNTDOWN runs the loop; any other parameter returns at once and
			// onPostExecute enables OK immediately.
			if (params[0].equals(ThankYou.ACTION_COUNTDOWN)) {
				for (int i = TIMER; i > 0 && !isCancelled(); i--) {
					publishProgress(new String[] {ThankYou.ACTION_COUNTDOWN, String.valueOf(i)});
					try {
						// An interrupt is logged and the loop goes on; after cancel(true) the
						// isCancelled() check ends it on the next pass.
						Thread.sleep(1000);
					} 
					catch (InterruptedException e) {
						Log.i(TAG, e.toString());
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (values[0].equals(ThankYou.ACTION_COUNTDOWN)) {
				 // The wait_text string is formatted with the remaining seconds, which arrive as
				 // values[1].
				 mCounterButton.setText(getString(R.string.wait_text, values[1]));
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the last tick, so the button can be relabelled and
			// rewired here directly.
			mCounterFinished = true;
			mCounterButton.setText(android.R.string.ok);
			mCounterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(SMSReceiverService.NOTIFICATION_D_ID);
					finish();
				}
			});
		}
	}
}
