/*
 * Sends a text as a multipart SMS and keeps a matching row in the SMS content provider. An
 * SMSSender is built per message: the constructor looks up the thread's service center and fixes
 * the timestamp, and send() records the message in the outbox, splits it, and hands the parts to
 * SmsManager with a sent and a delivery PendingIntent per part. The outbox row's URI rides as the
 * data of those intents; SMSSenderService, on an ACTION_SMS_SENT intent, reads that data URI and
 * calls moveMessage to file the row as sent, queued or failed. The static helpers addMsg and
 * moveMessage take any content URI and need no instance.
 */
package com.zentedex.smsnotifier;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMSSender {
	private static final String TAG = "SMSSender";
	
    // Message ACTION
	public static final String MESSAGING_PACKAGE = "com.android.mms";
	public static final String MESSAGING_STATUS_RECEIVER = MESSAGING_PACKAGE + ".transaction.MessageStatusReceiver";
	public static final String MESSAGING_RECEIVER_CLASS_NAME = MESSAGING_PACKAGE + ".transaction.SmsReceiver";
	
    /**
     * Action of the delivery-report broadcast, which send() addresses to MESSAGING_STATUS_RECEIVER
     * in MESSAGING_PACKAGE.
     */
    public static final String MESSAGE_STATUS_RECEIVED_ACTION = MESSAGING_PACKAGE + ".transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";
    
 	// Message TYPE
	public static final int MSG_TYPE_ALL 		= 0;
	/**
	 * moveMessage writes these values to the provider's "type" column; MSG_TYPE_ALL is not
	 * accepted there and makes it return false.
	 */
	public static final int MSG_TYPE_INBOX 		= 1;
	public static final int MSG_TYPE_SENT 		= 2;
	public static final int MSG_TYPE_DRAFT 		= 3;
	public static final int MSG_TYPE_OUTBOX 	= 4;
	public static final int MSG_TYPE_FAILED 	= 5;
	public static final int MSG_TYPE_QUEUED 	= 6;

	// Columns from service center
	private static final int COLUMN_REPLY_PATH_PRESENT = 0;
	private static final int COLUMN_SERVICE_CENTER = 1;
	
	private Context mContext;
	private String 	mDestination;
	private String 	mMessageText;
	private long 	mThreadID;
	private long 	mTimestamp;
	private String 	mServiceCenter;
	
	public SMSSender(Context context, String destination, String messageText, long threadID)
	{
		mContext = context;
		mDestination = destination;
		mMessageText = messageText;
		mThreadID = threadID;
		
		// get message service center
		mServiceCenter = getSCAddress(mThreadID);
		
		mTimestamp = System.currentTimeMillis();
		
		Log.i(TAG, "SMSSender() " + 
				"destination=" + mDestination + " " +
				"messageText=" + mMessageText + " " + 
				"threadID=" + mThreadID + " " +
				"serviceCenter=" + mServiceCenter);
	}

	public boolean send() {

		Log.i(TAG, "send()");

		// A null text sends nothing and reports false.
		if(mMessageText != null)
		{
			final SmsManager sm = SmsManager.getDefault();
			
			// divide message into parts that fit into a single SMS
			ArrayList<String> messages = sm.divideMessage(mMessageText);
	        
			int messagesCount = messages.size();
	        
	        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messagesCount); 
	        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messagesCount);
        
	        // Always true here, so the outbox row is always written with the status value that
	        // addMsg sets for delivery reports.
	        boolean deliveryReport = true;	        

		    Uri uri = null;
		    try
		    {
		    	// A failed insert leaves uri null; sending still goes ahead, and the sent and
		    	// delivery intents then carry no data URI for moveMessage to update.
		    	uri = SMSSender.addMsgToOubox(mContext.getContentResolver(), mDestination, mMessageText, null, mTimestamp, deliveryReport, mThreadID);
		    }
		    catch(SQLiteException ex)
		    {
		    	Log.i(TAG, ex.toString());
		    }
		    
	        // One sent and one delivery intent is added for each part, so both lists line up with
	        // messages index by index when passed to sendMultipartTextMessage.
	        for(int j=0; j < messagesCount; j++)
	        {
	        	deliveryIntents.add(
	        			PendingIntent.getBroadcast(
	        					mContext, 
	        					0,
	        					new Intent(MESSAGE_STATUS_RECEIVED_ACTION, uri).setClassName(MESSAGING_PACKAGE, MESSAGING_STATUS_RECEIVER), 
	        					0)
	        			);
			
	        	sentIntents.add(
	        			PendingIntent.getBroadcast(
	        					mContext, 
	        					0,
	        					new Intent(SMSSenderService.ACTION_SMS_SENT, uri).setClass(mContext, SMSReceiver.class),
	        					0)
	        			);
	        }
	        
	        // send message
	        Log.i(TAG, "sending message... uri=" + uri + " number of parts=" + messagesCount);
	        sm.sendMultipartTextMessage(mDestination, mServiceCenter, messages, sentIntents, deliveryIntents);
	        
	        // True means the parts were handed to SmsManager, not that they were sent; the outcome
	        // arrives later through the sent intents.
	        return true;
		}

		return false;
	}	
	
	/**
	 * Takes the newest message in the thread (date DESC) and returns its service center only when
	 * its reply_path_present column is 1; no row, a null cursor or any other flag value gives
	 * null. The finally block closes the cursor on the early return as well.
	 */
	private String getSCAddress(long threadID) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					SMSUtils.SMS_CONTENT_URI, 
					new String[] { "reply_path_present", "service_center" },
					"thread_id = " + threadID, 
					null, 
					"date DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					boolean replyPath = (1 == cursor.getInt(COLUMN_REPLY_PATH_PRESENT));
					return replyPath ? cursor.getString(COLUMN_SERVICE_CENTER) : null;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	public static Uri addMsgToOubox(ContentResolver cr, String address, String body, String subject, Long date, boolean deliveryReport, long threadId) {
		
		// Outbox rows are stored as read, since addMsg is passed true for read.
		Uri CONTENT_OUTBOX_URI = Uri.parse("content://sms/outbox");
		return addMsg(cr, CONTENT_OUTBOX_URI, address, body, subject, date, true, deliveryReport, threadId);
	}	

	public static Uri addMsg(ContentResolver cr, Uri uri,
            String address, String body, String subject, Long date,
            boolean read, boolean deliveryReport, long threadId) {
        ContentValues values = new ContentValues(7);

        // assemble message
        values.put("address", address);        
        // A null date leaves the column out of the insert.
        if (date != null) {
            values.put("date", date);
        }
        values.put("read", read ? Integer.valueOf(1) : Integer.valueOf(0));
        values.put("subject", subject);
        values.put("body", body);
        if (deliveryReport) {
            // status pending
            values.put("status", Integer.valueOf(64));
        }
        // -1 stands for no thread, and the thread_id column is then left out of the insert.
        if (threadId != -1L) {
            values.put("thread_id", Long.valueOf(threadId));
        }
        return cr.insert(uri, values);
	}
	
    public static boolean moveMessage(Context context, Uri uri, int newMsgBox) {
        boolean recorded = false;
        if (uri != null) {
        	switch (newMsgBox)
        	{
        		// Any box other than the six listed, such as MSG_TYPE_ALL, returns false without
        		// touching the row.
        		default:
        			return false;
        	
	        	case MSG_TYPE_INBOX:
	        	case MSG_TYPE_DRAFT:
	                // simply move the message to appropriate message box
	        		break;

	            case MSG_TYPE_SENT:
	            case MSG_TYPE_OUTBOX:
		            // mark message as sent (READ)

		            break;
	            case MSG_TYPE_FAILED:
	            case MSG_TYPE_QUEUED:
		            // mark message as not sent (UNREAD)
	            	break;
        	}
        	
            int count = 0;        	
            final ContentValues values = new ContentValues(2);

            // set message type
            values.put("type", newMsgBox);

            // Sent and outbox rows become read, failed and queued rows unread; inbox and draft
            // rows keep their current read flag.
            switch(newMsgBox)
            {
	            case MSG_TYPE_SENT:
	            case MSG_TYPE_OUTBOX:
                    // mark message as READ
		            values.put("read", Integer.valueOf(1));
		            break;
	            case MSG_TYPE_FAILED:
	            case MSG_TYPE_QUEUED:
	            	// mark message as UNREAD
	                values.put("read", Integer.valueOf(0));
            }
		            
            // Any exception from the update is logged and leaves count at 0, so the move reports
            // false.
            try {
                count = context.getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
            	Log.i(TAG, e.toString());
            }
            
            // True only when exactly one row changed; a URI matching zero or several rows counts
            // as failure.
            recorded = count == 1;	            
        }
        
        return recorded;
    }	
	
}
