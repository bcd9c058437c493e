package com.zentedex.smsnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Service that issues repeated reminders about new messages
 */
public class SMSRemindReceiverService extends Service {

	private static final String TAG = "SMSRemindReceiverService";
	
	public static final String ACTION_REMIND_START = "com.zentedex.smsnotifier.REMINDER_START";
	public static final String ACTION_REMIND_STOP = "com.zentedex.smsnotifier.REMINDER_STOP";
	
    public static final int REMINDER_NOTIFICATION_ID = 434423254;

	/**
	 * Static flag set in onCreate and cleared in onDestroy, so it reflects whether an instance of
	 * this service is alive in this process.
	 */
	public static boolean RUNNING = false;

	/**
	 * Shared by every start request. It is created once and is not reference counted, so a single
	 * release drops it however many times it was acquired.
	 */
	private static PowerManager.WakeLock mStartingService;
	private static final Object mStartingServiceSync = new Object();
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private Context context;
	private HandlerThread thread;
	
	
	@Override
	public void onCreate() {
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.  We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		Log.i(TAG, "onCreate()");

		// Work runs on this background looper, one message at a time in arrival order, so
		// reminders never overlap and the main thread is not blocked.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		context = this.getApplicationContext();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		SMSRemindReceiverService.RUNNING = true;
	}

	@Override
	public void onStart(Intent intent, int startID) {

		Log.i(TAG, "onStart() service ID=" + startID);

		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the job
		Message msg = mServiceHandler.obtainMessage();
		// The start ID travels with the job so stoppingService can stop exactly this request once
		// it is handled.
		msg.arg1 = startID;
		msg.obj = intent;

		Log.i(TAG, "sending msg to handler...");
		mServiceHandler.sendMessage(msg);
		Log.i(TAG, "msg sended");

	}

	@Override
	public void onDestroy() {

	    Log.i(TAG, "onDestroy()");

    	SMSRemindReceiverService.RUNNING = false;
	    
	    // Stop the looper of the service thread
	    mServiceLooper.quit();

	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	/**
	 * Reads the settings afresh on every run. It acts only while reminders are enabled and
	 * SMSUtils.REMINDER_COUNT is below reminder_count, then bumps the counter and schedules the
	 * next run. With a count of 3 it fires at counter values 0, 1 and 2, and nothing is scheduled
	 * after the third.
	 */
	private void handleRemind(Intent intent) {
	    
	    Log.i(TAG, "handleRemind()");

	    // get application settings
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    Boolean pref_reminder = prefs.getBoolean("reminder", false);
	    // These numeric settings are stored as strings. A non-numeric value throws
	    // NumberFormatException here.
	    int pref_reminder_interval = new Integer(prefs.getString("reminder_interval", "15"));
	    int pref_reminder_count = new Integer(prefs.getString("reminder_count", "3"));
	    Boolean pref_reminder_sound = prefs.getBoolean("reminder_sound", true);
	    Boolean pref_reminder_vibration = prefs.getBoolean("reminder_vibration", true);
	    Boolean pref_reminder_screen = prefs.getBoolean("reminder_screen", true);
	    
	    Boolean pref_notification_led = prefs.getBoolean("notification_led", false);
	    String pref_led_color = prefs.getString("led_color", "white");
	    // The same value is used for both LED on and off times. The default gives 1100 ms on and
	    // 1100 ms off.
	    int pref_led_pattern = new Integer(prefs.getString("led_pattern","1100"));
	    
	    Log.i(TAG, "reminder=" + pref_reminder);
	    Log.i(TAG, "reminder_interval=" + pref_reminder_interval);
	    Log.i(TAG, "reminder_count=" + pref_reminder_count);
	    Log.i(TAG, "reminder_sound=" + pref_reminder_sound);
	    Log.i(TAG, "reminder_vibration=" + pref_reminder_vibration);
	    Log.i(TAG, "reminder_screen=" + pref_reminder_screen);
	    
	    // check if have to play reminder, vibrate or turn on screen
	    int repeat_count = pref_reminder_count;
	    Log.i(TAG, "REMINDER_COUNT=" + SMSUtils.REMINDER_COUNT + " < repeat_count=" + repeat_count);
	    // The counter lives in SMSUtils, so it persists across service runs until something resets
	    // it.
	    if(SMSUtils.REMINDER_COUNT < repeat_count && pref_reminder)
	    {
	    	// check if quiet time is finished
    		Boolean isQuietHours = SMSUtils.isQuietHours(context);
			    
		    // get power manager
		    final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    
		    // turn on screen
		    PowerManager.WakeLock wakeLock;
		    if(pref_reminder_screen && !isQuietHours)
		    {
		    	// The setting is in seconds: "10" gives 10000 ms. Zero or less falls back to the
		    	// short CPU-only lock.
		    	long screenTimeout = new Integer(prefs.getString("notification_screen_duration", "10")).intValue() * 1000;	// get screen timeout in millisec 
		    	if(screenTimeout > 0)
		    	{
		    		final boolean pref_screen_power_save = prefs.getBoolean("screen_power_save", false);
	    		    int wakeLock_pm = (pref_screen_power_save ? 
	    		    	PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP : 
	    		    	PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
		    		wakeLock = pm.newWakeLock(wakeLock_pm, TAG + "_1");
			    	// The acquire is timed and not counted, so the lock lets go by itself after
			    	// screenTimeout and needs no release call.
			    	wakeLock.setReferenceCounted(false);
			    	wakeLock.acquire(screenTimeout);
		    		Log.i(TAG, "wake lock has been set up / screen timeout=" + screenTimeout + " ms");
		    	}
		    	else
		    	{
		    		// dummy short CPU wakelock
		    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	    			// Keeps the CPU awake for 10 s while the notification and vibration are
	    			// issued, without turning on the screen.
	    			wakeLock.acquire(10000);
		    		Log.i(TAG, "cpu wake up");
		    	}	    			
		    }
		    else
		    {
        		// dummy short CPU wakelock
        		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    			wakeLock.acquire(10000);
        		Log.i(TAG, "cpu wake up");
		    }
        	 	 
            // create notification
            long when = System.currentTimeMillis();
            Notification n = new Notification(0, context.getString(R.string.you_have_new_messages), when);

            // set notification sound
            if(pref_reminder_sound && !isQuietHours && SMSUtils.isPhoneIdle(context))
            {
            	Log.i(TAG, "playing reminder sound: " + Uri.parse(prefs.getString("reminder_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())).toString());
                n.sound = Uri.parse(prefs.getString("reminder_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            }
            else
            {
            	// Used when sound is off, during quiet hours, or when the phone is not idle.
            	n.sound = Uri.parse("");
            }
            
            // set notification LED parameters
            if (pref_notification_led && !isQuietHours)
            {
    			if (prefs.getBoolean("led_blinking", true))
    			{
	        		n.ledOnMS = pref_led_pattern;
	        		n.ledOffMS = pref_led_pattern;
    			}
    			else
    			{
	        		// A zero off time leaves no off phase, so the LED does not blink.
	        		n.ledOnMS = 1;
	        		n.ledOffMS = 0;
    			}
    			
        		// update notification LED color
        		n.ledARGB = SMSUtils.getLEDColor(pref_led_color);

        		// Without this flag the LED fields set above are not applied.
        		n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            else
            {
        		// LED off or quiet hours: all LED fields are zeroed.
        		n.ledOnMS = 0;
        		n.ledOffMS = 0;
        		n.ledARGB = 0;
            }

            Log.i(TAG, "LED parameters: ON=" + n.ledOnMS + " / OFF=" + n.ledOffMS + " / color=" + n.ledARGB);
            
            // fix for correct vibrator - clear default vibrate pattern
            // Vibration is done through Vibrator further down, so it follows the user pattern and
            // ringer mode rather than the notification's default.
            n.vibrate = new long[] {-1, -1};
            
            // issue notification
            final NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed ID makes each reminder replace the previous one instead of stacking.
            nm.notify(REMINDER_NOTIFICATION_ID, n);

            // vibrate the phone
            if(pref_reminder_vibration && !isQuietHours && SMSUtils.isPhoneIdle(context))
            {
                int amMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
				// In silent mode there is no vibration at all.
				if(amMode == AudioManager.RINGER_MODE_NORMAL || amMode == AudioManager.RINGER_MODE_VIBRATE)
				{
					final Boolean pref_vibration_only_mode = prefs.getBoolean("vibration_only_mode", false);
					
					// With vibration_only_mode on, vibration happens only in vibrate ringer mode
					// and is skipped in normal mode.
					if(!pref_vibration_only_mode || (pref_vibration_only_mode && amMode == AudioManager.RINGER_MODE_VIBRATE))
					{
                        long vibrate[] = SMSUtils.getVibrationPattern(prefs.getString("vibration_pattern", "normal"));
				
						// get vibrator instance
						final Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
						// A repeat index of -1 plays the pattern once.
						vibrator.vibrate(vibrate, -1);
						
						Log.i(TAG, "vibration pattern: ");
						for(int i = 0; i < vibrate.length; i++)
						{
							Log.i(TAG, Long.toString(vibrate[i]));
						}
					}		
				}
        	}
			
    		// increase reminder counter
	       	SMSUtils.REMINDER_COUNT++;
	    	
    	    // if number of reminders is less than number of repeats schedule next reminder
    	    if(SMSUtils.REMINDER_COUNT < repeat_count)
    	    {
    		    // The counter is incremented first, so the last allowed reminder does not schedule
    		    // another.
    		    SMSRemindReceiver.scheduleMSGReminder(context);
    	    }

	    }		 

	}

	/**
	 * Acquires a wake lock and starts the service
	 */
	public static void startingService(Context context, Intent service) {
		// Lazy creation and acquire share a lock with stoppingService, so the wake lock cannot be
		// released between being created and being acquired.
		synchronized (mStartingServiceSync) {

			Log.i(TAG, "startingService()");

			if (mStartingService == null) {
				PowerManager pm =
					(PowerManager)context.getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mStartingService.setReferenceCounted(false);
				
			}
			// Acquired before startService so the CPU stays awake until the handler finishes the
			// job and calls stoppingService.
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
				// This is true only when startID is the latest start. While newer starts are
				// pending, the service keeps running and the lock stays held.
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

	        if(ACTION_REMIND_START.equals(action))
	        {
	    	    Log.i(TAG, "Reminder START action received");
	    	    handleRemind(intent);
	        }
	        else if(ACTION_REMIND_STOP.equals(action))
		    {
		    	Log.i(TAG, "Reminder STOP action received");
		    	// cancel reminder and reset all counters
		        SMSRemindReceiver.cancelMSGReminder(context);
		    }
		    
			// Runs for every message, including unknown actions, so each start gets its chance to
			// release the wake lock.
			stoppingService(SMSRemindReceiverService.this, serviceID);
			
		}
	}

	// Handler that shows toast messages
	private Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
            	String toastText = (String)msg.obj;
            	Toast.makeText(SMSRemindReceiverService.this.context, toastText, Toast.LENGTH_LONG).show();
            }
        }
	};
	
}
