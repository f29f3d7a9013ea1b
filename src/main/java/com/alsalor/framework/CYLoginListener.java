/*
 * Callbacks that let the login panels close the hosting activity or switch panels.
 */
package com.alsalor.framework;

public interface CYLoginListener {
	public void closeActivity();
	public void goToBindView();
	public void goToResetPSWView(String account,String code);
	//登陆用户已经绑定了手机号
	public void goToSHowBindView();
}
