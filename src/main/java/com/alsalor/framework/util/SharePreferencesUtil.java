/*
 * Reads and writes single values in one private SharedPreferences file named by PREFERENCE_NAME,
 * using the SP_ fields as keys. Each setter takes a fresh editor from getEditor and commits it,
 * which writes synchronously on the calling thread.
 */
package com.alsalor.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferencesUtil {
	public static final String PREFERENCE_NAME = "preference";
	
	public static String SP_ACCOUNT_HISTORY = "AccountHistory";
	public static String SP_ACCOUNT_LASTACCOUNT = "sp_account_lastaccount";
	public static String SP_ACCOUNT_AUTH = "sp_account_lastauth";
	public static String SP_ACCOUNT_FASTLOGIN = "sp_account_fastlogin";
	
	/**
	 * A missing key reads as false; a stored value of another type makes getBoolean throw
	 * ClassCastException.
	 */
	public static final boolean getBooleanValue(String key,Context context) {
		boolean result=false;
		SharedPreferences prefs =context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    if(prefs!=null){
	    	result = prefs.getBoolean(key, false);
	    }
	    return result;
	}
	
	/**
	 * Returns null when the key was never set.
	 */
	public static final String getStringValue(String key,Context context) {
		String result=null;
		SharedPreferences prefs =context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    if(prefs!=null){
	    	result = prefs.getString(key,null);
	    }
	    return result;
	}
	/**
	 * Returns defValue for an absent key; 0 is returned only if no preferences object was
	 * obtained.
	 */
	public static final int getIntValue(String key,int defValue,Context context) {
		int result=0;
		SharedPreferences prefs =context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    if(prefs!=null){
	    	result = prefs.getInt(key,defValue);
	    }
	    return result;
	}
	
	public static final void setBooleanValue(String key,boolean value,Context context) {
		SharedPreferences.Editor editor =getEditor(context);
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static final void setStringValue(String key,String value,Context context) {
		SharedPreferences.Editor editor =getEditor(context);
		editor.putString(key, value);
		editor.commit();
	}
	public static final void setIntValue(String key,int value,Context context) {
		SharedPreferences.Editor editor =getEditor(context);
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Each call returns a new editor whose changes take effect only after commit or apply.
	 */
	public static SharedPreferences.Editor getEditor(Context context){
		SharedPreferences prefs =context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    return editor;
	}
}
