package com.alsalor.framework.listener;

public interface DataConfigureListener {

	void onDataReceived(int dataType, String dataKey, Object dataValue);

	void onDataError(int dataType, String dataKey);
	
}
