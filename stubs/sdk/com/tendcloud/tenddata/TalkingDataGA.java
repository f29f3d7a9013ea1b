// Stand-in for the TalkingData game analytics SDK: the called members only, sending nothing.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

public class TalkingDataGA {
	public static int sPlatformType;

	public static void init(Context context, String appId, String channel) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
