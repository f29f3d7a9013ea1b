/*
 * Fills an already inflated layout with the current user's nickname and bound phone number. The
 * constructor looks up the two text views, and showView writes the formatted strings, doing
 * nothing when there is no user info.
 */
package com.alsalor.framework;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 已经绑定手机显示页面
 * 
 *
 */
public class CYAlreadyBindPhoneView {
	
	ViewGroup layout;
	TextView name;
	TextView phone;
	
	public CYAlreadyBindPhoneView(ViewGroup layout){
		this.layout = layout;
		onFinishInflate();
	}
	
	private Context getContext()
	{
		return layout.getContext();
	}
	
	private void onFinishInflate()
	{
		name = (TextView) layout.findViewById(R.id.already_name);
		phone = (TextView) layout.findViewById(R.id.already_phone);
	}
	
	void showView(){
		CYUserInfo info = CYPlatform.getInstance().getUserInfo();
		if (info !=null ){		
			name.setText(getContext().getString(R.string.show_nickname,info.getNickName()));		
			phone.setText(getContext().getString(R.string.show_bindphone, info.getBindPhoneNumber()));
		}
	}

}
