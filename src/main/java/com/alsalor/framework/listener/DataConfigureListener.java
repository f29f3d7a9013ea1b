/*
 * Callback pair reporting either received data or an error for a data type.
 */
package com.alsalor.framework.listener;

public interface DataConfigureListener {

	void onDataReceived(int dataType, String data, Object dataValue);

	void onDataError(int dataType, String error);
	
}
