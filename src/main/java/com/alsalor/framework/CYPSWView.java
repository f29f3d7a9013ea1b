/*
 * Runs a two-step password recovery. First the user asks for an SMS code for an account and phone
 * number; then the entered code is checked, and on success the account and code go to
 * CYLoginListener.goToResetPSWView. As on the login view, each action syncs server time first when
 * RuntimeData needs it, and the sync reply reads the fields again and sends the real request.
 * Context ids route replies in receiveData. Toasts for SMS sent, errors and timeouts go through
 * MyHandler, while verify success calls the listener directly.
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
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.StringUtil;

public class CYPSWView implements DataListener,View.OnClickListener{

    /**
     * Context ids that receiveData switches on; the two sync ids decide whether the SMS send or
     * the code check follows.
     */
    private static final int CONTEXTID_SYNCTIME_SENDS = 1;
    private static final int CONTEXTID_SYNCTIME_VERIFY = 2;
    private static final int CONTEXTID_SMS_SEND = 3;
    private static final int CONTEXTID_SMS_VERIFY = 4;

    /**
     * Message codes for MyHandler, posted by the reply and timeout callbacks.
     */
    private static final int SEND_SMS_SUCCESS = 8462;
    private static final int ON_ERROR = 8463;
    private static final int TIME_OUT = 8464;

    private ViewGroup layout;
    private EditText pswAccount;
    private EditText pswPhone;
    private EditText pswPhoneSms;
    private ImageView getSMS;
    private ImageView find;
    private AlertDialog alertDialog;
    private MyHandler handler;
    private CYLoginListener listener;

    /**
     * The handler binds to the looper of the thread that builds this view.
     */
    CYPSWView(ViewGroup layout,CYLoginListener listener){
        this.layout = layout;
        this.listener = listener;
        this.handler = new MyHandler();
        onFinishInflate();
    }

    private Context getContext(){
        return layout.getContext();
    }

    private void onFinishInflate(){
        pswAccount = (EditText) layout.findViewById(R.id.cy_psw_account);
        pswPhone = (EditText) layout.findViewById(R.id.cy_psw_phone);
        pswPhoneSms = (EditText) layout.findViewById(R.id.cy_psw_sms);
        getSMS = (ImageView) layout.findViewById(R.id.cy_psw_getsms);
        getSMS.setOnClickListener(this);
        find = (ImageView) layout.findViewById(R.id.cy_psw_find);
        find.setOnClickListener(this);
    }

    void removeListener(){
        this.listener = null;
    }

    /**
     * Clears all three fields each time the view is shown.
     */
    void showView(){
        pswAccount.setText(null);
        pswPhone.setText(null);
        pswPhoneSms.setText(null);
    }

    /**
     * The account must be non-empty after trimming and the phone must pass StringUtil.isMobileNO;
     * otherwise a toast is shown and no request is sent.
     */
    void findpwdSmsAction(View v){
        String account = pswAccount.getText().toString();
        account = account.trim();
        if(account.length() < 1){
            Toast.makeText(getContext(),"请输入帐号",Toast.LENGTH_SHORT).show();
        }else {
            String phoneNO = pswPhone.getText().toString();
            phoneNO = phoneNO.trim();
            if(!StringUtil.isMobileNO(phoneNO)){
                Toast.makeText(getContext(),"请输入正确手机号",Toast.LENGTH_SHORT).show();
            }else{
                showLoadingDialog();
                if(RuntimeData.getInstance().isSynchronizedTime()){
                    HttpRequestAgent.requestFindpwdSms(account, phoneNO,CONTEXTID_SMS_SEND,this);
                }else{
                    // The CONTEXTID_SYNCTIME_SENDS reply reads the account and phone fields again
                    // before sending the SMS request.
                    HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME_SENDS,this);
                }
            }
        }
    }

    /**
     * Only the account and the code are checked here; the phone field is not used for
     * verification.
     */
    void verifySmsAction(View v){
        String account = pswAccount.getText().toString();
        account = account.trim();
        if(account.length() < 1){
            Toast.makeText(getContext(),"请输入帐号",Toast.LENGTH_SHORT).show();
        }else{
            String code = pswPhoneSms.getText().toString();
            code = code.trim();
            if(code.length() == 0){
                Toast.makeText(getContext(),"请输入短信验证码",Toast.LENGTH_LONG).show();
            }else{
                showLoadingDialog();
                if(RuntimeData.getInstance().isSynchronizedTime()){
                    HttpRequestAgent.requestFindpwdVerifySms(account, code,CONTEXTID_SMS_VERIFY,this);
                }else{
                    HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME_VERIFY, this);
                }
            }
        }
    }

    /**
     * Builds one non-cancelable dialog the first time and reuses it; exceptions from show are
     * logged.
     */
    private void showLoadingDialog(){

        if(alertDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.cy_progress_requesting);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        try{
            if(alertDialog != null){
                alertDialog.show();
            }
        }catch(Exception e){
            LogUtil.log(e);
        }
    }

    /**
     * Runs directly inside receiveData rather than through the handler. When removeListener has
     * cleared the listener, both the dismissal and the navigation are skipped.
     */
    private void onVerifySuccess(String account,String code){
        if(listener != null){
            dismissLoadingDialog();
            listener.goToResetPSWView(account, code);
        }
    }

    private void onSendSmsSuccess(){
        Message msg = handler.obtainMessage(SEND_SMS_SUCCESS);
        handler.sendMessage(msg);
    }

    private void onError(String message){
        Message msg = handler.obtainMessage(ON_ERROR,message);
        handler.sendMessage(msg);
    }

    private void dismissLoadingDialog(){
        try{
            alertDialog.dismiss();
        }catch(Exception e){
            LogUtil.log(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The SMS button sends the code; the find button verifies the entered code.
        if(v == getSMS){
            findpwdSmsAction(v);
        }else if(v == find){
            //输入验证码：调用http接口校验验证码，成功后跳转到设置密码页面
            verifySmsAction(v);
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {
        if(dataHandler != null){
            switch (dataHandler.getContextId()){
                case CONTEXTID_SMS_SEND:
                    if(dataHandler.isValid()){
                        onSendSmsSuccess();
                    }else{
                        String message = dataHandler.getError("获取验证码失败");
                        onError(message);
                    }
                    break;
                case CONTEXTID_SMS_VERIFY:
                    if(dataHandler.isValid()){
                        // The account and code handed to the reset view come from dataHandler's
                        // params.
                        String account = dataHandler.getParam("username");
                        String code = dataHandler.getParam("code");
                        onVerifySuccess(account,code);
                    }else{
                        String message = dataHandler.getError("验证码错误");
                        onError(message);
                    }
                    break;
                case CONTEXTID_SYNCTIME_SENDS:
                    if(dataHandler.isValid()){
                        // The fields are read again at reply time, so they reflect any edits made
                        // while the sync was pending.
                        String account = pswAccount.getText().toString();
                        String phoneNO = pswPhone.getText().toString();
                        account = account.trim();
                        phoneNO = phoneNO.trim();
                        HttpRequestAgent.requestFindpwdSms(account, phoneNO,CONTEXTID_SMS_SEND,this);
                    }else{
                        onError("系统异常！");
                    }
                    break;
                case CONTEXTID_SYNCTIME_VERIFY:
                    if(dataHandler.isValid()){
                        String account = pswAccount.getText().toString();
                        String code = pswPhoneSms.getText().toString();
                        account = account.trim();
                        code = code.trim();
                        HttpRequestAgent.requestFindpwdVerifySms(account, code,CONTEXTID_SMS_VERIFY,this);
                    }else{
                        onError("系统异常！");
                    }
                    break;
            }
        }
    }

    @Override
    public void timeoutNotify(DataHandler dataHandler) {
        // A null dataHandler is ignored; otherwise the timeout text travels as msg.obj.
        if(dataHandler != null){
            Message msg = handler.obtainMessage(TIME_OUT,"请求超时，请检查网络！");
            handler.sendMessage(msg);
        }
    }

    /**
     * Every case dismisses the dialog. SEND_SMS_SUCCESS shows a sent notice, ON_ERROR toasts its
     * message whether empty or not, and TIME_OUT toasts only a non-empty text.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SEND_SMS_SUCCESS:
                    dismissLoadingDialog();
                    Toast.makeText(getContext(),"验证码已发送，请注意查收短信",Toast.LENGTH_LONG).show();
                    break;
                case ON_ERROR:
                    dismissLoadingDialog();
                    String message = (String) msg.obj;
                    Toast.makeText(getContext(),message, Toast.LENGTH_LONG).show();
                    break;
                case TIME_OUT:
                    String strMsg = (String) msg.obj;
                    dismissLoadingDialog();
                    if(!TextUtils.isEmpty(strMsg)){
                        Toast.makeText(getContext(),strMsg,Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

}
