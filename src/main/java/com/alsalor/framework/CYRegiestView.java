/*
 * Drives a registration form that is already inflated: it looks up three text fields and a button,
 * checks the input on click, then sends the register request. If server time is not yet synced, it
 * syncs first and sends the request from the sync response. Network callbacks (`receiveData`,
 * `timeoutNotify`) only post messages to `MyHandler`, which hides the loading dialog, shows toasts
 * and notifies both `CYLoginListener` and the platform's `loginProcessListener`. On success the
 * account history, the last user name and the Base64 password are saved to SharedPreferences
 * before the success message is posted.
 */
package com.alsalor.framework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.SharePreferencesUtil;
import com.alsalor.framework.util.StringUtil;

import java.io.UnsupportedEncodingException;

// 注册用户名密码框。
public class CYRegiestView implements DataListener, View.OnClickListener {

	/**
	 * Context ids tag requests so `receiveData` and `timeoutNotify` can tell the time-sync reply
	 * from the register reply.
	 */
	private static final int CONTEXTID_SYNCTIME = 1;
	private static final int CONTEXTID_REGISTER = 2;


	/**
	 * Message codes handled by `MyHandler`.
	 */
	private static final int CANCEL_DIALOG = 9872;
	private static final int TIME_OUT = 9873;
	private static final int SYNC_TIME_ERROR = 9874;
	private static final int REGIEST_FAILURE = 9875;
	private static final int REGIEST_SUCCESS = 9876;


	private  ViewGroup layout;
	
	private EditText regiestAccount;
	private EditText regiestPsw;
	private EditText regiestPswAgain;
	private Button regiestBtn;

	private AlertDialog alertDialog;

	
	private CYLoginListener listener;


	/**
	 * Every toast and dialog uses the layout's context, so the layout must stay attached while
	 * requests are pending.
	 */
	private Context getContext(){
		
		return layout.getContext();
		
	}
	
	@Override
	public void onClick(View v) {

		if (v == regiestBtn) {
			doRegisterAction(v);
		}

	}

	/**
	 * The handler is created here, on the constructing thread, before any request can post to it.
	 * The layout must hold all four view ids, or `onFinishInflate` fails at `setOnClickListener`.
	 */
	CYRegiestView(ViewGroup viewGroup, CYLoginListener listener) {
		
		this.layout = viewGroup;
		this.listener = listener;
		handler = new MyHandler();
		
		
		onFinishInflate();
	}
	
	private void onFinishInflate() {

		regiestAccount = (EditText) layout.findViewById(R.id.cy_regiest_account);
		regiestPsw = (EditText) layout.findViewById(R.id.cy_regiest_psw);
		regiestPswAgain = (EditText) layout.findViewById(R.id.cy_regiest_psw_agaiin);
		regiestBtn = (Button) layout.findViewById(R.id.cy_regiest_regiest);

		regiestBtn.setOnClickListener(this);

	}
	
	void removeListener(){
		
		listener = null;
	}

	/**
	 * Moves network results onto the handler's thread for UI work; every case first dismisses the
	 * loading dialog.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CANCEL_DIALOG:

				dismissLoadingDialog();
				break;

			case TIME_OUT:

				dismissLoadingDialog();

				Toast.makeText(getContext(), "注册超时，请检查网络！", Toast.LENGTH_SHORT).show();

				break;

			case REGIEST_SUCCESS:

				dismissLoadingDialog();
				// The login listener may have been cleared by `removeListener`, so it is checked
				// before use.
				if(listener!=null){
					listener.goToSHowBindView();
					
				}

				if (CYPlatform.getInstance().loginProcessListener != null) {
					CYPlatform.getInstance().loginProcessListener.onPlatformLoginResult(CyResultCode.SUCCESS, true);
				}

				break;

			case REGIEST_FAILURE:

				dismissLoadingDialog();

				// Holds the server's error text, or the register-failure default passed to
				// `getError`.
				String errorMessage = (String) msg.obj;
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
				if (CYPlatform.getInstance().loginProcessListener != null) {
					CYPlatform.getInstance().loginProcessListener.onPlatformLoginResult(CyResultCode.FAILURE, true);
				}

				break;

			case SYNC_TIME_ERROR:

				dismissLoadingDialog();

				Toast.makeText(getContext(), "系统异常！", Toast.LENGTH_SHORT).show();

				break;
			}

		}
	}
	
	private MyHandler handler;
	
	/**
	 * Clears the three input fields; it does not touch the dialog.
	 */
	void showView(){
		
		regiestAccount.setText(null);
		regiestPsw.setText(null);
		regiestPswAgain.setText(null);
		
	}

	private void showLoadingDialog() {

		// The dialog is built once, cannot be cancelled by back or outside touch, and is reused;
		// an exception from `show` is only logged.
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.cy_progress_reging);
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

	public void doRegisterAction(View v) {

		String userName = regiestAccount.getText().toString();
		String psw = regiestPsw.getText().toString();
		String pswAgain = regiestPswAgain.getText().toString();

		userName = userName.trim();
		psw = psw.trim();
		pswAgain = pswAgain.trim();

		// Checks in this order: trimmed user name length 1 to 20 (21 characters is rejected), both
		// passwords non-empty, then both equal. Only then are the dialog and request started.
		if (userName.length() == 0 || userName.length() > 20) {

			Toast.makeText(getContext(), "用户名不合法", Toast.LENGTH_SHORT).show();
		} else if (psw.length() == 0 || pswAgain.length() == 0) {

			Toast.makeText(getContext(), "请输入登陆密码", Toast.LENGTH_SHORT).show();

		} else if (!psw.equals(pswAgain)) {
			Toast.makeText(getContext(), "两次密码不一致", Toast.LENGTH_SHORT).show();

		} else {

			showLoadingDialog();

			if (RuntimeData.getInstance().isSynchronizedTime()) {
				HttpRequestAgent.requestRegister(userName, psw, CONTEXTID_REGISTER, CYRegiestView.this);
			} else {
				// Without synced time the register is not sent here; `receiveData` sends it after
				// the sync reply.
				HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME, this);
			}

		}

	}
	
	private void saveLoginedAccount(String userName, String psw) {

		// 表名不是快速登录
		SharePreferencesUtil.setBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, false, getContext());

		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(psw)) {
			return;
		}

		StringBuilder newAccounts = new StringBuilder();
		// The history puts the new name first, then up to 4 earlier names that differ from it.
		// E.g. history a,b,c,d,e with new name c gives c,a,b,d,e, and new name f gives f,a,b,c,d.
		newAccounts.append(userName).append(StringUtil.SEPARATOR);
		// 保存历史账号
		String oldAccounts = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_HISTORY, getContext());
		if (!TextUtils.isEmpty(oldAccounts)) {

			int count = 0;
			final int maxCount = 4;

			String[] accounts = oldAccounts.split(StringUtil.SEPARATOR);
			for (int i = 0; i < accounts.length && count < maxCount; ++i) {

				if (!userName.equals(accounts[i])) {
					count++;
					newAccounts.append(accounts[i]).append(StringUtil.SEPARATOR);
				}
			}
		}

		SharePreferencesUtil.setStringValue(SharePreferencesUtil.SP_ACCOUNT_HISTORY, newAccounts.toString(),
				getContext());

		// 保存上次登录账号
		byte[] byteText = null;
		try {
			// If UTF-8 encoding throws, `byteText` stays null and neither the last account nor the
			// password is saved.
			byteText = psw.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.log(e);
		}

		if (byteText != null) {

			SharedPreferences.Editor editor = SharePreferencesUtil.getEditor(getContext());

			editor.putString(SharePreferencesUtil.SP_ACCOUNT_LASTACCOUNT, userName);
			// The password is kept as Base64 of its UTF-8 bytes next to the last user name, and
			// `commit` writes both at once.
			editor.putString(SharePreferencesUtil.SP_ACCOUNT_AUTH, Base64.encodeToString(byteText, Base64.DEFAULT));

			editor.commit();
			RuntimeData.getInstance().localPassword = psw;
		}
	}

	private void onRegisterSuccess(String userName, String psw) {

		// 把用户名密码信息保存到SharedPreferences里面。

		saveLoginedAccount(userName, psw);
		// Saving comes before the success message, so the stored account is in place when the
		// listeners run.
		Message message = handler.obtainMessage(REGIEST_SUCCESS);
		handler.sendMessage(message);

	}

	private void onRegisterFaliure(String error) {

		Message message = handler.obtainMessage(REGIEST_FAILURE, error);
		handler.sendMessage(message);
	}

	private void onSyncTimeError() {

		Message message = handler.obtainMessage(SYNC_TIME_ERROR);
		handler.sendMessage(message);
	}

	private void dismissLoadingDialog() {

		// `alertDialog` is set by `showLoadingDialog`, which runs before every request; an
		// exception from `dismiss` is only logged.
		try {
			alertDialog.dismiss();
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	@Override
	public void receiveData(DataHandler contextData) {
	
		if (contextData == null) {
			return;
		}
		
		int contextId = contextData.getContextId();
		switch (contextId) {
		case CONTEXTID_SYNCTIME:

			if (contextData.isValid()) {
				RuntimeData.getInstance().receiveServerTime(contextData);

				// The fields are read again here, so edits made during the sync go into the
				// request, trimmed but not re-checked.
				String userName = regiestAccount.getText().toString();
				String psw = regiestPsw.getText().toString();

				userName = userName.trim();
				psw = psw.trim();

				HttpRequestAgent.requestRegister(userName, psw, CONTEXTID_REGISTER, this);
			} else {

				onSyncTimeError();
			}
			break;

		case CONTEXTID_REGISTER:

			if (contextData.isValid()) {
				CYPlatform.getInstance().setLoginUserInfoData(contextData);

				// User name and password come from the response's request parameters, not from the
				// fields.
				String userName = contextData.getParam("username");
				String psw = contextData.getParam("password");

				onRegisterSuccess(userName, psw);
			} else {
				String errorMessage = contextData.getError("注册失败");

				onRegisterFaliure(errorMessage);
			}

			break;

		}
	
	}

	@Override
	public void timeoutNotify(DataHandler contextData) {
		
		if (contextData == null) {
			return;
		}
		
		int contextId = contextData.getContextId();
		switch (contextId) {

		// Only a register timeout shows a toast; a time-sync timeout just closes the dialog.
		case CONTEXTID_REGISTER: // 注册超时。

			Message messageRegister = handler.obtainMessage(TIME_OUT);
			handler.sendMessage(messageRegister);
			break;

		default:

			Message message = handler.obtainMessage(CANCEL_DIALOG);
			handler.sendMessage(message);
			break;

		}
		
	}

}
