/*
 * Runs a phone-binding form inside a given layout: the user asks for an SMS code for a phone
 * number, then submits that code with the session id. Each click checks the input, shows a
 * non-cancelable progress dialog and sends a request with this object as listener. Every response
 * or timeout posts one message to MyHandler, which dismisses the dialog and toasts the result
 * text. A successful bind also asks the login listener to close the activity.
 */
package com.alsalor.framework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.StringUtil;

import org.json.JSONObject;

/**
 * 绑定手机
 */
public class CYBindView implements DataListener, View.OnClickListener
{
	private static final int CONTEXTID_SMS = 1;
	private static final int CONTEXTID_BIND = 2;
	
	/**
	 * One message code for every outcome; obj carries the text to toast.
	 */
	private static final int DISMIS_DIALOG = 0x1994;
	
	private CYLoginListener listener;
	
	private AlertDialog alertDialog;
	/**
	 * Built by the field initializer, so it uses the looper of the thread that constructs this
	 * view, and results are shown there.
	 */
	private MyHandler handler = new MyHandler();
	
	private ViewGroup layout;
	private TextView toptoast;
	private EditText phoneNum,bindCode;
	private ImageView getSMs,bindNow;
	
	CYBindView(ViewGroup layout, CYLoginListener listener){
		this.listener=listener;
		this.layout=layout;
		onFinishInflate();
	}
	
	private Context getContext()
	{
		return layout.getContext();
	}
	
	//初始化页面
	private void onFinishInflate()
	{
		toptoast=(TextView) layout.findViewById(R.id.cy_bind_toast);
		phoneNum=(EditText) layout.findViewById(R.id.cy_bind_phone);
		bindCode=(EditText) layout.findViewById(R.id.cy_bind_sms);
		getSMs=(ImageView) layout.findViewById(R.id.cy_bind_getsms);
		getSMs.setOnClickListener(this);
		bindNow=(ImageView) layout.findViewById(R.id.cy_bind_now);
		bindNow.setOnClickListener(this);
	}
	
	void showView()
	{
		CYUserInfo info = CYPlatform.getInstance().getUserInfo();
		if(info!=null){
			toptoast.setText(getContext().getString(R.string.show_nickname,info.getNickName()));
		}
	}
	
	/**
	 * After this call, a successful bind no longer closes the activity.
	 */
	void removeListener(){
		this.listener = null;
	}
	
	/**
	 * 发送短信
	 */
	void bindPhoneSmsAction(View v){
		String phoneNO = phoneNum.getText().toString();
		phoneNO = phoneNO.trim();
		// An invalid number is rejected locally with a toast, and no dialog or request follows.
		if (!StringUtil.isMobileNO(phoneNO))
		{
			Toast.makeText(getContext(), "请输入正确手机号", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		showLoadingDialog();
		String sessionId = CYPlatform.getInstance().getSessionID();
		HttpRequestAgent.requestBindphoneSms(phoneNO, sessionId, CONTEXTID_SMS, this);	
	}
	
	/**
	 * 绑定手机
	 */
	void bindPhoneAction(View v){
		
		String code=bindCode.getText().toString();
		code=code.trim();
		// Only blank input is rejected; the code goes out with the session id alone.
		if(code.length()==0){
			Toast.makeText(getContext(), "请输入短信验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		showLoadingDialog();
		String sessionId=CYPlatform.getInstance().getSessionID();
		HttpRequestAgent.requestBindPhone(code, sessionId, CONTEXTID_BIND, this);
		
	}
	
	private void showLoadingDialog()
	{
		// The dialog is built once and reused; it cannot be cancelled, so only a result or timeout
		// message dismisses it.
		if (alertDialog == null)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setMessage(R.string.cy_progress_requesting);
			alertDialog = b.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
		}
		// Exceptions from showing or dismissing the dialog are only logged.
		try 
		{
			alertDialog.show();
		}catch(Exception e){
			LogUtil.log(e);
		}
	}
	
	private void dismissLoadingDialog()
	{
		try 
		{
			alertDialog.dismiss();
		}catch(Exception e){
			LogUtil.log(e);
		}
	}
	
	private void onFaliure(String message){
		Message msg = handler.obtainMessage(DISMIS_DIALOG, message);
		handler.sendMessage(msg);
	}
	
	private void onBindPhoneSuccess(){
		Message msg = handler.obtainMessage(DISMIS_DIALOG, "绑定手机号成功");
		handler.sendMessage(msg);
	}
	
	private void onSmsSuccess(){
		Message msg = handler.obtainMessage(DISMIS_DIALOG, "验证码已发送，请注意短信查收，完成手机号绑定");
		handler.sendMessage(msg);
	}
	
	@Override
	public void onClick(View view) {
		
		//获取验证码
		if(view==getSMs){
			bindPhoneSmsAction(view);	
		}
		
		//绑定手机号
		else if(view==bindNow){
			bindPhoneAction(view);
		}
		
	}
	
	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler == null)
		{
			return;
		}
		int contextId = dataHandler.getContextId();
		
		switch(contextId){
			case CONTEXTID_SMS:
				if (dataHandler.isValid()) {
					onSmsSuccess();
					
				} else {
					String errormsg = "获取验证码失败！";
					// The server's error.message replaces the default text when present.
					JSONObject errorjo = dataHandler.getObject("error");
					if (errorjo != null)
					{
						errormsg = errorjo.optString("message", errormsg);
					}
					onFaliure(errormsg);
				}
				break;
			case CONTEXTID_BIND:
				if (dataHandler.isValid()) { 
					// closeActivity runs at once on the callback thread, while the success toast
					// and dialog dismissal wait for the handler.
					onBindPhoneSuccess();
					if(listener!=null){
						listener.closeActivity();
					}					
				} else {
					String errormsg = "绑定手机号失败！";
					JSONObject errorjo = dataHandler.getObject("error");
					if (errorjo != null)
					{
						errormsg = errorjo.optString("message", errormsg);
					}
					onFaliure(errormsg);
				}
				break;
		}
	}
	
	@Override
	public void timeoutNotify(DataHandler dataHandler) {
		// SMS and bind timeouts both get the same text.
		Message msg = handler.obtainMessage(DISMIS_DIALOG, "请求超时，请检查网络！");
		handler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case DISMIS_DIALOG:
				dismissLoadingDialog();
				String message=(String) msg.obj;
				if(!TextUtils.isEmpty(message)){
					Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}	
	}
}
