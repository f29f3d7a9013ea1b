/*
 * Screen logic for the last step of password recovery. It binds to a layout that is already
 * inflated, takes the account and verification code through showView, checks the two typed
 * passwords and sends them with HttpRequestAgent.requestFindpwd. The server reply arrives through
 * receiveData or timeoutNotify. Both post a DISMIS_DIALOG message to MyHandler, so the loading
 * dialog is closed and the toast shown on the handler's thread. On success the CYLoginListener, if
 * still set, is told to close the activity.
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

public class CYResetPSWView implements DataListener,View.OnClickListener {
	private static final int CONTEXTID_MODIFY_PWD = 1;
	private String account;
	private String code;
	// ui
	private TextView resetToast;
	private EditText resetPsw;
	private EditText resetPswAgain;
	private ImageView resetPswSend;
	private ViewGroup layout;

	private MyHandler handler;
	private AlertDialog alertDialog;
	private TextView resetAccount;

	/**
	 * The handler comes from the no-argument Handler constructor, so it binds to the Looper of the
	 * calling thread; build this object on a thread that has one, normally the UI thread.
	 */
	public CYResetPSWView(ViewGroup layout,CYLoginListener listener) {
		this.layout = layout;
		this.listener = listener;
		handler = new MyHandler();
		onFinishInflate();
	}

	private Context getContext() {
		return layout.getContext();
	}

	private static final int DISMIS_DIALOG = 3381;

	private CYLoginListener listener;

	/**
	 * After this, a successful reset still dismisses the dialog and shows the toast, but it no
	 * longer closes the activity.
	 */
	void removeListener() {
		listener = null;
	}

	private void onFinishInflate() {
		//初始化界面
		resetToast = (TextView) layout.findViewById(R.id.cy_reset_toast);
		resetAccount = (TextView) layout.findViewById(R.id.cy_reset_account);
		resetPsw = (EditText) layout.findViewById(R.id.cy_reset_psw);
		resetPswAgain = (EditText) layout.findViewById(R.id.cy_reset_psw_agaiin);
		resetPswSend = (ImageView) layout.findViewById(R.id.cy_reset_regiest);
		resetPswSend.setOnClickListener(this);
	}

	/**
	 * Call this before the send button is used, because account and code are set only here and are
	 * sent unchanged with the new password. Both password fields are cleared so input from an
	 * earlier showing is not kept.
	 */
	void showView(String account,String code) {
		this.account = account;
		this.code = code;
		resetToast.setText(String.format("您好，%s", account));
		resetAccount.setText(account);
		resetPsw.setText(null);
		resetPswAgain.setText(null);
	}

	
	void doModifyPwdAction(View view) {
		String password = resetPsw.getText().toString();
		String compassword = resetPswAgain.getText().toString();
		// Both values are trimmed before they are checked and sent, so "  abc " and "abc" count as
		// equal and "abc" is what reaches the server.
		password = password.trim();
		compassword=compassword.trim();
		if (password.length() == 0 || compassword.length()== 0) {
			Toast.makeText(getContext(), "请输入密码", Toast.LENGTH_SHORT).show();
		} else if(!password.equals(compassword)){
			Toast.makeText(getContext(), "两次密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			// 密码找回，第三步，重置密码
			showLoadingDialog();
			HttpRequestAgent.requestFindpwd(account, code, password, CONTEXTID_MODIFY_PWD, this);
		}
	}

	private void showLoadingDialog() {
		// The dialog is built once and reused, and it is non-cancelable so the user cannot dismiss
		// it while the request runs.
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.cy_progress_requesting);
			alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
		}
		try {
			alertDialog.show();
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	private void dismissLoadingDialog() {
		try {
			// alertDialog stays null until showLoadingDialog first runs; the NullPointerException
			// that would raise is caught and logged like any other failure.
			alertDialog.dismiss();
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}
	private void onSuccess(){
		Message msg=handler.obtainMessage(DISMIS_DIALOG,"密码重置成功，请牢记密码，重新完成登录");
		handler.sendMessage(msg);
		// closeActivity runs directly on the thread that delivered the response, not through the
		// handler.
		if(listener!=null){
			listener.closeActivity();
		}
	}
	private void onFaliure(String error){
		Message msg=handler.obtainMessage(DISMIS_DIALOG,error);
		handler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMIS_DIALOG:
				dismissLoadingDialog();
				String toast=(String) msg.obj;
				if(!TextUtils.isEmpty(toast)){
					Toast.makeText(CYResetPSWView.this.getContext(), toast, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == resetPswSend) {
			doModifyPwdAction(v);
		}
	}

	@Override
	public void receiveData(DataHandler dh) {
		// A null handler and any other context id are ignored. On failure the server's error text
		// is shown, with the reset-failed text given to getError as its default.
		if (dh != null) {
			switch (dh.getContextId()) {
			case CONTEXTID_MODIFY_PWD:
				if (dh.isValid()) {
					onSuccess();
				}else{
					String msg = dh.getError("密码重置失败");
					onFaliure(msg);
				}
				break;
			}
		}
	}

	@Override
	public void timeoutNotify(DataHandler dh) {
		// The timeout message is posted without checking the context id, since this view issues
		// only the reset request.
		Message msg=handler.obtainMessage(DISMIS_DIALOG,"请求超时，请检查网络！");
		handler.sendMessage(msg);
	}
}
