/*
 * Singleton bridge between native game code and the platform SDK, Umeng and TalkingData.
 * initContext must run before the other calls, which read the stored activity and platform. Native
 * code calls the public methods, and results flow back through the static native methods. A
 * JniCallListener, when set, can take over exit, login and pay by returning true, which skips the
 * default platform call. Update settings are parsed into onlineParam at init and again when Umeng
 * reports new config, and checkVersionUpdate reads them.
 */
package org.pelrelia.ring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.alsalor.framework.CYPlatform;
import com.alsalor.framework.CYUserInfo;
import com.alsalor.framework.CyResultCode;
import com.alsalor.framework.listener.DataConfigureListener;
import com.alsalor.framework.listener.LoginProcessListener;
import com.alsalor.framework.listener.PlatformBackgroundListener;
import com.alsalor.framework.util.LogUtil;
import com.solvabex.activity.VedioActivity;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

public class UnitedPlatFormHelper implements LoginProcessListener,
		DataConfigureListener, PlatformBackgroundListener,
		UmengOnlineConfigureListener {
	private static final String TAG = "UnitedPlatFormHelper";
	private static UnitedPlatFormHelper instance;

	public static UnitedPlatFormHelper getInstance() {
		if (instance == null) {
			instance = new UnitedPlatFormHelper();
		}
		return instance;
	}

	private Activity activity;
	private JniCallListener listener;
	private CYPlatform platform;
	private long playVideoDelay;
	/**
	 * Null until parsed, and set back to null whenever the online string is missing or malformed.
	 */
	private OnlineParam onlineParam;

	void initContext(Activity activity) {
		this.activity = activity;
		this.platform = CYPlatform.getInstance();
	}

	void setJniCallListener(JniCallListener listener) {
		this.listener = listener;
	}

	void setPlayVideoDelay(long delay) {
		this.playVideoDelay = delay;
	}

	OnlineParam getOnlineParam() {
		return onlineParam;
	}

	private String getUmengChannel() {
		String channel = platform.getChannel();
		String prefix = "src@";
		// Strips a leading "src@", so "src@abc" becomes "abc". Other channels are used unchanged.
		if (channel.startsWith(prefix)) {
			channel = channel.substring(prefix.length());
		}
		return channel;
	}

	private void initUmengOnlineData() {
		String params = MobclickAgent.getConfigParams(activity,
				getUmengChannel());
		// Parses whatever config is cached now, then asks Umeng to refresh. The fresh values
		// arrive later in onDataReceived(JSONObject).
		onlineParam = OnlineParam.parseFromData(params);
		MobclickAgent.setOnlineConfigureListener(this);
		MobclickAgent.updateOnlineConfig(activity);
	}

	private void startVideoActivity(String videoName) {
		Intent intent = new Intent(activity, VedioActivity.class);
		intent.putExtra("videoName", videoName);
		activity.startActivity(intent);
	}

	@Override
	public void onDataReceived(JSONObject jsonobject) {
		String channel = getUmengChannel();
		int versionCode = platform.getAppVersionCode();
		// The JSON argument is not read. Instead the config is fetched again by channel and
		// reparsed, replacing onlineParam.
		String params = MobclickAgent.getConfigParams(activity, channel);
		LogUtil.log(TAG, "channel=%s,versionCode=%d,params=%s", channel,
				versionCode, params);
		onlineParam = OnlineParam.parseFromData(params);
	}

	public static native void onRequestServerListResult(int code, String msg);

	public static native void onLoginDidSuccess(CYUserInfo user);

	public static native void onLoginDidFaliure(String msg);

	public static native void onUnitedPlatformClose();

	public boolean isConnectionAvailable() {
		LogUtil.log(TAG, "isConnectionAvailable");
		ConnectivityManager conn = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return null != net ? net.isAvailable() : false;
	}

	public boolean isWifiEnable() {
		LogUtil.log(TAG, "isWifiEnable");
		ConnectivityManager connManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null ? netInfo.isConnected() : false;
	}

	public String getVersionName() {
		LogUtil.log(TAG, "getVersionName");
		return platform != null ? platform.getAppVersion() : "";
	}

	public void setServerId(int id) {
		LogUtil.log(TAG, "setServerId:%d", id);
		CYPlatform.getInstance().switchServer(id);
	}

	public void initUnitedPlatform() {
		LogUtil.log(TAG, "initUnitedPlatform");
		platform.registerLoginProcessListener(this);
		platform.registerDataConfigureListener(this);
		platform.registerPlatformBackgroundListener(this);
		// The listeners are registered before this call so that callbacks raised during init reach
		// this object.
		platform.initPlatform(activity, 1010,
				"YOUR_CY_APP_KEY", 1);
		// The online params are kept per channel, which initPlatform reads from the manifest.
		initUmengOnlineData();
		// The return value of onJniInitApp is ignored, so it cannot skip the default setup.
		if (listener != null) {
			listener.onJniInitApp();
		}
		TalkingDataGA.sPlatformType = 1;
		TalkingDataGA.init(activity, "YOUR_TALKINGDATA_APP_ID",
				platform.getChannel());
	}

	public void playVideo(final String videoName) {
		LogUtil.log(TAG, "playVideo:%s", videoName);
		// A positive delay posts the start to the main thread. Otherwise the activity starts at
		// once on the calling thread. The delay is 0 until setPlayVideoDelay is called.
		if (playVideoDelay > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					startVideoActivity(videoName);
				}
			}, playVideoDelay);
		} else {
			startVideoActivity(videoName);
		}
	}

	public static native void onVideoFinish();

	public void checkVersionUpdate() {
		LogUtil.log(TAG, "checkVersionUpdate");
		int currentVersion = platform.getAppVersionCode();
		VersionUpgradeHelper.check(activity, onlineParam, currentVersion);
	}

	public void exitApp() {
		LogUtil.log(TAG, "exitApp");
		// A listener returning true takes over the exit. Otherwise the activity finishes and Umeng
		// is told before System.exit, since nothing runs after the process ends.
		if (listener == null || !listener.onJniExitApp()) {
			activity.finish();
			MobclickAgent.onKillProcess(activity);
			System.exit(0);
		}
	}

	public boolean fastLogin() {
		LogUtil.log(TAG, "fastLogin");
		// Returns true when the listener handled the login, otherwise the result of the platform's
		// saved-account login.
		if (listener == null || !listener.onJniLogin(true)) {
			return platform.loginWithNativeSaveAccount(false);
		}
		return true;
	}

	public void showLoginActivity() {
		LogUtil.log(TAG, "showLoginActivity");
		if (listener == null || !listener.onJniLogin(false)) {
			platform.startGotoLoginActivity(activity);
		}
	}

	public void webMobilePay() {
		LogUtil.log(TAG, "webMobilePay");
		if (listener == null || !listener.onJniPlatformPay()) {
			platform.webMobilePay(activity);
		}
	}

	public void requestServerList(boolean sandBox) {
		LogUtil.log(TAG, "requestServerList:%b", sandBox);
		if (platform != null) {
			// Registers again before syncing so the result reaches onDataReceived or onDataError
			// even if initUnitedPlatform has not run.
			platform.registerDataConfigureListener(this);
			platform.syncServerList(sandBox);
		}
	}

	public void feedback() {
		LogUtil.log(TAG, "feedback");
		if (platform != null) {
			platform.feedback(activity);
		}
	}

	@Override
	public void onPlatformLoginResult(int status, boolean fromRegister) {
		LogUtil.log(TAG, "login code=%d", status);
		// The listener is told before native code. Statuses other than success and failure are
		// ignored.
		switch (status) {
		// 1: login succeeded
		case CyResultCode.SUCCESS:
			if (listener != null) {
				listener.onJniLoginFinish(true);
			}
			onLoginDidSuccess(platform.getUserInfo());
			break;
		// 2: login failed
		case CyResultCode.FAILURE:
			if (listener != null) {
				listener.onJniLoginFinish(false);
			}
			onLoginDidFaliure("登录失败");
			break;
		default:
			break;
		}
	}

	@Override
	public void onPlatformBackground() {
		LogUtil.log(TAG, "onPlatformBackground");
		// Native code hears that the platform closed only when no user is logged in.
		if (platform.getUserInfo() == null) {
			onUnitedPlatformClose();
		}
	}

	// data type 1 is the server list
	@Override
	public void onDataReceived(int dataType, String data, Object dataValue) {
		// Only data type 1 is handled; other types are ignored. The data string is passed on as
		// the message.
		if (dataType == CYPlatform.DATA_SERVERLIST) {
			// Code 1 marks success. onDataError reports 0 with the error text for the same data
			// type.
			onRequestServerListResult(1, data);
		}
	}

	@Override
	public void onDataError(int dataType, String error) {
		if (dataType == CYPlatform.DATA_SERVERLIST) {
			onRequestServerListResult(0, error);
		}
	}

	/**
	 * Each boolean hook except onJniInitApp returns true to say it handled the action and the
	 * default platform call should be skipped.
	 */
	public interface JniCallListener {
		boolean onJniInitApp();

		boolean onJniExitApp();

		boolean onJniLogin(boolean fastLogin);

		void onJniLoginFinish(boolean success);

		boolean onJniPlatformPay();
	}
}
