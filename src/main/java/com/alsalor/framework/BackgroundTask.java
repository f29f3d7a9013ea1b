/*
 * Runs the platform's login, password change, server time sync and server list requests, and turns
 * their network callbacks into messages handled on the main thread. Each request method calls
 * HttpRequestAgent with a context id and this object as listener. receiveData and timeoutNotify
 * map that id to a handler message whose arg1 is 1 for success and 0 for failure. handleMessage
 * then saves credentials and calls the listeners held on CYPlatform. When the server time is not
 * yet synced, a login is parked in actionId and actionParam, the sync starts, and resumeAction
 * sends the login once the time arrives; those two fields are guarded by this object's lock.
 */
package com.alsalor.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.listener.LoginProcessListener;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理平台请求的回调，并在主线程通知监听器
 * 
 */
public class BackgroundTask implements DataListener, Handler.Callback{
	
	private static final String TAG = "BackgroundTask";
	
	/**
	 * Message codes handled by handleMessage; each response or timeout becomes one of these.
	 */
	private static final int HANDLERID_TOAST = 0;
	private static final int HANDLERID_NETERROR = 1;
	private static final int HANDLERID_CHANGE_PWD = 2;
	private static final int HANDLERID_SERVERLIST = 3;
	private static final int HANDLERID_LOGIN = 4;
	private static final int HANDLERID_LOGIN_ACTIVE = 5;
    
    /**
     * Request tags passed to HttpRequestAgent and read back through DataHandler.getContextId, so
     * one listener can tell which request a response belongs to.
     */
    private static final int CONTEXTID_SYNCTIME = 1;
    private static final int CONTEXTID_LOGIN = 2;
    private static final int CONTEXTID_LOGIN_FAST = 3;
    private static final int CONTEXTID_LOGIN_3SDK = 4;
    private static final int CONTEXTID_LOGIN_ACTIVE = 5;
    private static final int CONTEXTID_CHANGE_PWD = 6;
    private static final int CONTEXTID_SERVERLIST = 7;
    
    /**
     * Actions that can be parked while the server time syncs; ACTIONID_NULL means nothing is
     * waiting.
     */
    static final int ACTIONID_NULL = 0;
    static final int ACTIONID_LOGIN = 1;
    static final int ACTIONID_FAST_LOGIN = 2;
    static final int ACTIONID_3SDK_LOGIN = 3;
    
    private Handler handler;
    /**
     * Arguments for the parked action, such as account and password for ACTIONID_LOGIN; null when
     * nothing waits.
     */
    private HashMap<String, Object> actionParam;
    private int actionId;
    
    /**
     * Holds the listeners and login state that this task reads, fills and clears.
     */
    private CYPlatform platform;
	
	protected BackgroundTask(CYPlatform platform)
	{
		this.platform = platform;
		// Bound to the main looper, so listener callbacks and toasts run on the UI thread whatever
		// thread delivers the network response.
		handler = new Handler(Looper.getMainLooper(), this);
	}
    
    @Override
    public boolean handleMessage(Message msg) 
    {
        // Returning true at the end marks every message as handled. For result codes, arg1 of 1
        // means success; timeout messages leave arg1 at 0, so they take the failure branches.
        switch (msg.what) {
        case HANDLERID_TOAST:
            String message = (String) msg.obj;
            Context context = RuntimeData.getInstance().context;
            if (context != null && !TextUtils.isEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            break;
        case HANDLERID_NETERROR:
            context = RuntimeData.getInstance().context;
            if (context != null) {
                Toast.makeText(context, "亲，您的网络不给力啊，请检查一下", Toast.LENGTH_SHORT).show();
            }
            break;
        case HANDLERID_CHANGE_PWD:
            String pwd = (String) msg.obj;
            // On failure obj holds the server error text, but only FAILURE reaches the listener.
            if (msg.arg1 == 0) {
                if (platform.changePasswordListener != null) {
                    platform.changePasswordListener.onChangePasswordResult(CyResultCode.FAILURE);
                }
            } else {
                // Only a non-tourist account stores the new password locally.
                if (!platform.loginUserInfo.isTourist()) {
                    RuntimeData.getInstance().saveLoginedPassword(pwd);
                }
                if (platform.changePasswordListener != null) {
                    platform.changePasswordListener.onChangePasswordResult(CyResultCode.SUCCESS);
                }
            }
            
            // The change password listener is one-shot: it is cleared after either result, so a
            // later change needs a new listener.
            platform.changePasswordListener = null;
            break;
        case HANDLERID_SERVERLIST:
            if (msg.arg1 == 0) {
                if (platform.dataConfigureListener != null) {
                    platform.dataConfigureListener.onDataError(CYPlatform.DATA_SERVERLIST, (String)msg.obj);
                }
            } else {
                if (platform.dataConfigureListener != null) {
                    // The raw JSON text travels in the Bundle while obj holds the parsed
                    // ServerDataBean list; the text is empty when parsing gave no list.
                    String strData = msg.getData().getString("data");
                    platform.dataConfigureListener.onDataReceived(CYPlatform.DATA_SERVERLIST, strData, msg.obj);
                }
            }
            break;
        case HANDLERID_LOGIN:
            pwd = (String) msg.obj;
            if (msg.arg1 == 0) {
                if (platform.loginProcessListener != null) {
                    platform.loginProcessListener.onPlatformLoginResult(CyResultCode.FAILURE, false);
                }
            } else {
                // Third-party SDK logins save nothing locally; a fast login records only the
                // fast-login flag, and an account login stores the password.
                if (msg.arg2 != CONTEXTID_LOGIN_3SDK) {
                    boolean isFastLogin = msg.arg2 == CONTEXTID_LOGIN_FAST;
                    saveLoginResult(pwd, isFastLogin);
                }
                if (platform.loginProcessListener != null) {
                    platform.loginProcessListener.onPlatformLoginResult(CyResultCode.SUCCESS, false);
                }
            }
            
            break;
        case HANDLERID_LOGIN_ACTIVE:
            if (platform.tempLoginListener != null) {
                // Unlike loginProcessListener, the temporary listener set by activeLogin is
                // cleared after one result.
                platform.tempLoginListener.onPlatformLoginResult((msg.arg1 != 0 ? CyResultCode.SUCCESS : CyResultCode.FAILURE), false);
            }
            platform.tempLoginListener = null;
            break;
        default:
            break;
        }
        return true;
    }
    
    @Override
    public void receiveData(DataHandler dataHandler) {
        // This runs on whatever thread the HTTP layer calls back on, so listener work is posted to
        // the main handler instead of done here.
        LogUtil.log(TAG, dataHandler.getSource());
        Message msg;
        int contextId = dataHandler.getContextId();
        switch (contextId) {
        case CONTEXTID_SYNCTIME:
            // Stores the server time, then sends any login that was parked waiting for it.
            RuntimeData.getInstance().receiveServerTime(dataHandler);
            resumeAction();
            break;
        case CONTEXTID_LOGIN:
        case CONTEXTID_LOGIN_FAST:
        case CONTEXTID_LOGIN_3SDK:
            msg = handler.obtainMessage(HANDLERID_LOGIN);
            if (dataHandler.isValid()) {
                // User info is stored before the main thread hears of success, so listeners find
                // it already filled in.
                platform.setLoginUserInfoData(dataHandler);
                // obj carries the password sent with the request so saveLoginResult can store it;
                // arg2 keeps the context id to tell fast, account and SDK logins apart.
                msg.obj = dataHandler.getParam("password");
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getError("登录失败");
                msg.arg1 = 0;
            }
            msg.arg2 = contextId;
            msg.sendToTarget();
            break;
        case CONTEXTID_LOGIN_ACTIVE:
            msg = handler.obtainMessage(HANDLERID_LOGIN_ACTIVE);
            if (dataHandler.isValid()) {
                platform.setLoginUserInfoData(dataHandler);
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }
            msg.sendToTarget();
            break;
        case CONTEXTID_CHANGE_PWD:
        	msg = handler.obtainMessage(HANDLERID_CHANGE_PWD);
            if (dataHandler.isValid()) {
                msg.obj = dataHandler.getParam("newpwd");
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getError("密码修改失败");
                msg.arg1 = 0;
            }
            msg.sendToTarget();
            break;
        case CONTEXTID_SERVERLIST:
            msg = handler.obtainMessage(HANDLERID_SERVERLIST);
            if (dataHandler.isValid()) {
                // data is empty only when the array is missing or empty. If every entry fails to
                // decode, the list is empty but not null, so the full array text is still sent.
                JSONArray dataArray = dataHandler.getArray("data");
                List<ServerDataBean> list = parseServerList(dataArray);
                String data;
                if (list == null) {
                    data = "";
                } else {
                    data = dataArray.toString();
                }
                Bundle b = new Bundle();
                b.putString("data", data);
                msg.setData(b);
                msg.obj = list;
                msg.arg1 = 1;
            } else {
                msg.obj = dataHandler.getError("获取服务器列表失败");
                msg.arg1 = 0;
            }
            msg.sendToTarget();
            break;
        }
    }
    
    @Override
    public void timeoutNotify(DataHandler dataHandler) {
        // A null handler is ignored. Login, active login and server list timeouts each post a
        // failure result plus a network error toast; a password change timeout posts only the
        // failure.
        if (dataHandler != null) {
            switch (dataHandler.getContextId()) {
            case CONTEXTID_SYNCTIME:
                // A sync timeout matters only if a login is parked. If so, the action is dropped
                // and control falls through to the login case, so the listener gets FAILURE;
                // otherwise break leaves the switch.
                synchronized (this) {
                    if (actionId == ACTIONID_NULL) {
                        break;
                    }
                    // 等待同步时间的登录失败
                    actionParam = null;
                    actionId = ACTIONID_NULL;
                }
            case CONTEXTID_LOGIN:
            case CONTEXTID_LOGIN_FAST:
            case CONTEXTID_LOGIN_3SDK:
                handler.obtainMessage(HANDLERID_LOGIN).sendToTarget();
                handler.sendEmptyMessage(HANDLERID_NETERROR);
                break;
            case CONTEXTID_LOGIN_ACTIVE:
                handler.obtainMessage(HANDLERID_LOGIN_ACTIVE).sendToTarget();
                handler.sendEmptyMessage(HANDLERID_NETERROR);
                break;
            case CONTEXTID_SERVERLIST:
                // obj is the failure text passed to onDataError.
                handler.obtainMessage(HANDLERID_SERVERLIST, "获取服务器列表失败").sendToTarget();
                handler.sendEmptyMessage(HANDLERID_NETERROR);
                break;
            case CONTEXTID_CHANGE_PWD:
                Message msg = handler.obtainMessage(HANDLERID_CHANGE_PWD);
                msg.sendToTarget();
                break;
            default:
                handler.sendEmptyMessage(HANDLERID_NETERROR);
            }
        }
    }
	
	void toast(String info)
	{
		// Posting through the handler lets callers on any thread show a toast.
		Message msg = handler.obtainMessage(HANDLERID_TOAST, info);
		msg.sendToTarget();
	}
    
    /**
     * Returns false when the time is already synced, so the caller should send its request now.
     * Otherwise it parks the action and its parameters, starts the sync and returns true. A second
     * call before the reply overwrites the parked action.
     */
    synchronized boolean trySyncServerTime(int resumeAction, HashMap<String, Object> param)
    {
        boolean synced = RuntimeData.getInstance().isSynchronizedTime();
        if (synced) {
            return false;
        } else {
            actionParam = param;
            this.actionId = resumeAction;
            HttpRequestAgent.syncServerTime(CONTEXTID_SYNCTIME, this);
            return true;
        }
    }
    
    public void syncServerList(boolean sandbox)
    {
        HttpRequestAgent.syncServerList(sandbox, CONTEXTID_SERVERLIST, this); 
    }
    
    boolean fastLogin()
    {
    	// Returns true only when the fast login request goes out at once; false means it waits for
    	// the time sync.
    	if (trySyncServerTime(ACTIONID_FAST_LOGIN, null)) {
    		return false;
    	} else {
        	HttpRequestAgent.requestFastLogin(CONTEXTID_LOGIN_FAST, this);
        	return true;
    	}
    }
    
    void accountLogin(String account, String password)
    {
    	HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("account", account);
        param.put("password", password);
        // When a sync starts, account and password wait in actionParam and are sent by
        // resumeAction.
        if (!trySyncServerTime(ACTIONID_LOGIN, param)) {
        	HttpRequestAgent.requestLogin(account, password, CONTEXTID_LOGIN, this);
        }
    }
    
    /**
     * Returns true when a login is started or queued from saved state: fast login if its flag is
     * set, otherwise an account login when both the last account and the stored auth string are
     * non-empty. Returns false with no context or nothing saved.
     */
    boolean nativeLogin() {
        Context context = RuntimeData.getInstance().context;
        if (context != null) {
            boolean isFastLogin = SharePreferencesUtil.getBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, context);
            if (isFastLogin) {
                fastLogin();
                return true;
            } else {
                String lastAccount = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_LASTACCOUNT, context);
                String encodedPassword = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_AUTH, context);
                if (!TextUtils.isEmpty(lastAccount) && !TextUtils.isEmpty(encodedPassword)) {
                    String password = RuntimeData.getInstance().localPassword;
                    accountLogin(lastAccount, password);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each supported channel sends its own token fields from param under CONTEXTID_LOGIN_3SDK; a
     * missing key is passed as null. This path does not wait for the time sync.
     */
    void sdkLogin(int sdkType, HashMap<String, String> param)
    {
        switch (sdkType) {
        case CYPlatform.SDK_UC:
            HttpRequestAgent.requestUCLogin(param.get("sid"), CONTEXTID_LOGIN_3SDK, this);
            break;
        case CYPlatform.SDK_XIAOMI:
            HttpRequestAgent.requestXiaoMiLogin(param.get("uid"), param.get("session"), CONTEXTID_LOGIN_3SDK, this);
            break;
        case CYPlatform.SDK_OPPO:
            HttpRequestAgent.requestOppoLogin(param.get("token"), param.get("secret"), CONTEXTID_LOGIN_3SDK, this);
            break;
        case CYPlatform.SDK_HUAWEI:
        case CYPlatform.SDK_360:
        case CYPlatform.SDK_UUCUN:
            // 这些渠道不在此处请求登录
        	break;
        case CYPlatform.SDK_BAIDU:
            HttpRequestAgent.requestBaiduLogin(param.get("token"), CONTEXTID_LOGIN_3SDK, this);
            break;
        default:
            LogUtil.log("sdkLogin，do not suppert the sdkType=%d", sdkType);
            break;
        }
    }
    
    /**
     * Chooses saved credentials the same way as nativeLogin, but reports to the given listener
     * through tempLoginListener and CONTEXTID_LOGIN_ACTIVE, with no time sync. The listener is set
     * only when a request is actually sent.
     */
    boolean activeLogin(LoginProcessListener listener) {
        Context context = RuntimeData.getInstance().context;
        if (context != null) {
            boolean isFastLogin = SharePreferencesUtil.getBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, context);
            if (isFastLogin) {
                platform.tempLoginListener = listener;
                HttpRequestAgent.requestFastLogin(CONTEXTID_LOGIN_ACTIVE, this);
                return true;
            } else {
                String lastAccount = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_LASTACCOUNT, context);
                String encodedPassword = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_AUTH, context);
                if (!TextUtils.isEmpty(lastAccount) && !TextUtils.isEmpty(encodedPassword)) {
                    platform.tempLoginListener = listener;
                    String password = RuntimeData.getInstance().localPassword;
                    HttpRequestAgent.requestLogin(lastAccount, password, CONTEXTID_LOGIN_ACTIVE, this);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 修改密码
     */
    void changePassword(String newPassword) {
    	// Tourists send an empty old password; other accounts send the locally held one, along
    	// with the current session id.
    	String oldPassword = "";
        if (!platform.loginUserInfo.isTourist()) {
            oldPassword = RuntimeData.getInstance().localPassword;
        }
        String sessionId = platform.sessionId;
        HttpRequestAgent.requestChangepwd(oldPassword, newPassword, sessionId, CONTEXTID_CHANGE_PWD, this);
    }
    
    /**
     * Runs after the server time arrives. Sends the parked action with its saved parameters and
     * skips a login whose parameters are missing or empty. Both fields are then cleared, so a
     * parked action runs at most once.
     */
    private synchronized void resumeAction()
    {
        switch (actionId) {
        case ACTIONID_FAST_LOGIN:
            HttpRequestAgent.requestFastLogin(CONTEXTID_LOGIN_FAST, this);
            break;
        case ACTIONID_LOGIN:
            if (actionParam != null && !actionParam.isEmpty()) {
                String account = (String) actionParam.get("account");
                String password = (String) actionParam.get("password");
                HttpRequestAgent.requestLogin(account, password, CONTEXTID_LOGIN, this);
            }
            break;
        case ACTIONID_3SDK_LOGIN:
            if (actionParam != null && !actionParam.isEmpty()) {
                // The parameters are read from the "sdkType" and "params" keys, and sdkType is
                // unboxed when passed to sdkLogin.
                Integer sdkType = (Integer) actionParam.get("sdkType");
                HashMap<String, String> params = (HashMap<String, String>) actionParam.get("params");
                sdkLogin(sdkType, params);
            }
            break;
        default:
            break;
        }
        actionParam = null;
        actionId = ACTIONID_NULL;
    }
    
    /**
     * A fast login only sets the flag. An account login with a non-empty password stores it as
     * Base64 of its UTF-8 bytes and resets the flag to false in one commit. A missing context or
     * empty password writes nothing.
     */
    private void saveLoginResult(String password, boolean isFastLogin)
    {
        Context context = RuntimeData.getInstance().context;
        if (context != null) {
            if (isFastLogin) {
                SharePreferencesUtil.setBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, true, context);
            } else if (!TextUtils.isEmpty(password)) {
                byte[] authbytes = null;
                try {
                    // Java always supports UTF-8, so the catch only logs.
                    authbytes = password.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.log(e);
                }
                if (authbytes != null) {
                    SharedPreferences.Editor editor = SharePreferencesUtil.getEditor(context);
                    editor.putBoolean(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, false);
                    editor.putString(SharePreferencesUtil.SP_ACCOUNT_AUTH, Base64.encodeToString(authbytes, Base64.DEFAULT));
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Returns null for a missing or empty array. Otherwise it returns the entries for which decode
     * gives a bean. With three entries and one that fails, the list holds two, while the JSON text
     * sent with it still holds all three.
     */
    private List<ServerDataBean> parseServerList(JSONArray dataArray)
    {
        List<ServerDataBean> list;
        if (dataArray == null || dataArray.length() == 0) {
            list = null;
        } else {
            int length = dataArray.length();
            list = new ArrayList<ServerDataBean>(length);
            for (int i = 0; i < length; i++) {
                JSONObject obj = dataArray.optJSONObject(i);
                ServerDataBean bean = ServerDataBean.decode(obj);
                if (bean != null) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

}
