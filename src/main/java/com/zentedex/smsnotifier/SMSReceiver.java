package com.zentedex.smsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives incoming SMS and MMS and the sent status of the texts that SMSSender sends, and hands
 * each on to its service.
 */
public class SMSReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive() action=" + intent.getAction());

		if (SMSSenderService.ACTION_SMS_SENT.equals(intent.getAction())) {
			intent.setClass(context, SMSSenderService.class);
			intent.putExtra("resultcode", getResultCode());
			SMSSenderService.startingService(context, intent);
		} else {
			intent.setClass(context, SMSReceiverService.class);
			SMSReceiverService.startingService(context, intent);
		}
	}
}
