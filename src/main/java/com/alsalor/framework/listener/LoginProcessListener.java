package com.alsalor.framework.listener;

public interface LoginProcessListener {
	/**
	 * 平台登录回调
	 * 
	 * @param loginType
	 * @param result
	 */
	void onPlatformLoginResult(int loginType,boolean result);
}
