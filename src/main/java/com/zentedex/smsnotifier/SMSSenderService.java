package com.zentedex.smsnotifier;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.List;

public class SMSSenderService extends Service {
	
	private static final String TAG = "SMSSenderService";

    /**
     * This matches the system messaging app's sent action, so the same intent can be forwarded to
     * that app unchanged.
     */
    public static final String ACTION_SMS_SENT = "com.android.mms.transaction.MESSAGE_SENT";
	
	// message status
	private static final int MESSAGE_SEND_SUCCESS 	= 0;
	private static final int MESSAGE_SEND_LATER 	= 1;
	private static final int MESSAGE_SEND_FAILED 	= 2;

	public static boolean RUNNING = false;

	private static PowerManager.WakeLock mStartingService;
	private static final Object mStartingServiceSync = new Object();
	private ServiceHandler mServiceHandler;
	private Looper 	mServiceLooper;
    private int 	mResultCode;
	private Context context;
	
	@Override
	public void onCreate() {
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.  We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		Log.i(TAG, "onCreate()");

		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		context = this.getApplicationContext();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		SMSSenderService.RUNNING = true;
	}

	@Override
	public void onStart(Intent intent, int startID) {

		Log.i(TAG, "onStart() service ID=" + startID);

		// A missing intent or extra gives 0. That is not Activity.RESULT_OK (-1), so it is handled
		// as a failure.
		mResultCode = (intent != null) ? intent.getIntExtra("resultcode", 0) : 0;
		
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the job
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startID;
		msg.arg2 = mResultCode;
		msg.obj = intent;

		Log.i(TAG, "sending msg to handler...");
		mServiceHandler.sendMessage(msg);
		Log.i(TAG, "msg sended");

	}

	@Override
	public void onDestroy() {

	    Log.i(TAG, "onDestroy()");

    	SMSSenderService.RUNNING = false;
	    
	    // Stop the looper of the service thread
	    mServiceLooper.quit();

	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	/**
	 * If the system messaging app has a sent receiver, the result is forwarded to it. Otherwise
	 * this service moves the outbox row itself.
	 */
	private void handleSentSMS(Intent i)
	{

		Log.i(TAG, "handleSentSMS()");
				
        PackageManager pm = getPackageManager();
		Intent messagingAppIntent = null;
		boolean systemApp = true;

        // check if system messaging app is installed
		Intent tmpIntent = i.setClassName(SMSSender.MESSAGING_PACKAGE, SMSSender.MESSAGING_RECEIVER_CLASS_NAME);
		tmpIntent.setAction(ACTION_SMS_SENT);
		// An empty list means no system receiver, and the row is then updated here.
		List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(tmpIntent, 0);
		if(receiverList.size() > 0)
		{
	    	Log.i(TAG, "system messaging app found: " + receiverList.get(0).toString());
			messagingAppIntent = tmpIntent;
		}			
        
		if(messagingAppIntent == null)
		{
			// if no system messaging app found
			
			// set SMSSender.MSG_TYPE at this point for all messages 
			systemApp = false;
			Log.i(TAG, "no system messaging app found");
	        Uri uri = i.getData();

			// RESULT_OK goes to sent, radio off or no service goes to queued, and every other code
			// goes to failed.
			if(mResultCode == Activity.RESULT_OK)
			{
			    // message has been sent
				SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_SENT);
			}
			else if(mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF || mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE)
	        {
				SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_QUEUED);
	        }
	        else
	        {
	        	SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_FAILED);
	        }			
		}
		
        switch(mResultCode) {
        	case Activity.RESULT_OK:
        		Log.i(TAG, "Message has been sent");
        		mToastHandler.sendEmptyMessage(MESSAGE_SEND_SUCCESS); 
        		break;
        	case SmsManager.RESULT_ERROR_RADIO_OFF:
        	case SmsManager.RESULT_ERROR_NO_SERVICE:
        		Log.i(TAG, "Message sending error - will be send later");
        		mToastHandler.sendEmptyMessage(MESSAGE_SEND_LATER);
        		break;
        	default:
        		Log.i(TAG, "Error sending message result=" + mResultCode);
        		mToastHandler.sendEmptyMessage(MESSAGE_SEND_FAILED); 
                break;
		}		

        // pass message to system messaging app (if installed)
        if(systemApp)
        {
			try {
				Log.i(TAG, "broadcasting to system messaging app");
				// The result code is handed on as the broadcast result, so the messaging app sees
				// the same outcome.
				PendingIntent.getBroadcast(this, 0, messagingAppIntent, 0).send(mResultCode);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
        }
        
	}	

	/**
	 * Acquires a wake lock and starts the service
	 */
	public static void startingService(Context context, Intent service) {
		// Same locking as stoppingService, so creating and acquiring the lock cannot interleave
		// with a release.
		synchronized (mStartingServiceSync) {

			Log.i(TAG, "startingService()");

			if (mStartingService == null) {
				PowerManager pm =
					(PowerManager)context.getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mStartingService.setReferenceCounted(false);
				
			}
			// Held until the handler has processed this start and stopSelfResult succeeds.
			mStartingService.acquire();
			
			context.startService(service);

		}
	}	

	/**
	 * Called back by the service when it has finished processing and it's safe
	 * to release the wake lock.
	 */
	public static void stoppingService(Service service, int startID) {

		synchronized (mStartingServiceSync) {
			
			Log.i(TAG, "stoppingService() service ID=" + startID);

			if (mStartingService != null) {
				// Releases only when this is the latest start ID. Newer pending starts keep the
				// lock.
				boolean stopSelfResult = service.stopSelfResult(startID);
				if (stopSelfResult) {
					mStartingService.release();
				}
			}

		}
	}	
    
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "handleMessage()");

	        int serviceID = msg.arg1;
	        // A sticky restart by the system brings no intent; it is handled as one without an action.
	        Intent intent = (msg.obj != null) ? (Intent)msg.obj : new Intent();
	        String action = intent.getAction();

	        // Other actions are ignored, but the start is still released below.
	        if(ACTION_SMS_SENT.equals(action))
	        {
	    	    Log.i(TAG, "SMS has been sent");
	    	    // The result code of this start, not of one that came in after it.
	    	    mResultCode = msg.arg2;
	    	    handleSentSMS(intent);
	        }

			stoppingService(SMSSenderService.this, serviceID);
			
		}
	}

	// Handler that shows toast messages about sending status
	private Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
            	switch(msg.what) {
            	case MESSAGE_SEND_LATER:
            		Toast.makeText(SMSSenderService.this.context, 
            				getString(R.string.message_sent_failed_later), Toast.LENGTH_SHORT).show();
            		break;
            	case MESSAGE_SEND_FAILED:
            		Toast.makeText(SMSSenderService.this.context, 
            				getString(R.string.message_sent_failed), Toast.LENGTH_SHORT).show();
            	}
            }
        }
	};
	
}
