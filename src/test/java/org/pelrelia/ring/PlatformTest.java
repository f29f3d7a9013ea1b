/*
 * Robolectric tests of platform start-up and login against the local PlatformServer. They cover
 * manifest values and time sync, the server list with the sandbox flag and with an unknown app,
 * and fast login with nothing saved, with a saved guest and with a saved account. They also cover
 * requests signed with the wrong key, network state read through ConnectivityManager, and an exit
 * taken over by the JNI listener.
 */
package org.pelrelia.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alsalor.framework.CYPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlatformTest extends GameTestSupport {

	@Test
	public void initReadsTheManifestAndSynchronisesTime() {
		CYPlatform platform = CYPlatform.getInstance();
		assertEquals("1.3.0", helper.getVersionName());
		assertEquals(3, platform.getAppVersionCode());
		assertEquals("src@ringking", platform.getChannel());
		// Platform time is in seconds, so it must come within a minute of the device clock.
		await(() -> Math.abs(platform.getPlatformTime() - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void serverListFollowsTheSandboxFlagAndReportsErrors() {
		helper.requestServerList(false);
		// The live list includes server 2 and leaves out server 99, which only the sandbox list
		// has.
		String live = awaitCall("onRequestServerListResult(1, [");
		assertTrue(live.contains("\"ServerID\":2"));
		assertFalse(live.contains("\"ServerID\":99"));

		helper.requestServerList(true);
		await(() -> lastCall().contains("\"ServerID\":99"));

		// Re-init with app id 999 makes the server answer with the app-missing message.
		CYPlatform.getInstance().initPlatform(game, 999, "YOUR_CY_APP_KEY", 1);
		helper.requestServerList(false);
		assertEquals("onRequestServerListResult(0, 应用不存在)", awaitCall("onRequestServerListResult(0"));
	}

	@Test
	public void withNothingSavedFastLoginIsRefusedAndGuestLoginIsOffered() {
		// With nothing saved, fast login returns false and no native callback is made.
		assertFalse(helper.fastLogin());
		assertTrue(NativeGameShadow.calls.isEmpty());

		// Allowing the guest fallback logs in as a tourist.
		assertTrue(CYPlatform.getInstance().loginWithNativeSaveAccount(true));
		awaitCall("onLoginDidSuccess");
		assertTrue(NativeGameShadow.user.isTourist());
	}

	@Test
	public void savedGuestLogsInAgainAsTheSameUser() {
		CYPlatform.getInstance().fastLogin();
		awaitCall("onLoginDidSuccess");
		String guest = NativeGameShadow.user.getUserID();

		NativeGameShadow.calls.clear();
		// Re-initialising keeps the guest's saved data, so the same user id comes back.
		helper.initUnitedPlatform();
		assertTrue(helper.fastLogin());
		awaitCall("onLoginDidSuccess");
		assertEquals(guest, NativeGameShadow.user.getUserID());
	}

	@Test
	public void savedAccountLogsInOnTheChosenServerUntilItsPasswordIsRefused() {
		server.addAccount("ringer", "pw1", null);
		saveAccount("ringer", "pw1");
		helper.initUnitedPlatform();
		helper.setServerId(7);
		assertTrue(helper.fastLogin());
		assertEquals("onLoginDidSuccess(ringer)", awaitCall("onLoginDidSuccess"));
		// The chosen server id is carried into the logged-in user.
		assertEquals(7, NativeGameShadow.user.getServerID());

		// fastLogin still starts with a saved password that no longer matches, but the login
		// fails.
		saveAccount("ringer", "changed elsewhere");
		helper.initUnitedPlatform();
		assertTrue(helper.fastLogin());
		awaitCall("onLoginDidFaliure");
	}

	@Test
	public void requestsSignedWithAnotherKeyAreRefused() {
		// Same app id with the wrong key: the server refuses the signature.
		CYPlatform.getInstance().initPlatform(game, 1010, "NOT_THE_APP_KEY", 1);
		CYPlatform.getInstance().fastLogin();
		awaitCall("onLoginDidFaliure");
	}

	@Test
	public void networkStateIsRead() {
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(helper.isConnectionAvailable());
		assertTrue(helper.isWifiEnable());

		// Both the active network and the wifi entry are cleared, so the helper reads no
		// connection.
		shadowOf(manager).setActiveNetworkInfo(null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(helper.isConnectionAvailable());
		assertFalse(helper.isWifiEnable());
	}

	@Test
	public void exitTakenOverByTheListenerLeavesTheGameRunning() {
		helper.setJniCallListener(new UnitedPlatFormHelper.JniCallListener() {
			public boolean onJniInitApp() { return false; }
			// Returning true from onJniExitApp claims the exit, so the game activity keeps
			// running.
			public boolean onJniExitApp() { return true; }
			public boolean onJniLogin(boolean fastLogin) { return false; }
			public void onJniLoginFinish(boolean success) { }
			public boolean onJniPlatformPay() { return false; }
		});
		try {
			helper.exitApp();
			assertFalse(game.isFinishing());
		} finally {
			// Reset in finally so the listener does not carry over into other tests.
			helper.setJniCallListener(null);
		}
	}
}
