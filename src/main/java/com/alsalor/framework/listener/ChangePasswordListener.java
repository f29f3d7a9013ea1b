/*
 * Callback receiving the integer result code of a password change.
 */
package com.alsalor.framework.listener;

public interface ChangePasswordListener {
	/**
	 * 修改密码返回值
	 * 
	 * @param code
	 */
	void onChangePasswordResult(int code);
}
