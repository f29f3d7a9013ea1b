/*
 * Hosts the SDK's account screens in one activity: a left column of four tabs and a stack of
 * content panels, of which showViewByIndex shows one and hides the rest. Each panel is driven by
 * its own view object built over its layout, and those objects call back through CYLoginListener
 * to close the activity or switch panels. Resetting the password goes through a Handler so the
 * panel swap runs on the main thread, and finishing notifies the platform's background listener.
 */
package com.alsalor.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.framework.listener.PlatformBackgroundListener;

import java.util.ArrayList;

public class CYLoginActivity extends Activity implements View.OnClickListener,
		CYLoginListener {
	ImageView back;
	MyHandler handler;
	RelativeLayout left_layout, login_layout, regiest_layout, psw_layout,
			bind_layout,reset_psw_layout,bind_already,show_bind;
	ImageView login, regiest, psw, bind;
	TextView login_tv, regiest_tv, psw_tv, bind_tv;
	ArrayList<ImageView> left_btn_bg = new ArrayList<ImageView>();
	ArrayList<TextView> left_btn_tv = new ArrayList<TextView>();
	/**
	 * Filled in setUpView so that index 0 is login, 1 register, 2 forgot password, 3 bind, 4 reset
	 * password, 5 bind prompt and 6 already bound; the SHOW_ constants and the literal 5 in
	 * goToSHowBindView rely on this order.
	 */
	ArrayList<RelativeLayout> contentLayouts = new ArrayList<RelativeLayout>();
	ArrayList<Object> view = new ArrayList<Object>();
	CYLoginView loginView;
	CYRegiestView regiestView;
	CYPSWView pswView;
	CYBindView bindView;
	CYResetPSWView resetPswView;
	CYAlreadyBindPhoneView yesBindView;

	/**
	 * Values 0 to 6 double as positions in contentLayouts; SHOW_RESET_PSW is only a message code
	 * and never an index.
	 */
	private static final int SHOW_LOGIN_VIEW = 0;
	private static final int SHOW_REGIEST_VIEW = 1;
	private static final int SHOW_FORGET_PSW_VIEW = 2;
	private static final int SHOW_BIND_PHONE_VIEW = 3;
	private static final int SHOW_YES_BIND_VIEW=6;
	private static final int SHOW_RESET_PSW=9521;

	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_RESET_PSW:
				// Swaps panels directly rather than through showViewByIndex, so only the
				// forgot-password panel is hidden and the rest keep their visibility.
				psw_layout.setVisibility(View.INVISIBLE);
				reset_psw_layout.setVisibility(View.VISIBLE);
				SparseArray<String> param=(SparseArray<String>) msg.obj;
				resetPswView.showView(param.get(0), param.get(1));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cy_bg_layout);
		handler = new MyHandler();
		// Order matters: setUpView finds the layouts, initLeftLayout needs left_layout from it,
		// and initView needs the content layouts; a tab is selected only after the tab lists are
		// filled.
		setUpView();
		initLeftLayout();
		initView();
		setLeftLayoutChose(0);
		showViewByIndex(SHOW_LOGIN_VIEW);
	}

	private void initView() {
		loginView = new CYLoginView(login_layout, this);
		regiestView = new CYRegiestView(regiest_layout, this);
		pswView = new CYPSWView(psw_layout, this);
		bindView=new CYBindView(bind_layout,this);
		resetPswView=new CYResetPSWView(reset_psw_layout, this);
		yesBindView=new CYAlreadyBindPhoneView(bind_already);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each view object built with this activity as listener detaches here; the already-bound
		// view was built without one.
		loginView.removeListener();
		regiestView.removeListener();
		pswView.removeListener();
		bindView.removeListener();
		resetPswView.removeListener();
	}

	//finish an Activity
	@Override
	public void finish(){
		// Back, the bind-later button and closeActivity all end here, so the platform's background
		// listener fires on each close, after the activity is told to finish.
		super.finish();
		PlatformBackgroundListener  platformBackgroundListener=CYPlatform.getInstance().platformBackgroundListener;
		if(platformBackgroundListener!=null){
			platformBackgroundListener.onPlatformBackground();
		}
	}
	private void setLeftLayoutChose(int index) {
		// Fixed at four tabs, so the tab lists must hold four entries, which initLeftLayout
		// provides; tab 3 is shared by both bind panels and the bind prompt.
		for (int i = 0; i < 4; i++) {
			if (index == i) {
				left_btn_bg.get(i).setVisibility(View.VISIBLE);
				left_btn_tv.get(i).setTextColor(Color.WHITE);
			} else {
				left_btn_bg.get(i).setVisibility(View.INVISIBLE);
				left_btn_tv.get(i).setTextColor(Color.BLACK);
			}
		}
	}

	private void showViewByIndex(int index) {
		// An index with no layout, such as 9521, hides every panel.
		for (int i = 0; i < contentLayouts.size(); i++) {
			if (index == i) {
				contentLayouts.get(i).setVisibility(View.VISIBLE);
			} else {
				contentLayouts.get(i).setVisibility(View.INVISIBLE);
			}
		}
		// Indexes 4 and 5 only change visibility here; the reset panel is filled through the
		// handler instead.
		switch (index) {
		case SHOW_LOGIN_VIEW:
			loginView.showView();
			break;
		case SHOW_REGIEST_VIEW:
			regiestView.showView();
			break;
		case SHOW_FORGET_PSW_VIEW:
			pswView.showView();
			break;
		case SHOW_BIND_PHONE_VIEW:
			bindView.showView();
			break;
		case SHOW_YES_BIND_VIEW:
			yesBindView.showView();
			break;
		default:
			break;
		}
	}

	private void initLeftLayout() {
		login = (ImageView) left_layout.findViewById(R.id.cy_left_login_bg);
		regiest = (ImageView) left_layout
				.findViewById(R.id.cy_left_regiest_bg);
		psw = (ImageView) left_layout.findViewById(R.id.cy_left_psw_bg);
		bind = (ImageView) left_layout.findViewById(R.id.cy_left_bind_bg);
		login_tv = (TextView) left_layout.findViewById(R.id.cy_left_login_text);
		login_tv.setOnClickListener(this);
		regiest_tv = (TextView) left_layout
				.findViewById(R.id.cy_left_regiest_text);
		regiest_tv.setOnClickListener(this);
		psw_tv = (TextView) left_layout.findViewById(R.id.cy_left_psw_text);
		psw_tv.setOnClickListener(this);
		bind_tv = (TextView) left_layout.findViewById(R.id.cy_left_bind_text);
		bind_tv.setOnClickListener(this);
		left_btn_bg.add(login);
		left_btn_bg.add(regiest);
		left_btn_bg.add(psw);
		left_btn_bg.add(bind);
		left_btn_tv.add(login_tv);
		left_btn_tv.add(regiest_tv);
		left_btn_tv.add(psw_tv);
		left_btn_tv.add(bind_tv);
	}

	private void setUpView() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		left_layout = (RelativeLayout) findViewById(R.id.cy_bg_left);
		
		login_layout = (RelativeLayout) findViewById(R.id.cy_bg_login);
		regiest_layout = (RelativeLayout) findViewById(R.id.cy_bg_regiest);
		psw_layout = (RelativeLayout) findViewById(R.id.cy_bg_psw);
		bind_layout = (RelativeLayout) findViewById(R.id.cy_bg_bind);
		reset_psw_layout=(RelativeLayout) findViewById(R.id.cy_reset_psw_layout);
		show_bind=(RelativeLayout) findViewById(R.id.cy_bind_show_layout);
		show_bind.findViewById(R.id.cy_show_bind_now).setOnClickListener(this);
		show_bind.findViewById(R.id.cy_show_bind_later).setOnClickListener(this);
		bind_already=(RelativeLayout) findViewById(R.id.cy_bind_already_layout);
		contentLayouts.add(login_layout);
		contentLayouts.add(regiest_layout);
		contentLayouts.add(psw_layout);
		contentLayouts.add(bind_layout);
		contentLayouts.add(reset_psw_layout);
		contentLayouts.add(show_bind);
		contentLayouts.add(bind_already);
	}

	@Override
	public void onClick(View v) {
		// Tabs are matched by comparing the view objects themselves, while the prompt buttons
		// inside show_bind are matched by id.
		if (v == back || v.getId() == R.id.cy_show_bind_later) {
			this.finish();
		}else if(v.getId() == R.id.cy_show_bind_now){
			goToBindView();
		}else if(v==login_tv){
			setLeftLayoutChose(0);
			showViewByIndex(SHOW_LOGIN_VIEW);
		}else if(v==regiest_tv){
			setLeftLayoutChose(1);
			showViewByIndex(SHOW_REGIEST_VIEW);
		}else if(v==psw_tv){
			setLeftLayoutChose(2);
			showViewByIndex(SHOW_FORGET_PSW_VIEW);
		}else if(v==bind_tv){
			// Binding needs a logged-in user: one with a bound mobile sees the already-bound
			// panel, others the bind form, and without login the user goes back to the login tab
			// with a toast asking to log in first.
			if(CYPlatform.getInstance().logined){
				if(CYPlatform.getInstance().loginUserInfo.isBindMobile()){
					setLeftLayoutChose(3);
					showViewByIndex(SHOW_YES_BIND_VIEW);
				}else{
					setLeftLayoutChose(3);
					showViewByIndex(SHOW_BIND_PHONE_VIEW);
				}
			}else{
				Toast.makeText(getApplicationContext(), "请先登录，再继续绑定手机号", Toast.LENGTH_SHORT).show();
				setLeftLayoutChose(0);
				showViewByIndex(SHOW_LOGIN_VIEW);
			}
		}
	}

	@Override
	public void closeActivity() {
		this.finish();
	}

	@Override
	public void goToBindView() {
		setLeftLayoutChose(3);
		showViewByIndex(SHOW_BIND_PHONE_VIEW);
	}

	@Override
	public void goToResetPSWView(String account,String code) {
		// Each append uses the current size as key, so account lands at 0 and code at 1, which is
		// what handleMessage reads.
		SparseArray<String> param=new SparseArray<String>();
		Message msg=handler.obtainMessage(SHOW_RESET_PSW);
		param.append(param.size(), account);
		param.append(param.size(), code);
		msg.obj=param;
		// Sent rather than applied directly so the panel swap runs on the main thread, even when
		// this is called off it.
		handler.sendMessage(msg);
	}

	@Override
	public void goToSHowBindView() {
		setLeftLayoutChose(3);
		// Index 5 is show_bind, the bind prompt with its bind-now and later buttons.
		showViewByIndex(5);
	}

}
