/*
 * Runs an account-and-password login and a guest ("fast") login inside a layout supplied by the
 * caller. It reports the result to the platform's loginProcessListener and to a CYLoginListener. A
 * click sends a request through HttpRequestAgent. When RuntimeData says server time is not yet
 * synchronized, a time-sync request goes first, and its reply in receiveData sends the real login.
 * Each request carries a context id so receiveData can tell the replies apart. Replies are turned
 * into MyHandler messages, so dialog and toast work runs in handleMessage. showView loads the
 * account history from shared preferences into a dropdown, and saveLoginedAccount rewrites that
 * history after a successful account login.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.SharePreferencesUtil;
import com.alsalor.framework.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CYLoginView implements View.OnClickListener,AdapterView.OnItemClickListener,DataListener{

    /**
     * Context ids tag each outgoing request and receiveData switches on them; the two sync ids
     * decide which login is sent once the server time arrives.
     */
    private static final int CONTEXTID_SYNCTIME_LOGIN = 1;
    private static final int CONTEXTID_SYNCTIME_FASTLOGIN = 2;
    private static final int CONTEXTID_LOGIN = 3;
    private static final int CONTEXTID_FASTLOGIN = 4;

    /**
     * Message codes for MyHandler; receiveData and timeoutNotify post these instead of touching
     * views themselves.
     */
    private static final int SHOW_TOAST = 9521;
    private static final int LOGIN_SUCCESS = 9522;
    private static final int LOGIN_FAILURE = 9523;
    private static final int TIME_OUT = 9524;

    private ViewGroup layout;
    private EditText account_tv;
    private EditText psw_tv;
    private ImageView login;
    private ImageView loginFast;
    private ImageView down;
    private RelativeLayout accountView;
    /**
     * Tracks whether accountView, the history dropdown, is showing; onClick, onItemClick and
     * showView keep it matched to accountView's visibility.
     */
    private boolean showDown;
    /**
     * History entries in stored order, newest first; saveLoginedAccount builds the new history
     * from this list, so showView must have filled it before an account login succeeds.
     */
    private ArrayList<String> accountsList;
    private AccountListAdapter adapter;
    private AlertDialog alertDialog;
    private MyHandler handler;
    private CYLoginListener listener;

    /**
     * The handler is created here, so its messages are handled on the looper of the thread that
     * builds this view.
     */
    CYLoginView(ViewGroup layout,CYLoginListener listener){
        this.layout = layout;
        this.listener = listener;
        this.handler = new MyHandler();
        onFinishInflate();
    }

    private Context getContext(){
        return layout.getContext();
    }

    private void onFinishInflate(){
        account_tv = (EditText) layout.findViewById(R.id.cy_login_account);
        psw_tv = (EditText) layout.findViewById(R.id.cy_login_psw);
        login = (ImageView) layout.findViewById(R.id.cy_login_login);
        login.setOnClickListener(this);
        loginFast = (ImageView) layout.findViewById(R.id.cy_login_fastlogin);
        loginFast.setOnClickListener(this);
        // The guest button appears only when the platform's guestLogin flag is set; INVISIBLE
        // keeps its space in the layout.
        boolean isGuestLogin = CYPlatform.getInstance().guestLogin;
        loginFast.setVisibility(isGuestLogin ? View.VISIBLE : View.INVISIBLE);
        down = (ImageView) layout.findViewById(R.id.cy_login_down);
        down.setOnClickListener(this);
        accountView = (RelativeLayout) layout.findViewById(R.id.account_view);
        adapter = new AccountListAdapter(layout.getContext());
        ListView listView = (ListView) layout.findViewById(R.id.account_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Splits the stored history on StringUtil.SEPARATOR. String.split takes it as a regex and
     * drops trailing empty pieces, so the trailing separator that saveLoginedAccount writes adds
     * no empty entry. With no entries the dropdown arrow is hidden.
     */
    private void analysesAccountHistory() {
        String accounts = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_HISTORY,getContext());
        accountsList = new ArrayList<String>();
        if(!TextUtils.isEmpty(accounts)){
            String[] temps = accounts.split(StringUtil.SEPARATOR);
            if(temps.length > 0){
                for (String string : temps) {
                    accountsList.add(string);
                }
            }
        }
        if(accountsList.size() > 0){
            adapter.setAccuntListData(accountsList);
        }else{
            down.setVisibility(View.INVISIBLE);
        }
    }

    void removeListener(){
        this.listener = null;
    }

    /**
     * Called each time the view is shown: reloads the history, closes the dropdown and clears both
     * fields.
     */
    void showView(){
        analysesAccountHistory();
        accountView.setVisibility(View.INVISIBLE);
        showDown = false;
        account_tv.setText(null);
        psw_tv.setText(null);
    }

    /**
     * Any click other than the arrow first closes an open dropdown. The arrow then toggles it, the
     * guest button starts a fast login and the login button starts an account login.
     */
    @Override
    public void onClick(View v) {
        //避免下拉框没有隐藏
        if(showDown && v != down){
            accountView.setVisibility(View.INVISIBLE);
            showDown = false;
        }
        if(v == down){
             if(showDown){
                 accountView.setVisibility(View.INVISIBLE);
                 showDown = false;
             }else {
                 accountView.setVisibility(View.VISIBLE);
                 showDown = true;
             }
        }else if(v == loginFast){
             doFastLoginAction();
        }else if(v == login){
             doLoginAction();
        }
    }

    /**
     * 不保存，游客登录
     */
    void doFastLoginAction(){
        // The dialog is shown before either request; every MyHandler message dismisses it.
        showLoadingDialog();
        // Without synced time, the CONTEXTID_SYNCTIME_FASTLOGIN reply in receiveData stores the
        // server time and then sends the guest login.
        if(RuntimeData.getInstance().isSynchronizedTime()){
            HttpRequestAgent.requestFastLogin(CONTEXTID_FASTLOGIN,this);
        }else{
            HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME_FASTLOGIN,this);
        }
    }

    /**
     * Both values are trimmed, so whitespace-only input counts as empty. In that case a toast asks
     * for the account first, then the password, and no dialog or request follows.
     */
    void doLoginAction(){
        String username = account_tv.getText().toString();
        String password = psw_tv.getText().toString();
        username = username.trim();
        password = password.trim();
        if(username.length() < 1){
            Toast.makeText(getContext(),"请输入登录帐号",Toast.LENGTH_SHORT).show();
        }else if(password.length() < 1){
            Toast.makeText(getContext(), "请输入登录密码", Toast.LENGTH_SHORT).show();
        }else{
            showLoadingDialog();
            if(RuntimeData.getInstance().isSynchronizedTime()){
                HttpRequestAgent.requestLogin(username, password,CONTEXTID_LOGIN,this);
            }else{
                // The entered values are not carried along. The sync reply reads the fields again,
                // so edits made while the sync is pending go into the login request.
                HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME_LOGIN,this);
            }
        }
    }

    /**
     * Builds one non-cancelable dialog the first time and reuses it afterwards; exceptions from
     * show are only logged.
     */
    private void showLoadingDialog(){

        if(alertDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.cy_progress_logining);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        try{
            alertDialog.show();
        }catch(Exception e){
            LogUtil.log(e);
        }
    }

    /**
     * Any exception from dismiss is logged, including a null dialog when showLoadingDialog never
     * ran.
     */
    private void dismissLoadingDialog(){
        try{
            alertDialog.dismiss();
        }catch(Exception e){
            LogUtil.log(e);
        }
    }

    /**
     * Copies the chosen history entry into the account field, removes the dropdown with GONE and
     * moves focus to the password field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String account_input = (String) adapter.getItem(position);
        account_tv.setText(account_input);
        accountView.setVisibility(View.GONE);
        showDown = false;
        account_tv.clearFocus();
        psw_tv.requestFocus();
    }

    /**
     * Keeps its own copy of the history; setAccuntListData clears or creates that list, refills it
     * and notifies the ListView.
     */
    private class AccountListAdapter extends BaseAdapter{
        private ArrayList<String> accuntList;
        private LayoutInflater inflater;

        private AccountListAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }

        private void setAccuntListData(ArrayList<String> accuntList){
            if(this.accuntList != null){
                this.accuntList.clear();
            }else{
                this.accuntList = new ArrayList<String>();
            }
            this.accuntList.addAll(accuntList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows until setAccuntListData has been called.
            return accuntList != null ? accuntList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return accuntList != null ? accuntList.get(position) : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.cy_account_list_item,parent,false);
            }
            // The row text comes from the outer accountsList, which analysesAccountHistory fills
            // with the same entries it passes to setAccuntListData.
            String account = accountsList.get(position);
            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            textView.setText(account);
            return convertView;
        }
    }

    @Override
    public void receiveData(DataHandler dataHandler) {
        // Null replies and unknown context ids are ignored; no dialog is dismissed for them.
        if(dataHandler != null){
            switch (dataHandler.getContextId()){
                case CONTEXTID_LOGIN:
                    if(dataHandler.isValid()){
                        CYPlatform.getInstance().setLoginUserInfoData(dataHandler);
                        // The saved credentials come from dataHandler's params, not from the text
                        // fields.
                        String account = dataHandler.getParam("username");
                        String password = dataHandler.getParam("password");
                        onLoginSuccess(account,password);
                    }else{
                        String message = dataHandler.getError("登录失败");
                        onLoginFaliure(message);
                    }
                    break;
                case CONTEXTID_FASTLOGIN:
                    if(dataHandler.isValid()){
                        CYPlatform.getInstance().setLoginUserInfoData(dataHandler);
                        // Null account and password tell saveLoginedAccount that this was a guest
                        // login.
                        onLoginSuccess(null,null);
                    }else{
                        String message = dataHandler.getError("登录失败");
                        onLoginFaliure(message);
                    }
                    break;
                case CONTEXTID_SYNCTIME_LOGIN:
                    if(dataHandler.isValid()){
                        // The server time is handed to RuntimeData before the deferred login
                        // request is sent.
                        RuntimeData.getInstance().receiveServerTime(dataHandler);
                        String account = account_tv.getText().toString().trim();
                        String password = psw_tv.getText().toString().trim();
                        HttpRequestAgent.requestLogin(account, password,CONTEXTID_LOGIN,this);
                    }else{
                        onSyncTimeError();
                    }
                    break;
                case CONTEXTID_SYNCTIME_FASTLOGIN:
                    if(dataHandler.isValid()){
                        RuntimeData.getInstance().receiveServerTime(dataHandler);
                        HttpRequestAgent.requestFastLogin(CONTEXTID_FASTLOGIN,this);
                    }else {
                        onSyncTimeError();
                    }
            }
        }
    }

    /**
     * Saves the login record first, then posts LOGIN_SUCCESS so the UI work runs on the handler's
     * thread rather than the thread that calls receiveData.
     */
    private void onLoginSuccess(String account,String password){
        //用于下一次登录时输入框自动填充用户名
        saveLoginedAccount(account, password);
        Message msg = handler.obtainMessage(LOGIN_SUCCESS);
        handler.sendMessage(msg);
    }

    /**
     * 保存登录记录
     */
    private void saveLoginedAccount(String account,String password){
        //游客登录
        if(account == null && password == null){
            // Both values null means a guest login: only the guest flag is set, and the history
            // and last account stay untouched.
            SharePreferencesUtil.setBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN,true,getContext());
        }else if(!TextUtils.isEmpty(account)&& !TextUtils.isEmpty(password)){
            //保存账号历史记录
            if(!accountsList.contains(account)){
                // The new history puts the new account first, then at most 4 older entries, 5 in
                // all. For example, history [a,b,c,d,e] and new account x give "x,a,b,c,d," joined
                // by SEPARATOR. An account already in the list leaves the history unchanged.
                StringBuilder builder = new StringBuilder();
                builder.append(account).append(StringUtil.SEPARATOR);
                //只保留历史记录前4条
                int size = Math.min(accountsList.size(), 4);
                for (int i = 0; i < size; i++) {
                    String str = accountsList.get(i);
                    builder.append(str).append(StringUtil.SEPARATOR);
                }
                SharePreferencesUtil.setStringValue(SharePreferencesUtil.SP_ACCOUNT_HISTORY, builder.toString(),getContext());
            }
            //保存最近登录账号
            byte[] bytes = null;
            try {
                // If UTF-8 encoding throws, bytes stays null and the whole block below is skipped,
                // including the last-account save.
                bytes = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.log(e);
            }
            if (bytes != null) {
                // One editor and a single synchronous commit write the guest flag, the last
                // account and the Base64 of the password's UTF-8 bytes together.
                SharedPreferences.Editor editor = SharePreferencesUtil.getEditor(getContext());
                //标记游客登录：不是游客
                editor.putBoolean(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, false);
                //最近登录账号
                editor.putString(SharePreferencesUtil.SP_ACCOUNT_LASTACCOUNT,account);
                //最近登录账户密码
                editor.putString(SharePreferencesUtil.SP_ACCOUNT_AUTH,
                        Base64.encodeToString(bytes,Base64.DEFAULT));
                editor.commit();
                //下一次用保存的帐号登录时使用
                RuntimeData.getInstance().localPassword = password;
            }
        }
    }

    /**
     * The error text travels as msg.obj; an empty text skips the toast, but FAILURE is still
     * reported.
     */
    private void onLoginFaliure(String message){
        Message msg = handler.obtainMessage(LOGIN_FAILURE,message);
        handler.sendMessage(msg);
    }

    /**
     * A failed time sync only shows a generic toast; loginProcessListener is not told of any
     * result.
     */
    private void onSyncTimeError(){
        Message msg = handler.obtainMessage(SHOW_TOAST,"系统异常！");
        handler.sendMessage(msg);
    }

    @Override
    public void timeoutNotify(DataHandler dataHandler) {
        // A null dataHandler is ignored; otherwise TIME_OUT is posted with no message text.
        if(dataHandler != null){
            Message msg = handler.obtainMessage(TIME_OUT);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the looper of the thread that built it. On success it notifies loginProcessListener
     * and closes the activity through listener, which is null after removeListener. On failure it
     * toasts and reports FAILURE. On timeout it only toasts.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LOGIN_SUCCESS:
                    dismissLoadingDialog();
                    if(CYPlatform.getInstance().loginProcessListener != null){
                        CYPlatform.getInstance().loginProcessListener.onPlatformLoginResult(CyResultCode.SUCCESS, false);
                    }
                    if(listener != null){
                        listener.closeActivity();
                    }
                    break;
                case LOGIN_FAILURE:
                    dismissLoadingDialog();
                    String message = (String) msg.obj;
                    if(!TextUtils.isEmpty(message)){
                        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                    }
                    if(CYPlatform.getInstance().loginProcessListener != null){
                        CYPlatform.getInstance().loginProcessListener.onPlatformLoginResult(CyResultCode.FAILURE, false);
                    }
                    break;
                case SHOW_TOAST:
                    dismissLoadingDialog();
                    String toastMsg = (String) msg.obj;
                    if(!TextUtils.isEmpty(toastMsg)){
                        Toast.makeText(getContext(),toastMsg,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case TIME_OUT:
                    dismissLoadingDialog();
                    Toast.makeText(getContext(),"登录超时，请检查网络！",Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }

}
