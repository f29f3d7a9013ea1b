/*
 * Static helpers, each building a DataHandler for one server endpoint, filling it with parameters
 * and passing it with the caller's DataListener to the WebInterface singleton. The listener tells
 * replies apart by the contextId the caller chose. Every URL comes from getRequestUrl, which puts
 * the home server address into a path template. Account and login requests read app and device
 * values from the RuntimeData singleton and pass rd.appKey as the third DataHandler argument.
 * Payment-order requests pass null there and send only a session id and their order fields, and
 * the two sync calls use shorter constructors. No state is kept between calls.
 */
package com.alsalor.framework;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.http.WebInterface;
import com.alsalor.framework.util.DeviceUtil;

public final class HttpRequestAgent {
	private static final boolean TEST = false;

	/**
	 * All members are static, so instances are never needed.
	 */
	private HttpRequestAgent() {
	}

	/**
	 * servicePath is a format string whose placeholder receives the server address; for example, a
	 * template "%s/x" with server "h" yields "h/x". A template with more placeholders than the one
	 * argument makes String.format throw.
	 */
	static String getRequestUrl(String servicePath) {
		String server = CYHttpHelp.url(CYHttpHelp.CY_HTTP_HOME);

		return String.format(servicePath, server);
	}

	/**
	 * Sends only the context id: the one-argument DataHandler gets no method and no parameters.
	 */
	static void syncServerTime(int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_SYNC_TIME);
		DataHandler dh = new DataHandler(contextId);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void syncServerList(boolean sandbox, int contextId,
			DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_SYNC_SERVERLIST);
		DataHandler dh = new DataHandler(contextId, "POST");
		dh.setParam("appid", rd.appId);
		// The boolean is sent as the string "1" or "0".
		dh.setParam("sandbox", sandbox ? "1" : "0");
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * Sends the full device and app set used by every login-type call, and ts is read fresh from
	 * rd.getRequestTime() on each call.
	 */
	static void requestLogin(String username, String password, int contextId,
			DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_LOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("username", username);
		dh.setParam("password", password);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * Uses the same parameters as requestLogin except username and password, which it does not
	 * send.
	 */
	static void requestFastLogin(int contextId, DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_FASTLOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * Uses the same parameter set as requestLogin, sent to the registration endpoint instead.
	 */
	static void requestRegister(String username, String password,
			int contextId, DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_REG);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("username", username);
		dh.setParam("password", password);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 获取密码验证码
	 * 
	 * @param username
	 * @param phonenum
	 * @param contextId
	 * @param listener
	 */
	static void requestFindpwdSms(String username, String phonenum,
			int contextId, DataListener listener) {
		// Unlike the login calls it sends no device fields, only appid, ts, username and phone.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_FINDPWDSMS);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());

		dh.setParam("username", username);
		dh.setParam("phone", phonenum);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 验证验证码
	 * 
	 * @param username
	 * @param smsvericode
	 * @param contextId
	 * @param listener
	 */
	static void requestFindpwdVerifySms(String username, String smsvericode,
			int contextId, DataListener listener) {
		// The code checked here goes under the key "code", the same key that requestFindpwd uses
		// later.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_FINDPWDVERIFY);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());

		dh.setParam("username", username);
		dh.setParam("code", smsvericode);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 重置密码
	 * 
	 * @param username
	 * @param smsvericode
	 * @param newpwd
	 * @param contextId
	 * @param listener
	 */
	static void requestFindpwd(String username, String smsvericode,
			String newpwd, int contextId, DataListener listener) {
		// CYResetPSWView calls this with the account and code it got in showView and with the
		// trimmed new password.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_FINDPWD);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());

		dh.setParam("username", username);
		dh.setParam("code", smsvericode);
		dh.setParam("password", newpwd);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 获取绑定手机的验证码
	 * 
	 * @param phonenum
	 * @param sessionId
	 * @param contextId
	 * @param listener
	 */
	static void requestBindphoneSms(String phonenum, String sessionId,
			int contextId, DataListener listener) {
		// The account is identified by the sessionid parameter instead of by username.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_BINDPHONESMS);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("sessionid", sessionId);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());
		dh.setParam("phone", phonenum);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 绑定手机
	 * 
	 * @param code
	 * @param sessionId
	 * @param contextId
	 * @param listener
	 */
	static void requestBindPhone(String code, String sessionId, int contextId,
			DataListener listener) {
		// Sends the caller's code with the same session, appid and ts fields as
		// requestBindphoneSms.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_BINDPHONE);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("sessionid", sessionId);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());
		dh.setParam("code", code);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	/**
	 * 修改密码
	 * 
	 * @param oldpwd
	 * @param newpwd
	 * @param sessionId
	 * @param contextId
	 * @param listener
	 */
	static void requestChangepwd(String oldpwd, String newpwd,
			String sessionId, int contextId, DataListener listener) {
		// oldpwd and newpwd are sent as given, with no trimming or comparison here.
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_ACCOUNT_CHANGEPWDE);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		dh.setParam("sessionid", sessionId);
		dh.setParam("appid", rd.appId);
		dh.setParam("ts", rd.getRequestTime());
		dh.setParam("oldpwd", oldpwd);
		dh.setParam("newpwd", newpwd);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestMobilemmOrderId(String productId, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_MOBILE_MM_SUBMIT);
		// The null third argument, used by every payment-order call here, replaces rd.appKey, and
		// no appid or ts is added.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("productid", productId);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestMobileGamePayOrderId(String consumecode,
			String sessionId, int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_MOBILE_GAME_SUBMIT);
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		// The consume code is sent as the caller gives it, beside the session id.
		dh.setParam("consumecode", consumecode);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestUnicomwoPayOrderId(String deviceip, String devicemac,
			String consumecode, String sessionId, int contextId,
			DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_UNICOM_WO_SUBMIT);
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		// Device ip and mac come from the caller, not from RuntimeData.
		dh.setParam("deviceip", deviceip);
		dh.setParam("devicemac", devicemac);
		dh.setParam("consumecode", consumecode);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestTelecomEgamePayOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_TELECOM_EGAME_SUBMIT);
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		// fee is a String and is passed through unchanged, with no numeric check.
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestAnzhiOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_ANZHI_SUBMIT);
		// Sends the same sessionid and fee pair as requestTelecomEgamePayOrderId, to its own
		// endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestUCLogin(String sid, int contextId, DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_UCACCOUNT_LOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		// The sid is sent first, followed by the standard login field set.
		dh.setParam("sid", sid);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestUCPayOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_UCPAY_SUBMIT);
		// Sends the sessionid and fee pair, with no key, to the UC payment endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestXiaoMiLogin(String uid, String session, int contextId,
			DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_XIAOMIACCOUNT_LOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		// uid and session are sent under those names next to the standard login fields.
		dh.setParam("uid", uid);
		dh.setParam("session", session);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestXiaoMiPayOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_XIAOMIPAY_SUBMIT);
		// Sends the sessionid and fee pair, with no key, to the XiaoMi payment endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestUUCunOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_UUCUN_SUBMIT);
		// Sends the sessionid and fee pair, with no key, to the UUCun endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestOppoLogin(String oauthToken,
			String oauthTokenSecret, int contextId, DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_OPPOACCOUNT_LOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		// The two OAuth values go under the keys "token" and "token_secret".
		dh.setParam("token", oauthToken);
		dh.setParam("token_secret", oauthTokenSecret);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestOppoPayOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_OPPOPAY_SUBMIT);
		// Sends the sessionid and fee pair, with no key, to the Oppo payment endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestBaiduLogin(String token, int contextId,
			DataListener listener) {
		RuntimeData rd = RuntimeData.getInstance();
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_BAIDUACCOUNT_LOGIN);
		DataHandler dh = new DataHandler(contextId, "POST", rd.appKey);
		// A single token goes under the key "token", followed by the standard login fields.
		dh.setParam("token", token);
		dh.setParam("appid", rd.appId);
		dh.setParam("serverid", rd.serverid);
		dh.setParam("uuid", rd.uuid);
		dh.setParam("ver", rd.version);
		dh.setParam("os", DeviceUtil.getOS());
		dh.setParam("model", DeviceUtil.getDeviceType());
		dh.setParam("source", rd.source);
		dh.setParam("mac", rd.getMacAddress());
		dh.setParam("imei", rd.imei);
		dh.setParam("ts", rd.getRequestTime());
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}

	static void requestBaiduPayOrderId(String fee, String sessionId,
			int contextId, DataListener listener) {
		String url = getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_BAIDU_SUBMIT);
		// Sends the sessionid and fee pair, with no key, to the Baidu payment endpoint.
		DataHandler dh = new DataHandler(contextId, "POST",null);
		dh.setParam("sessionid", sessionId);
		dh.setParam("fee", fee);
		WebInterface.getInstance().excuteHttpRequest(url, dh, listener);
	}
}
