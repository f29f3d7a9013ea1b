package com.alsalor.framework.http;

/**
 * Both callbacks run on a WebInterface pool thread, not on the caller's thread.
 */
public interface DataListener {

	/**
	 * 接受数据
	 * 
	 * @param dataHandler
	 */
	void receiveData(DataHandler dataHandler);

	/**
	 * 网络请求超时或失败后的通知
	 * 
	 * @param dataHandler
	 */
	void timeoutNotify(DataHandler dataHandler);

}
