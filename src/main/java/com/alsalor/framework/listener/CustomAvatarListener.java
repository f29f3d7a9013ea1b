/*
 * Callback receiving the integer result code of a custom avatar upload.
 */
package com.alsalor.framework.listener;

public interface CustomAvatarListener {
	/**
	 * 平台自定义头像上传返回值
	 * 
	 * @param resultCode
	 */
	void onAvatarUploadResult(int resultCode);
}
