/*
 * Holds the app's platform settings and the login state of the current user, and hands network
 * work to `BackgroundTask` and `HttpRequestAgent`. `initPlatform` should run first: it stores the
 * app id, key, server id and context in `RuntimeData` and starts a server-time sync. Login and
 * registration responses reach `setLoginUserInfoData`, which fills `sessionId`, `loginUserInfo`
 * and `logined`. Every getter, web page and order request reads those fields. Listeners registered
 * here sit in package-private fields, so other framework classes such as `CYRegiestView` can call
 * them directly.
 */
package com.alsalor.framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.listener.ChangePasswordListener;
import com.alsalor.framework.listener.CustomAvatarListener;
import com.alsalor.framework.listener.DataConfigureListener;
import com.alsalor.framework.listener.LoginProcessListener;
import com.alsalor.framework.listener.PlatformBackgroundListener;
import com.alsalor.framework.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CYPlatform {

	/**
	 * Returned by `getVersion`; kept apart from the host app's version and version code, which
	 * come from `RuntimeData`.
	 */
	private static final String CY_PLATFORM_VERSION = "1.0.0";

	/**
	 * SDK type codes passed as `sdkType`; `SDK_NULL` matches no case in either switch below, so it
	 * falls to their default branch.
	 */
	public static final int SDK_NULL = 0;
	public static final int SDK_MOBILE_MM = 1; // 移动mm支付
	public static final int SDK_MOBILE_GAME = 2; // 移动基地支付
	public static final int SDK_UNICOM_WO = 3; // 联通wo支付
	public static final int SDK_TELECOM_EGAME = 4; // 电信爱游戏
	public static final int SDK_ANZHI = 5; // 安智
	public static final int SDK_UC = 6; // uc游戏中心
	public static final int SDK_XIAOMI = 7; // 小米
	public static final int SDK_OPPO = 8; // oppo
	public static final int SDK_HUAWEI = 9; // 华为
	public static final int SDK_360 = 10; // 360
	public static final int SDK_BAIDU = 11; // 百度
	public static final int SDK_UUCUN = 12; // 游戏村

	public static final int DATA_SERVERLIST = 1;
	public static final int DATA_ONLINE_CONFIG = 2;

	/**
	 * Created on the first `getInstance` call and returned by every later call.
	 */
	private static CYPlatform instanceCYPlatform;

	/**
	 * Created once per instance and passed this object, so it can write the login state and call
	 * the listeners below.
	 */
	private BackgroundTask backgroundTask;

	LoginProcessListener loginProcessListener;
	PlatformBackgroundListener platformBackgroundListener;
	DataConfigureListener dataConfigureListener;
	ChangePasswordListener changePasswordListener;

	private CYPlatform() {

		backgroundTask = new BackgroundTask(this);
	}

	public static CYPlatform getInstance() {

		if (instanceCYPlatform == null) {
			instanceCYPlatform = new CYPlatform();
		}
		return instanceCYPlatform;
	}

	public String getVersion() {
		return CY_PLATFORM_VERSION;
	}

	public String getAppVersion() {
		return RuntimeData.getInstance().version;
	}

	public int getAppVersionCode() {
		return RuntimeData.getInstance().versionCode;
	}

	public String getChannel() {
		return RuntimeData.getInstance().source;
	}

	public long getPlatformTime() {
		return RuntimeData.getInstance().synchronizedTime;
	}

	public String getPlatformRequestTime() {
		return RuntimeData.getInstance().getRequestTime();
	}

	/**
	 * Returns "" rather than the stored id while `logined` is false, even if an earlier login left
	 * `sessionId` filled.
	 */
	public String getSessionID() {
		return logined ? sessionId : "";
	}

	public CYUserInfo getUserInfo() {
		return logined ? loginUserInfo : null;
	}

	/**
	 * Sets `logined` back to false without clearing `sessionId` or `loginUserInfo`, so
	 * `getSessionID` and `getUserInfo` give "" and null until a new login response arrives. The
	 * app id is stored as text, e.g. 1001 becomes "1001".
	 */
	public void initPlatform(Context context, int appId, String appkey, int serverId) {

		logined = false;
		RuntimeData runtimeData = RuntimeData.getInstance();

		runtimeData.appKey = appkey;
		runtimeData.appId = Integer.toString(appId);
		runtimeData.serverid = Integer.toString(serverId);
		runtimeData.setContext(context);

		// Passes `ACTIONID_NULL` and no parameter map, unlike `loginForOtherSdk`, which passes a
		// login action id.
		backgroundTask.trySyncServerTime(BackgroundTask.ACTIONID_NULL, null);
	}

	// 设置试玩
	public void setGuestLogin(final boolean guestLogin) {
		this.guestLogin = guestLogin;
	}

	public void registerLoginProcessListener(LoginProcessListener listener) {

		loginProcessListener = listener;
	}

	public void removeLoginProcessListener() {
		loginProcessListener = null;
	}

	public void registerPlatformBackgroundListener(PlatformBackgroundListener listener) {

		platformBackgroundListener = listener;
	}

	public void removePlatformBackgroundListener() {
		platformBackgroundListener = null;
	}

	public void registerDataConfigureListener(DataConfigureListener listener) {
		dataConfigureListener = listener;
	}

	public void removeDataConfigureListener() {
		dataConfigureListener = null;
	}

	/**
	 * Changes only the server id kept in `RuntimeData`; the session and user info stay as they
	 * are.
	 */
	public void switchServer(int serverId) {

		RuntimeData runtimeData = RuntimeData.getInstance();

		runtimeData.serverid = Integer.toString(serverId);
	}

	public void startGotoLoginActivity(Context context) {

		Intent intent = new Intent(context, CYLoginActivity.class);
		// `FLAG_ACTIVITY_NEW_TASK` is what lets Android start an activity from a context that is
		// not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	/**
	 * The URL is built as e.g. "<pay index url>?sessionid=s1", and the session id is appended
	 * before login is checked; `enterWebview` then refuses if not logged in.
	 */
	public void webMobilePay(Context context) {
		String url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_PAY_INDEX);

		StringBuilder builder = new StringBuilder(url);
		builder.append("?sessionid=").append(sessionId);

		enterWebview(context, builder.toString());

	}

	public void webMobilePayBank(Context context, String amount) {

		String url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_PAY_BANK);

		StringBuilder builder = new StringBuilder(url);
		builder.append("?sessionid=").append(sessionId);
		// The amount is appended as given, e.g. "...?sessionid=s1&rdoAmount=10".
		builder.append("&rdoAmount=").append(amount);

		enterWebview(context, builder.toString());
	}

	public void webMobilePayHistory(Context context) {

		String url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_PAY_HISTORY);

		StringBuilder builder = new StringBuilder(url);
		builder.append("?sessionid=").append(sessionId);

		enterWebview(context, builder.toString());
	}

	public void feedback(Context context) {

		String url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_SERVICE_FEEDBACK);

		StringBuilder builder = new StringBuilder(url);
		builder.append("?sessionid=").append(sessionId);

		enterWebview(context, builder.toString());
	}

	/**
	 * Has three outcomes: with a null context it only logs, with no login it shows a toast, and
	 * otherwise it opens `WebViewActivity` with the URL in the "url" extra.
	 */
	private void enterWebview(Context context, String url) {

		if (context == null) {
			// 没有Context无法显示Toast
			LogUtil.log("系统异常，重启下吧，亲");
		} else if (!logined) {
			Toast.makeText(context, "请先登录，亲", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);

			context.startActivity(intent);
		}

	}

	// 快速登录。
	public void fastLogin() {

		backgroundTask.fastLogin();
	}

	// 试玩。
	boolean guestLogin;

	/**
	 * Overwrites `guestLogin` before trying the saved account. It returns true if the
	 * saved-account login starts, falls back to `fastLogin` and returns true when guest play is
	 * on, and returns false otherwise.
	 */
	public boolean loginWithNativeSaveAccount(boolean guestLogin) {

		this.guestLogin = guestLogin;
		if (backgroundTask.nativeLogin()) {
			return true;
		} else {
			if (this.guestLogin) {
				backgroundTask.fastLogin();
			} else {
				return false;
			}
		}

		return true;
	}

	public void loginForOtherSdk(int sdkType, HashMap<String, String> params) {

		if (params != null && !params.isEmpty()) {

			// Puts `sdkType` and `params` into a two-entry map so the background task can carry
			// out the SDK login after the time sync.
			HashMap<String, Object> param = new HashMap<String, Object>(2);
			param.put("sdkType", sdkType);
			param.put("params", params);

			// When `trySyncServerTime` returns true, the login is not sent here and the action id
			// and map go to the background task instead; only a false return sends the SDK login
			// at once.
			if (!backgroundTask.trySyncServerTime(BackgroundTask.ACTIONID_3SDK_LOGIN, param)) {
				backgroundTask.sdkLogin(sdkType, params);
			}

		} else {
			LogUtil.log("loginForOtherSdk，params is null");

		}
	}

	/**
	 * Without a login it only logs, and `listener` is never stored or called.
	 */
	public void changePassword(String newPassword, final ChangePasswordListener listener) {

		if (!logined) {
			LogUtil.log("please login first");
		} else {
			changePasswordListener = listener;
			backgroundTask.changePassword(newPassword);
		}
	}

	// sandbox 是不是使用沙盒测试
	public void syncServerList(boolean sandbox) {

		backgroundTask.syncServerList(sandbox);
	}

	// 系统支付时，第三方sdk获取订单号。
	public void getOrderIdForOtherSdk(int sdkType, HashMap<String, String> params, int contextId,
			DataListener responseObject) {

		// On null or empty params, or when no session exists, it returns without calling
		// `responseObject`.
		if (params == null || params.isEmpty()) {
			LogUtil.log("getOrderIdForOtherSdk，params is null.");
			return;

		}

		String sessionId = getSessionID();
		if (TextUtils.isEmpty(sessionId)) {
			LogUtil.log("getOrderIdForChannelSdk，sessionId is null.");
			return;
		}

		// Each case reads its own keys from `params`: "productid", "consumecode", the
		// "deviceip"/"devicemac"/"consumecode" triple, or "fee". A missing key is passed on as
		// null.
		switch (sdkType) {
		case SDK_MOBILE_MM:

			HttpRequestAgent.requestMobilemmOrderId(params.get("productid"), sessionId, contextId, responseObject);
			break;

		case SDK_MOBILE_GAME:

			HttpRequestAgent.requestMobileGamePayOrderId(params.get("consumecode"), sessionId, contextId,
					responseObject);
			break;

		case SDK_UNICOM_WO:

			HttpRequestAgent.requestUnicomwoPayOrderId(params.get("deviceip"), params.get("devicemac"),
					params.get("consumecode"), sessionId, contextId, responseObject);
			break;

		case SDK_TELECOM_EGAME:

			HttpRequestAgent.requestTelecomEgamePayOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;
		case SDK_ANZHI:

			HttpRequestAgent.requestAnzhiOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;
		case SDK_UC:

			HttpRequestAgent.requestUCPayOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;

		case SDK_XIAOMI:

			HttpRequestAgent.requestXiaoMiPayOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;

		case SDK_OPPO:

			HttpRequestAgent.requestOppoPayOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;

		// These two types send no request, so `responseObject` receives no callback.
		case SDK_HUAWEI:
			break;

		case SDK_360:
			break;

		case SDK_BAIDU:

			HttpRequestAgent.requestBaiduPayOrderId(params.get("fee"), sessionId, contextId, responseObject);

			break;

		case SDK_UUCUN:

			HttpRequestAgent.requestUUCunOrderId(params.get("fee"), sessionId, contextId, responseObject);
			break;

		default:
			LogUtil.log("getOrderIdForOtherSdk，do not suppert the sdkType=%d", sdkType);
			break;
		}
	}

	/**
	 * Returns null for every `sdkType` except the three handled cases.
	 */
	public static String getOrderNotifyUrlForOtherSdk(int sdkType) {

		String url = null;
		switch (sdkType) {

		case SDK_UNICOM_WO:
			url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_UNICOM_WO_NOTIFY);
			break;

		case SDK_OPPO:
			url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_OPPOPAY_NOTIFY);
			break;

		case SDK_UUCUN:
			url = HttpRequestAgent.getRequestUrl(CYHttpHelp.CY_HTTP_MOBILEPAY_UUCUN_NOTITY);
			break;

		default:
			break;

		}

		return url;
	}

	/**
	 * The image is sent as form field "avatarpic" with the `sessionId` field as "sessionid"; the
	 * URL comes from `CYHttpHelp.url`, not `HttpRequestAgent.getRequestUrl`.
	 */
	public void uploadHeadImage(String file, CustomAvatarListener listener) {
		String formname = "avatarpic";
		String urlString = CYHttpHelp.url(CYHttpHelp.CY_HTTP_UPLOAD_IMAGE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);

		CustomHeadImageManager.getInstance().uploadFile(file, formname, urlString, params, listener);
	}

	public Drawable getCustomHeadImageWithUserId(String userId, final CustomAvatarListener listener) {

		return CustomHeadImageManager.getInstance().getCustomHeadImageWithUserId(userId, listener);
	}

	public Drawable getMyCustomHeadImage(final CustomAvatarListener listener) {
		// This checks `loginUserInfo` rather than `logined`, so a user decoded by an earlier login
		// still passes it.
		if (loginUserInfo == null) {
			LogUtil.log("please login first");
			return null;
		}

		return CustomHeadImageManager.getInstance().getCustomHeadImageWithUserId(loginUserInfo.getUserID(), listener);
	}

	/**
	 * Written by `setLoginUserInfoData`; `initPlatform` resets only `logined`.
	 */
	String sessionId = "";
	CYUserInfo loginUserInfo;
	LoginProcessListener tempLoginListener;
	boolean logined;

	void loginForReactive(LoginProcessListener listener) {
		backgroundTask.activeLogin(listener);
	}

	/**
	 * A missing or empty "data" object leaves the earlier state untouched. Otherwise "sessionID"
	 * defaults to "", and `logined` becomes true only if the "user" object decodes; e.g.
	 * {"data":{"sessionID":"s1","user":{...}}} sets `sessionId` to "s1".
	 */
	void setLoginUserInfoData(DataHandler contextData) {

		JSONObject data = contextData.getObject("data");

		if (data != null && data.length() != 0) {

			sessionId = data.optString("sessionID", "");
			JSONObject userInfo = data.optJSONObject("user");
			loginUserInfo = CYUserInfo.decode(userInfo);
			logined = loginUserInfo != null;
		}

	}

}
