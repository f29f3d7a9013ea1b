/*
 * Holds update settings parsed from a pipe-separated string: version code, force flag, APK URL and
 * an optional fourth field. Force update holds only when the flag is exactly "1".
 */
package org.pelrelia.ring;

import android.text.TextUtils;

import com.alsalor.framework.util.LogUtil;

public class OnlineParam {
	static final String SEPARATOR = "\\|";
	static final String FORCE_UPDATE = "1";

	int versionCode;
	String forceUpdate;
	String apkURL;
	String other;

	boolean isForceUpdate() {
		return FORCE_UPDATE.equals(forceUpdate);
	}

	static OnlineParam parseFromData(String data) {
		OnlineParam param = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				// The pipe is escaped because split takes a regex. "12|1|x.apk" gives three
				// fields, while fewer fields or a non-numeric code leaves param null.
				String[] values = data.split(SEPARATOR);
				if (values != null && values.length >= 3) {
					int versionCode = Integer.valueOf(values[0]);
					param = new OnlineParam();
					param.versionCode = versionCode;
					param.forceUpdate = values[1];
					param.apkURL = values[2];
					if (values.length > 3) {
						param.other = values[3];
					}
				}
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
		return param;
	}
}
