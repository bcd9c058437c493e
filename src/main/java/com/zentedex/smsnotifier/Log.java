/*
 * Forwards info and error messages to android.util.Log only while the DEBUG flag is true, so with
 * it false every call does nothing.
 */
package com.zentedex.smsnotifier;

public class Log{
	
	private static final Boolean DEBUG = false;
	
	public static void i(String TAG, String text){
		if(DEBUG)
			android.util.Log.i(TAG, text);
	}
	
	public static void e(String TAG, String text){
		if(DEBUG)
			android.util.Log.e(TAG, text);
	}
	
}
