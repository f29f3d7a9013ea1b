/*
 * Holds process-wide runtime state for the framework: device identifiers, app version and channel,
 * a server-synchronised clock and a remembered login password. setContext must be called first,
 * because it stores the context and then fills the device, package and password fields that later
 * calls read. receiveServerTime records a server timestamp together with the local clock at that
 * moment, and getRequestTime extrapolates from that pair. The password is kept in memory and
 * persisted Base64-encoded in shared preferences.
 */
package com.alsalor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.util.DeviceUtil;
import com.alsalor.framework.util.LogUtil;
import com.alsalor.framework.util.SharePreferencesUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

class RuntimeData {
	private static RuntimeData instance;

	String uuid = "";
	String imei = "";
	String mac;
	String appId;
	String appKey = "";
	String version = "";
	String source = "platform";
	int versionCode;
	Context context;

	String serverid;

	long synchronizedTime; // 与服务器同步后的时间，秒
	long localMachineTime; // 本地时间，秒
	String localPassword = "";

	private RuntimeData() {

	}

	static RuntimeData getInstance() {
		if (instance == null) {
			instance = new RuntimeData();
		}

		return instance;
	}

	void setContext(Context context) {
		// An Activity is swapped for its application context so the long-lived singleton does not
		// keep a reference to the Activity itself.
		if (context instanceof Activity) {
			this.context = ((Activity) context).getApplicationContext();
		}
		else {
			this.context = context;
		}

		// Each of these three reads the context assigned above, so the context must be set before
		// they run.
		initDeviceInfo();
		readPackageInfo();
		loadLocalPassword();
	}

	void receiveServerTime(DataHandler data) {
		if (data == null || !data.isValid())
			return;

		// 记录服务器时间和本地时间
		JSONObject object = data.getObject("data");
		if (object != null) {
			synchronizedTime = object.optLong("ts", 0);
			// Local seconds are captured at the same moment as the server value, so getRequestTime
			// can add the time elapsed since then.
			localMachineTime = System.currentTimeMillis() / 1000;
		}
	}

	String getRequestTime() {
		long systemTime = System.currentTimeMillis() / 1000;
		// Example: server ts 1000 is recorded at local 500; at local 530, delt is 30 and the
		// result is "1030". Before any sync both fields are 0, so the result is plain local
		// seconds.
		long delt = systemTime - localMachineTime;

		long now = synchronizedTime + delt;

		return Long.toString(now);
	}

	boolean isSynchronizedTime() {
		if (synchronizedTime == 0 || localMachineTime == 0) {
			return false;
		}
		return true;
	}

	void saveLoginedPassword(String password) {
		// An unchanged password skips the encode and preferences write entirely.
		if (TextUtils.equals(localPassword, password))
			return;

		localPassword = password;
		String result = null;

		try {
			result = Base64.encodeToString(password.getBytes("UTF-8"), Base64.DEFAULT);
			SharePreferencesUtil.setStringValue(SharePreferencesUtil.SP_ACCOUNT_AUTH, result, context);
		}
		catch (Exception e) {
			LogUtil.log(e);
		}
	}

	String getMacAddress() {
		// Once a non-empty address is found it is cached in mac; when the Wi-Fi lookup yields
		// nothing, the second lookup is tried.
		if (!TextUtils.isEmpty(mac)) {
			return mac;
		}

		mac = DeviceUtil.getMacAddressFromWifi(context);
		if (TextUtils.isEmpty(mac)) {
			mac = DeviceUtil.getMacAddress();
		}

		return mac;
	}

	private void initDeviceInfo() {
		uuid = DeviceUtil.getUUID(context);
		imei = DeviceUtil.getDeviceId(context);
		mac = DeviceUtil.getMacAddressFromWifi(context);
	}

	private void readPackageInfo() {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;

			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				if (appInfo.metaData != null) {
					// Channel name comes from manifest meta-data; when the key is absent, the
					// default "platform" is kept.
					source = appInfo.metaData.getString("UMENG_CHANNEL", source);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			LogUtil.log(e);
		}
	}

	private void loadLocalPassword() {
		String authData = SharePreferencesUtil.getStringValue(SharePreferencesUtil.SP_ACCOUNT_AUTH, context);
		// With nothing stored, localPassword stays the empty string it was given at construction.
		if (!TextUtils.isEmpty(authData)) {
			byte[] bytes;
			try {
				bytes = Base64.decode(authData, Base64.DEFAULT);
				localPassword = new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				LogUtil.log(e);
			}
		}
	}
}
