/*
 * Parses a user record from a server JSON object through decode, which is the only way to get an
 * instance because the constructor is private. The getters return the parsed fields, and isTourist
 * derives a flag from the status bits.
 */
package com.alsalor.framework;

import android.text.TextUtils;

import org.json.JSONObject;

public class CYUserInfo {
	// 账户状态信息
	private static final int ACCOUNT_STATUS_DEVICE_NATIVE = 0x01;

	private String userID;
	private String userName;
	private String nickName;
	private int status;
	private String bindPhoneNumber;
	private boolean isBindMobile;
	private String lastLoginServer;
	private JSONObject extData;
	private int appID;
	private int serverID;

	private CYUserInfo(String userID) {
		// 私有的构造方法，防止外部取创建对象
		this.userID = userID;
	}

	static CYUserInfo decode(JSONObject jsonObject) {
		CYUserInfo info = null;
		// Returns null for a null or empty object, or when UserID is missing or empty. Other
		// missing keys fall back to null strings, 0 ints and false, and extData is null when "ext"
		// is absent or is not an object.
		if (jsonObject != null && jsonObject.length() != 0) {
			String userID = jsonObject.optString("UserID", null);
			if (!TextUtils.isEmpty(userID)) {
				info = new CYUserInfo(userID);
				info.userName = jsonObject.optString("UserName", null);
				info.nickName = jsonObject.optString("NickName", null);
				info.status = jsonObject.optInt("Status", 0);
				info.isBindMobile = jsonObject.optBoolean("IsBindMobile",
						false);
				info.bindPhoneNumber = jsonObject.optString("Tel", null);
				info.extData = jsonObject.optJSONObject("ext");
				info.appID = jsonObject.optInt("AppID", 0);
				info.serverID = jsonObject.optInt("ServerID", 0);
				info.lastLoginServer = jsonObject.optString("LastLoginServer",
						null);
			}
		}
		return info;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public int getStatus() {
		return status;
	}

	public boolean isBindMobile() {
		return isBindMobile;
	}

	public String getBindPhoneNumber() {
		return bindPhoneNumber;
	}

	public boolean isTourist() {
		// Only the lowest status bit is tested: status 3 gives 3 & 1 = 1, so true, while status 2
		// gives 0, so false.
		return ((status & ACCOUNT_STATUS_DEVICE_NATIVE) == ACCOUNT_STATUS_DEVICE_NATIVE);
	}

	public String getLastLoginServer() {
		return lastLoginServer;
	}

	public JSONObject getExtData() {
		return extData;
	}

	public int getAppID() {
		return appID;
	}

	public int getServerID() {
		return serverID;
	}
}
