// Stand-in for the Umeng analytics SDK: session calls do nothing; the online config is the app's
// online params kept on the device (SharedPreferences "umeng_online_config"), handed to
// getConfigParams and, on updateOnlineConfig, to the listener as a JSONObject.
package com.umeng.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.Map;

import org.json.JSONObject;

public class MobclickAgent {
	public static final String ONLINE_CONFIG = "umeng_online_config";

	private static UmengOnlineConfigureListener listener;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(ONLINE_CONFIG, 0).getString(key, "");
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener configureListener) {
		listener = configureListener;
	}

	public static void updateOnlineConfig(Context context) {
		final JSONObject params = new JSONObject(
				(Map<?, ?>) context.getSharedPreferences(ONLINE_CONFIG, 0).getAll());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDataReceived(params);
				}
			}
		});
	}
}
