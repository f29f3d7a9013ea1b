// Stand-in for the native game (libgame): a Robolectric shadow that receives UnitedPlatFormHelper's
// native callbacks, keeps each one in order and prints it when printing is on.
package org.pelrelia.ring;

import com.alsalor.framework.CYUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnitedPlatFormHelper.class)
public class NativeGameShadow {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile CYUserInfo user;
	public static boolean print;

	private static void receive(String call) {
		calls.add(call);
		if (print) {
			System.out.println("native <- " + call);
		}
	}

	@Implementation
	protected static void onRequestServerListResult(int code, String msg) {
		receive("onRequestServerListResult(" + code + ", " + msg + ")");
	}

	@Implementation
	protected static void onLoginDidSuccess(CYUserInfo info) {
		user = info;
		receive("onLoginDidSuccess(" + (info == null ? null : info.getUserName()) + ")");
	}

	@Implementation
	protected static void onLoginDidFaliure(String msg) {
		receive("onLoginDidFaliure(" + msg + ")");
	}

	@Implementation
	protected static void onUnitedPlatformClose() {
		receive("onUnitedPlatformClose()");
	}

	@Implementation
	protected static void onVideoFinish() {
		receive("onVideoFinish()");
	}
}
