/*
 * Turns incoming SMS and MMS broadcasts into a status-bar notification, with optional screen wake,
 * popup activity, toasts, LED, sound and vibration, all governed by shared preferences and quiet
 * hours. A caller uses startingService to take a partial wake lock and start the service; onStart
 * passes each intent to a background HandlerThread, where handleMessage runs checkFree, sends SMS
 * or MMS to handleReceivedMSG, then calls stoppingService to stop and drop the lock. An MMS is
 * polled for in the inbox, and the matching row is left in the RECEIVED_MMS_* fields for
 * handleReceivedMSG to read. Toasts are posted to mToastHandler so they run on the thread that
 * created the service.
 */
package com.zentedex.smsnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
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
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class SMSReceiverService extends Service {
    private static final String TAG= "SMSReceiverService"; 

    /**
     * The MMS lookup makes at most MMS_RETRY tries with MMS_INTERVAL ms between them, so it waits
     * about 10 × 1000 ms = 10 s at most. The same product is the window isMMSReceived accepts.
     */
    private static final int MMS_INTERVAL = 1*1000;
    private static final int MMS_RETRY = 10;
    
    public static final String ACTION_INCOMING_SMS="android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_INCOMING_MMS="android.provider.Telephony.WAP_PUSH_RECEIVED";
    public static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

    public static final int SMS_MSG_TYPE = 1;
    public static final int MMS_MSG_TYPE = 2;
    
    public static final int NOTIFICATION_ID=6563621;
    public static final int NOTIFICATION_D_ID=4309059;
    public static final int MAX_WIDTH=100;
  	public static final int MAX_HEIGHT=100;
    /**
     * Static flag set in onCreate and cleared in onDestroy, so other code can test whether an
     * instance exists.
     */
    public static boolean RUNNING = false;
  	
    private Context context;
  	
    /**
     * Filled afresh by getPreferences at the start of every handleReceivedMSG call, so a changed
     * setting applies from the next message on.
     */
    private Boolean pref_notifier_enabled;
    private String pref_privacy_mode;
    private Boolean pref_sounds;
    private Uri pref_notification_sound;
    private Boolean pref_vibration;
    private String pref_vibration_pattern;
    private Boolean pref_vibration_only_mode;
    private Boolean pref_notification_led;
    private Boolean pref_notification_toast;
    private Boolean pref_notification_screen;
    private int pref_notification_screen_duration;
    private Boolean pref_screen_power_save;
    private Boolean pref_led_blinking;
    private int pref_led_pattern;
    private String pref_notification_toast_font;
    private String pref_notification_toast_duration;
    private String pref_led_color;
    
  	private static final String SMALL = "small";
  	private static final String MEDIUM = "medium";
  	private static final String LARGE = "large";
  	
  	private Boolean pref_notification_toast_interactive;
  	
  	private Looper mServiceLooper;
  	private ServiceHandler mServiceHandler;
  	
    private HandlerThread m_thread;

    /**
     * Written by isMMSReceived only when it returns true, and read by handleReceivedMSG for MMS.
     * Both run on the service's handler thread, so the fields always describe the MMS most
     * recently matched.
     */
    private long RECEIVED_MMS_MESSAGE_ID;
    private String RECEIVED_MMS_SUBJECT;
    private long RECEIVED_MMS_TIMESTAMP;
  	
  	/**
  	 * Runs the message work on a background-priority HandlerThread, so the sleeps and provider
  	 * queries below never block the main thread.
  	 */
  	@Override  	
  	public void onCreate() {  	  	   	    	  	  	  	  	  
  	  Log.i(TAG,"onCreate()");

      m_thread = new HandlerThread("SMSReceiverService", Process.THREAD_PRIORITY_BACKGROUND);
      m_thread.start();

      context = getApplicationContext();
      
      mServiceLooper = m_thread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper);
            
      RUNNING = true;
  	}
  
    /**
     * Each start request becomes one message carrying the start ID and intent; the handler later
     * passes the ID back to stoppingService.
     */
    @Override
    public void onStart(Intent intent, int startID) {    
      Log.i(TAG,"onStart() service ID="+startID);
        
      Message msg = mServiceHandler.obtainMessage();
      msg.arg1 = startID;
      msg.obj = intent;                  
      Log.i(TAG,"sending msg to handler...");
      mServiceHandler.sendMessage(msg);
      Log.i(TAG,"msg sended"); 
    }  
  
    /**
     * Quitting the looper ends the HandlerThread; messages still queued are not processed.
     */
    @Override  
    public void onDestroy() {    
      Log.i(TAG,"onDestroy()"); 
      RUNNING = false;    
      mServiceLooper.quit();
    }
  
    @Override  
    public IBinder onBind(Intent intent) {    
      return null;  
    }
  
    /**
     * Processes one start request at a time on the background looper, so message handling never
     * overlaps.
     */
    private final class ServiceHandler extends Handler {                
      public ServiceHandler(Looper looper) {      
        super(looper);            
      }
  
      /**
       * After handling, the service stops itself for this start ID, records the receive time,
       * starts SMSObserverService if it is not running yet but last saw unread messages, and then
       * forces it to refresh.
       */
      @Override      
      public void handleMessage(Message msg) {  
      	Log.i(TAG,"handleMessage()");      	
      	SMSReceiverService.this.checkFree();

      	int serviceID = msg.arg1;
        // A sticky restart by the system brings no intent; it is handled as one without an action.
        Intent intent = (msg.obj != null) ? (Intent) msg.obj : new Intent();        
          
  	    String action = intent.getAction();
  	    String dataType = intent.getType();	    
  	    
  	    if (ACTION_INCOMING_SMS.equals(action)) {
  	      Log.i(TAG, "New SMS has been received");
  	      handleReceivedSMS(intent);
  	    } else if (ACTION_INCOMING_MMS.equals(action) && MMS_DATA_TYPE.equals(dataType)) {
  	      Log.i(TAG, "New MMS has been received");
  	      handleReceivedMMS(intent);        		  	    	
  	    }
  	    
        // stopSelfResult succeeds only if no later start arrived, so a burst of messages keeps the
        // service and the wake lock alive until the last one is handled.
        SMSReceiverService.stoppingService(SMSReceiverService.this,serviceID);
        SMSUtils.LAST_RECEIVED_SMS = System.currentTimeMillis();      
        
        if (!SMSObserverService.RUNNING && SMSObserverService.LAST_LOCAL_UNREADCOUNT>0) {
        	SMSObserverService.startingService(SMSReceiverService.this.context);
        }
        
        Log.i(TAG,"calling SMSObserverService force refresh..");
        SMSObserverService.refresh(SMSReceiverService.this.context);
      }  
    }
    
    /**
     * When the "soundswitcher" preference is true, nothing happens. Otherwise, once the current
     * time passes the stored "nn_last_timestamp", the next due time is moved to noon five days
     * from today and saved. A notification is posted only when a timestamp had been stored before,
     * so the very first check only schedules.
     */
    private void checkFree() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);    	    	
    	boolean isFree = prefs.getBoolean("soundswitcher", false);
    	
    	if(isFree) return;
    	
    	long nLastTimestamp = prefs.getLong("nn_last_timestamp", -1);
    	long currentTimestamp = System.currentTimeMillis();
    	
    	// On a first run the stored value is -1, so any current time passes. The due time is
    	// saved, but the `nLastTimestamp != -1` test below skips the notification.
    	if(currentTimestamp>nLastTimestamp) {
        Calendar cal = Calendar.getInstance();
  		  int mYear = cal.get(Calendar.YEAR);
			  int mMonth = cal.get(Calendar.MONTH);
			  int mDay = cal.get(Calendar.DAY_OF_MONTH);   		
    		cal.set(mYear,mMonth,mDay,12,0,0);
    		Log.i(TAG,"old notification time = "+cal.getTime().toLocaleString());
        // 5 × 24 × 3600 × 1000 = 432,000,000 ms, which fits in an int. Today at 12:00:00 therefore
        // becomes 12:00:00 five days later.
        cal.setTimeInMillis(cal.getTimeInMillis() + 5*24*3600*1000);
    		Log.i(TAG,"new notification time = "+cal.getTime().toLocaleString());
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putLong("nn_last_timestamp", cal.getTimeInMillis());
    		editor.commit();

    		if(nLastTimestamp!=-1) {
    			Notification n = new Notification(R.drawable.app_icon, getString(R.string.app_name),System.currentTimeMillis());

    			Intent nIntent = new Intent().setClass(context, ThankYou.class);
    			nIntent.setAction("view");
    			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
    					
    			n.setLatestEventInfo(context, getString(R.string.thank_you_n_title), getString(R.string.thank_you_n_text), contentIntent);
    			// FLAG_NO_CLEAR keeps this notification from being removed by the user's
    			// clear-all.
    			n.flags |= Notification.FLAG_NO_CLEAR;
    			
    			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  		
    			nm.notify(NOTIFICATION_D_ID, n); 
    		}
    	}
    }
    
    /**
     * Takes the newest unread MMS in the inbox as the one just received, if it is dated no earlier
     * than the retry window before the receiving timestamp; an older one was there before.
     */
    private boolean isMMSReceived(long receivingstamp) {
      Log.i(TAG,"isMMSReceived() receivingstamp="+receivingstamp);
      
  	  // Only unread inbox rows are read, newest first, so row 0 is the best candidate for the MMS
  	  // just announced.
  	  String[] projection = new String[] {"_id", "thread_id", "date", "sub", "sub_cs"};
  	  String selection = "read=0"; 
  	  String[] selectionArgs = null;

  	  Cursor cursor = context.getContentResolver().query(SMSUtils.MMS_INBOX_CONTENT_URI, projection,
  	  		selection, selectionArgs, "date DESC");

  	    if (cursor != null) {
  	      try {
  	        if (cursor.getCount() > 0) {
  	          cursor.moveToFirst();
  	          
  	          long messageID = cursor.getLong(0);
  	          long threadID = cursor.getLong(1);
  	          // The MMS date column is in seconds and is scaled to milliseconds here to compare
  	          // with System.currentTimeMillis.
  	          long timestamp = cursor.getLong(2)*1000;
  	          String subject = cursor.getString(3);
  	          
  	          Log.i(TAG, "isMMSReceived() most recent unread MMS="+subject+" / timestamp="+timestamp+" / msgID="+messageID);

  	          // With a receiving stamp of 100,000 ms, any date from 100,000 − 10 × 1000 = 90,000
  	          // ms on is accepted. An unread MMS from 89,999 ms is treated as older than this
  	          // broadcast.
  	          if (timestamp >= receivingstamp - MMS_RETRY*MMS_INTERVAL) {
    	          Log.i(TAG,"isMMSReceived() MMS has been written to db -> returning true");  	          
    	          RECEIVED_MMS_MESSAGE_ID = messageID;
    	          RECEIVED_MMS_SUBJECT = subject;
    	          RECEIVED_MMS_TIMESTAMP = timestamp;
    	          return true;
  	          }
  	        }
  	      } finally {
  	        cursor.close();
  	      }
  	    }
  	    Log.i(TAG,"isMMSReceived() received MMS not yet in db");  	  
  	    return false;
  	}

    /**
     * The intent itself is not read for MMS content. The message is found by polling the inbox
     * until it shows up or the retries run out. If it never appears, no notification is shown.
     */
    private void handleReceivedMMS(Intent intent){
  	  Log.i(TAG,"handleReceivedMMS()");
      
  	  int count = 0;
  	  boolean mms_received = false;
  	  // The timestamp is taken once before the loop. Every retry therefore compares against the
  	  // moment the broadcast was handled, not the moment of each retry.
  	  long timestamp = System.currentTimeMillis();

  	    // The MMS may not be in the provider yet when the intent arrives,
  	    // so look for it several times with a short pause in between.

  	  while (count < MMS_RETRY && !mms_received) {
  		  mms_received = isMMSReceived(timestamp);
  		  
  		  Log.i(TAG,"handleReceivedMMS() count="+count+" / mms_received="+mms_received);
  		  
  		  if (mms_received) {
          Log.i(TAG,"handleReceivedMMS() received MMS has been found");
  		    
  		    handleReceivedMSG(intent, MMS_MSG_TYPE);
  		  } else {
  	      Log.i(TAG,"handleReceivedMMS() received MMS has not been found yet (count="+count+")");  		    
  		    // After the tenth miss, count reaches MMS_RETRY and the loop ends. An interrupted
  		    // sleep only shortens that pause; it does not stop the retries.
  		    count++;
  		    try {
  		      Thread.sleep(MMS_INTERVAL);
  		    } catch (InterruptedException e) {
  		     Log.i(TAG,"handleReceivedMMS() thread sleep interrupted: "+e.getMessage());  
  		    }
  		  }
  	  } 
  	}

    private void handleReceivedSMS(Intent intent){
  	  Log.i(TAG,"handleReceivedSMS()");      
      handleReceivedMSG(intent,SMS_MSG_TYPE);
  	}
    
    /**
     * Gathers sender, contact name, body and timestamp, from the PDUs for SMS or from the
     * RECEIVED_MMS_* fields for MMS. It then wakes the device according to preferences, may open
     * the popup or queue toasts, and posts NOTIFICATION_ID. Vibration is fired directly, and the
     * reminder is rescheduled. The unread count read after a 2 s pause decides how the
     * notification is worded and where it leads.
     */
    private void handleReceivedMSG(Intent intent, int msg_type) {    	
    	
  	  Log.i(TAG,"handleReceivedMSG()");

      getPreferences(context);

  	  int icon;
  	  SpannableString tickerText;
  	  CharSequence contentTitle, contentText;
  	  String sender = null, contactName = null, messageBody = null;
  	  long msgTimestamp = -1;
  	  Intent notificationIntent;
      PendingIntent contentIntent;
          	
  	  if (msg_type == SMS_MSG_TYPE) { 

  	    Log.i(TAG,"type=SMS");
  	    
  	    Bundle bundle = intent.getExtras();

  	    if(bundle==null) {
  	      Log.i(TAG,"bundle null");
  	      return;
  	    }

  	    // A long SMS arrives as several PDUs. Each is parsed in order and the bodies are joined,
  	    // so a two-part text is shown as one message body.
  	    Object[] pdus = (Object[]) bundle.get("pdus");

  	    final SmsMessage[] msgs = new SmsMessage[pdus.length];
  	    
  	    String[] strSender = new String[pdus.length]; 
  	    String[] strMsgBody = new String[pdus.length];
  	    String[] strContactName = new String[pdus.length];
  	    StringBuilder sb = new StringBuilder();
  	      
  	    for (int i = 0; i < msgs.length; ++i) {	    	  
  	      msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
  	    	  
        // Overwritten on each pass, so the timestamp kept is that of the last PDU.
        msgTimestamp = msgs[i].getTimestampMillis();
      	Log.i(TAG,"timestamp = "+msgTimestamp);
  	      
  	      strSender[i] = msgs[i].getOriginatingAddress();
  	      strMsgBody[i] = msgs[i].getMessageBody().toString();
  	      sb.append(strMsgBody[i]);

  	      strContactName[i] = SMSUtils.getContactName(context, strSender[i]);
  	    }

  	    // The sender and contact name come from the first PDU only; every part of one multipart
  	    // SMS is expected to share a sender.
  	    sender = strSender[0];
  	    contactName = strContactName[0];
  	    messageBody = sb.toString();
  	      
  	  } else if (msg_type == MMS_MSG_TYPE) {

  	    Log.i(TAG,"type=MMS");
  		  
  	    sender = SMSUtils.getMMSAddress(context, RECEIVED_MMS_MESSAGE_ID);
  	    contactName = SMSUtils.getContactName(context, sender);
  	    messageBody = RECEIVED_MMS_SUBJECT;
  	    msgTimestamp = RECEIVED_MMS_TIMESTAMP;
  	    
  	    // An MMS with a null or empty subject shows the no_subject string in place of a body.
  	    if (messageBody == null || messageBody.equals("")) messageBody=getString(R.string.no_subject);       

  	  }

      Log.i(TAG,"sender: "+sender);
      Log.i(TAG,"contactName: "+contactName);
      Log.i(TAG,"messageBody: "+messageBody);
      Log.i(TAG,"timestamp: "+msgTimestamp);

      Boolean isQuietHours = SMSUtils.isQuietHours(context);
      
      PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
      PowerManager.WakeLock wl;
      
      // Outside quiet hours, the screen may be woken for the chosen duration. During quiet hours,
      // the screen is woken only for the interactive popup; otherwise just the CPU is kept
      // running. Every lock here is acquired with a timeout, so each one releases itself.
      if(!isQuietHours) {
    	
        if(pref_notification_screen && pref_notification_screen_duration > 0) {
        	Log.i(TAG, "screen wake up for "+pref_notification_screen_duration+" s");
        	
        	// The duration preference is in seconds. With 3, the timeout is 3000 ms, raised to
        	// 5000 ms below when the interactive popup will be shown, so the popup stays visible
        	// at least 5 s.
        	long screenTimeout = pref_notification_screen_duration*1000;
        	
        	if(screenTimeout<5000 && pref_notification_toast && pref_notification_toast_interactive)
        		screenTimeout=5000;
        		
        	// Power-save mode asks for a dimmed screen instead of full brightness.
        	if(pref_screen_power_save) {
        		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "SMSReceiverService");
        	} else {
        		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "SMSReceiverService");
        	}
        	
          wl.acquire(screenTimeout);

        } else if(pref_notification_toast && pref_notification_toast_interactive) {
        	
          wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "SMSReceiverService");
          wl.acquire(5000);
          Log.i(TAG, "full wake up");
        } else {
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSReceiverService");
          wl.acquire(10000);
          Log.i(TAG, "cpu wake up");        	
        }
        
      } else {
      	
        if(pref_notification_toast && pref_notification_toast_interactive) {
          wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "SMSReceiverService");
          wl.acquire(5000);
          Log.i(TAG, "full wake up");
        } else {
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSReceiverService");
          wl.acquire(10000);
          Log.i(TAG, "cpu wake up");        	
        }
      	
      }

      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      boolean callStateIdle = tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
      
      // The popup is opened only while no call is ringing or active. If QuickReply is already
      // running, the message is handed to the existing popup through SMSPopup.addMsgFromIntent
      // rather than starting a new activity, and any failure there is only logged.
      if(pref_notification_toast && pref_notification_toast_interactive && callStateIdle) {
    	Intent intentPopup = new Intent(getBaseContext(), SMSPopup.class);
    	intentPopup.putExtra("sender", sender);
    	intentPopup.putExtra("contactname", contactName);
    	intentPopup.putExtra("body", messageBody);
    	intentPopup.putExtra("msgtype", msg_type);
    	intentPopup.putExtra("msgtimestamp", msgTimestamp);
    	intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	if(!QuickReply.RUNNING) {
    	  startActivity(intentPopup);	
    	} else {	
    	  try {
    		SMSPopup.addMsgFromIntent(intentPopup);
    	  } catch (Exception e) {
    		Log.i(TAG, e.toString());
    	  }
    	}	
      }

      icon = SMSUtils.getNotificationIcon(context, null);

  	  // Privacy mode chooses the ticker: "show_all" gives the name in bold followed by the body,
  	  // "show_only_name" gives the name alone, and any other value gives a generic text with
  	  // neither.
  	  if(pref_privacy_mode.equals("show_all")) {
  	    tickerText = new SpannableString(contactName+": "+messageBody);
  	    tickerText.setSpan(new StyleSpan(Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  	  } else if(pref_privacy_mode.equals("show_only_name")) {
  	    tickerText = new SpannableString(getString(R.string.new_message_from, contactName));
  	  } else {
  		  tickerText = new SpannableString(getString(R.string.new_message));
  	  }

      long when = System.currentTimeMillis();

      // The unread count and every later step are read only after this 2 s pause on the handler
      // thread.
      try {
        Log.i(TAG,"thread start sleep for 2 seconds..");
        Thread.sleep(2000);
        Log.i(TAG,"thread sleep finished");
      } catch (InterruptedException e) {
        Log.i(TAG,"thread sleep interrupted.. "+e.getMessage() );
      }
      
      // The count is published to SMSObserverService's static fields, so the observer starts from
      // the same number as this notification.
      int unreadCount = SMSUtils.getMSGUnreadCount(context);
      SMSObserverService.LAST_LOCAL_UNREADCOUNT = unreadCount;      
      SMSObserverService.LAST_MSG_TEXT = messageBody;
      
      // Non-interactive toasts are sent to mToastHandler rather than shown here, because this code
      // runs on the background looper thread. Each of the duplicated messages below shows one
      // LENGTH_LONG toast, so "medium" gives two in a row and "long" gives three; any other value
      // gives one.
      if(pref_notification_toast && !pref_notification_toast_interactive) {
  	  	
  	    String senderAddress;
  	    SpannableString toastText;
  	  	
  	    if(pref_privacy_mode.equals("show_all")) {
  		    toastText = new SpannableString(contactName+":\n\n"+messageBody);
  		    toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  		    senderAddress=sender;
  	  	} else if(pref_privacy_mode.equals("show_only_name")) {
  		    toastText = new SpannableString(getString(R.string.new_message_from, contactName));
  		    senderAddress=sender;
  	  	} else {
  	  	  // With the generic text, a null sender address is passed on, so showPreview looks up no
  	  	  // contact photo.
  	  	  senderAddress=null;	
  		    toastText = new SpannableString(getString(R.string.new_message));  		    
  	  	}
  	     
  	  	Message msg = mToastHandler.obtainMessage();
  	  	msg.obj = new Object[] {senderAddress,toastText};
        mToastHandler.sendMessage(msg);
  	  	
        if (pref_notification_toast_duration.equals(MEDIUM) || pref_notification_toast_duration.equals("long")) {
      	  msg = mToastHandler.obtainMessage();
      	  msg.obj = new Object[] {senderAddress,toastText};
          mToastHandler.sendMessage(msg);
        }
        
        if (pref_notification_toast_duration.equals("long")) {
      	  msg = mToastHandler.obtainMessage();
      	  msg.obj = new Object[] {senderAddress,toastText};
          mToastHandler.sendMessage(msg);
        }
        
      }
        
  	  Notification n = new Notification(icon, tickerText, when);		  	 	 
  	  
  	  // With exactly one unread message, the notification opens that sender's thread and clears
  	  // when tapped. With any other count, it shows the count and opens the inbox. A count of 0
  	  // also takes this else branch; that notification is cancelled at the end of this method.
  	  if (unreadCount == 1) {
        if (pref_privacy_mode.equals("show_all")) {
  	      contentTitle = contactName;
  	      contentText = messageBody;
  	    } else if(pref_privacy_mode.equals("show_only_name")) {
  	      contentTitle = contactName;
  	      contentText = getString(R.string.you_have_new_messages);	            	 
  	    } else {
  	      contentTitle = getString(R.string.new_messages,1);
  	      contentText = getString(R.string.you_have_new_messages);
  	    }

  	    n.flags = Notification.FLAG_AUTO_CANCEL;
        long threadID = SMSUtils.getThreadIDFromAddress(context, sender);
  	    notificationIntent = SMSUtils.getSMSToIntent(threadID);
  	    Log.i(TAG,"linked to sender: "+contactName+", threadID: "+threadID);
  	  } else {
  	    contentTitle = getString(R.string.new_messages,unreadCount);
  	    contentText = getString(R.string.you_have_new_messages);
  	    notificationIntent = SMSUtils.getSMSInboxIntent();  
  	    Log.i(TAG,"linked to sms inbox");
  	  }

  	  contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);            
  	  n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);   	  
  	    	  
  	  if(pref_notification_led && !isQuietHours) {  	  
  	    // Blinking uses the pattern value for both the on and off time, so the default 1100
  	    // flashes 1100 ms on and 1100 ms off. Steady light uses on=1, off=0.
  	    if(pref_led_blinking) {  
          n.ledOnMS = pref_led_pattern;
          n.ledOffMS = pref_led_pattern;
  	    } else {
          n.ledOnMS = 1;
          n.ledOffMS = 0;  	    	
  	    }
        
        n.ledARGB = SMSUtils.getLEDColor(pref_led_color);
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
      
  	  } else {
  	    n.ledOnMS =0; //Off
  	    n.ledOffMS =0; //Off
  	    n.ledARGB =0; //Off
  	  }  
  	  
  	  Log.i(TAG,"LED parameters: ON="+n.ledOnMS+" / OFF="+n.ledOffMS+" / color="+n.ledARGB);
  	  
  	  n.vibrate = new long[] {-1,-1};
  	  
      // The sound plays only outside quiet hours and when SMSUtils.isPhoneIdle reports idle;
      // otherwise an empty Uri is set in place of the chosen sound.
      if(pref_sounds && !isQuietHours && SMSUtils.isPhoneIdle(context)) {	    
        Log.i(TAG, "playing notification sound: "+pref_notification_sound.toString());
   	 	n.sound = pref_notification_sound;
      } else {
   	 	n.sound = Uri.parse("");
      }
      
      // The count badge is set only for more than one unread message, matching the single-message
      // wording above.
      if(unreadCount > 1) {
         n.number = unreadCount;
      }
  	 	      
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(NOTIFICATION_ID);
  	  nm.notify(NOTIFICATION_ID, n);		  
  	  
  	  // Vibration is driven through Vibrator, not the notification. It runs only in normal or
  	  // vibrate ringer mode. With vibration_only_mode on, it runs in vibrate mode only, so normal
  	  // mode stays silent of vibration.
  	  if(pref_vibration && !isQuietHours && SMSUtils.isPhoneIdle(context)) {
  	    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
  	    int amMode = audio.getRingerMode();
  	    if (amMode == AudioManager.RINGER_MODE_NORMAL || amMode == AudioManager.RINGER_MODE_VIBRATE) {
  	      if (!pref_vibration_only_mode || pref_vibration_only_mode && amMode == AudioManager.RINGER_MODE_VIBRATE) {
  	    	long[] vibrate = SMSUtils.getVibrationPattern(pref_vibration_pattern);
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); 		  
            vibrator.vibrate(vibrate,-1);
            Log.i(TAG,"vibration pattern: ");
            for(int i=0;i<vibrate.length;i++) {
            	Log.i(TAG,Long.toString(vibrate[i]));
            }
  	      }
  	    }
  	  }
  	  // Each new message resets the reminder count and reschedules the reminder. If the unread
  	  // count already dropped to 0 during the pause, the notification and the reminder are both
  	  // removed again.
  	  SMSUtils.REMINDER_COUNT=0;
  	  SMSRemindReceiver.scheduleMSGReminder(context);
  	  if(unreadCount==0) {
  	  	nm.cancel(NOTIFICATION_ID);
  	  	SMSRemindReceiver.cancelMSGReminder(context); 
  	  }
    }
    
    /**
     * Built without a looper, so it binds to the looper of the thread that instantiates the
     * service, which is the main thread; toasts are therefore shown there. Each message carries an
     * Object[] of {sender address, SpannableString}.
     */
    private Handler mToastHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg != null)  {
          Object[] params = (Object[]) msg.obj;
          String senderAddress = (String)params[0];
          SpannableString toastText = (SpannableString)params[1];
          Log.i(TAG,"senderAddress="+senderAddress+" toastText="+toastText);
        	showPreview(context,toastText,pref_notification_toast_font,senderAddress);
        }
      }      
    };
    
    /**
     * Builds a custom toast from the preview layout, taking background color, text color, photo
     * and position from the default preferences, and shows it at once. The toast is returned so
     * callers can keep or cancel it.
     */
    public static Toast showPreview(Context context, SpannableString msg_text, String font_size_str, String senderAddress) {
  	  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
      View layout = inflater.inflate(R.layout.preview, null, true);
		  
      // toast appearance comes from the preferences
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	  // Long.decode is used because an ARGB string with a high alpha byte exceeds
	  // Integer.MAX_VALUE. intValue then keeps the low 32 bits, which are the ARGB color. A string
	  // that is not a number makes decode throw.
	  Long backgroundColor = Long.decode(prefs.getString("notification_toast_background", "0xDD444444"));	    

	  GradientDrawable gd = (GradientDrawable) layout.getBackground();	
	  gd.setColor(backgroundColor.intValue());
	    
	  // Sizes are in dip: "small" gives 12, "large" gives 20, and "medium" or any other value
	  // gives 16.
	  float font_size = 16;
	  if(font_size_str.equals(SMALL)) font_size = 12;
	  else if(font_size_str.equals(MEDIUM)) font_size = 16;
	  else if(font_size_str.equals(LARGE)) font_size = 20;
	    
	  ImageView image = (ImageView) layout.findViewById(R.id.image);	
	  image.setAdjustViewBounds(true);
	  image.setMaxHeight(MAX_HEIGHT);
	  image.setMaxWidth(MAX_WIDTH);
	  boolean pref_show_photo = prefs.getBoolean("notification_toast_photo", true);
  	  Log.i(TAG,"notification_toast_photo="+pref_show_photo);
	    
	  Bitmap contactPhoto = null;
	  if(pref_show_photo) {
  		contactPhoto = SMSUtils.getContactPhoto(context, senderAddress);
	  }
	    
	  // Falls back to the sms drawable when photos are turned off, when no address was given, or
	  // when no photo was found.
	  if(contactPhoto!=null) {
  		image.setImageBitmap(contactPhoto);
      } else {
  		image.setImageResource(R.drawable.sms);
  	  }

      Long textColor = Long.decode(prefs.getString("notification_toast_text_color", "0xFFFFFFFF"));	    

      TextView text = (TextView) layout.findViewById(R.id.text);	    
      text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,font_size);
      text.setTextColor(textColor.intValue());
      text.setText(msg_text);		    
      Toast toast = new Toast(context);	    
	    
      // A missing or unknown position value falls through to the final else, bottom-right.
      String gravity = prefs.getString("notification_toast_position", "bottom_right");
      if (gravity.equals("center")) {
        toast.setGravity(Gravity.CENTER, 0, 0);
      } else if (gravity.equals("center_left")) {
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);
      } else if (gravity.equals("center_right")) {
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
      } else if (gravity.equals("bottom_center")) {
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
      } else if (gravity.equals("bottom_left")) {
        toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
      } else if (gravity.equals("top_left")) {
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
      } else if (gravity.equals("top_right")) {
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
      } else if (gravity.equals("top_center")) {
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);      
      } else //bottom_right
      toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
	    
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(layout);
      toast.show();
      return toast;
    }
    
    /**
     * One static wake lock covers every start request. It is not reference-counted, so a single
     * release undoes any number of acquires.
     */
    private static PowerManager.WakeLock mStartingService;
    private static final Object mStartingServiceSync = new Object();
    
    /**
     * The lock is acquired before startService so the device cannot sleep between the broadcast
     * and the moment the handler thread takes over. Acquiring again while held only keeps the lock
     * held.
     */
    public static void startingService(Context context, Intent intent) {      
      synchronized (mStartingServiceSync) {
          Log.i(TAG,"startingService()");
        if (mStartingService == null) {
          PowerManager pm =
              (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          mStartingService = pm.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, TAG);
          mStartingService.setReferenceCounted(false);
        }
        mStartingService.acquire();
        context.startService(intent);
      }
    }

    /**
     * The lock is released only when stopSelfResult confirms this start ID is the latest one. If
     * another start is still pending, the lock stays held until that request calls here.
     */
    public static void stoppingService(Service service, int startID) {
        synchronized (mStartingServiceSync) {
            Log.i(TAG,"stoppingService() service ID="+startID);
          if (mStartingService != null) {
            if (service.stopSelfResult(startID)) {
              mStartingService.release();
            }
          }
        }
      }
    
    /**
     * Reads every notification setting from the default shared preferences into the pref_ fields.
     * The LED pattern and screen duration are stored as strings and parsed to int, so a value that
     * is not a number throws NumberFormatException.
     */
    private void getPreferences(Context context) {
      Log.i(TAG,"getPreferences()");

  	  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  	  pref_notifier_enabled = prefs.getBoolean("notifier_enabled", false);
  	  pref_privacy_mode = prefs.getString("privacy_mode", "show_all");
  	  pref_sounds = prefs.getBoolean("sounds", true);
  	  // When no sound was chosen, the system default notification sound URI is used.
  	  pref_notification_sound = Uri.parse(prefs.getString("notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
  	  pref_vibration = prefs.getBoolean("vibration", true);
  	  pref_vibration_pattern = prefs.getString("vibration_pattern", "normal");
  	  pref_vibration_only_mode = prefs.getBoolean("vibration_only_mode", false);
  	  pref_notification_led = prefs.getBoolean("notification_led", false);
  	  pref_led_color = prefs.getString("led_color", "white");
  	  pref_led_blinking = prefs.getBoolean("led_blinking", true);
  	  // The default "1100" becomes 1100, which handleReceivedMSG uses for both the LED on and off
  	  // time.
  	  pref_led_pattern = new Integer(prefs.getString("led_pattern", "1100")).intValue();
  	  pref_notification_toast = prefs.getBoolean("notification_toast", true);
  	  pref_notification_screen = prefs.getBoolean("notification_screen", true);
  	  // The value is in seconds. The default 10 keeps the screen awake for 10,000 ms.
  	  pref_notification_screen_duration = new Integer(prefs.getString("notification_screen_duration", "10")).intValue();
  	  pref_screen_power_save = prefs.getBoolean("screen_power_save", false);
  	  pref_notification_toast_font = prefs.getString("notification_toast_font", "medium");
  	  pref_notification_toast_duration = prefs.getString("notification_toast_duration", "medium");
  	  pref_notification_toast_interactive = prefs.getBoolean("notification_toast_interactive", false);
  	  
  	  Log.i(TAG,"notifier_enabled="+pref_notifier_enabled);
  	  Log.i(TAG,"privacy_mode="+pref_privacy_mode);
  	  Log.i(TAG,"sounds="+pref_sounds);
  	  Log.i(TAG,"notification_sound="+pref_notification_sound.toString());
  	  Log.i(TAG,"vibration="+pref_vibration);
  	  Log.i(TAG,"vibration_pattern="+pref_vibration_pattern);
  	  Log.i(TAG,"vibration_only_mode="+pref_vibration_only_mode);
  	  Log.i(TAG,"notification_led="+pref_notification_led);
  	  Log.i(TAG,"led_color="+pref_led_color);
  	  Log.i(TAG,"led_blinking="+pref_led_blinking);
  	  Log.i(TAG,"led_pattern="+pref_led_pattern);
  	  Log.i(TAG,"notification_toast="+pref_notification_toast);
  	  Log.i(TAG,"notification_screen="+pref_notification_screen);
  	  Log.i(TAG,"notification_screen_duration="+pref_notification_screen_duration);
  	  Log.i(TAG,"screen_power_save="+pref_screen_power_save);
  	  Log.i(TAG,"notification_toast_font="+pref_notification_toast_font);
  	  Log.i(TAG,"notification_toast_duration="+pref_notification_toast_duration);
  	  Log.i(TAG,"notification_toast_interactive"+pref_notification_toast_interactive);
  	}
}
