package com.alsalor.framework.listener;

/**
 * Gives the login result and whether it followed a registration.
 */
public interface LoginProcessListener {
	/**
	 * 平台登录回调
	 * 
	 * @param resultCode
	 * @param fromRegister
	 */
	void onPlatformLoginResult(int resultCode,boolean fromRegister);
}
