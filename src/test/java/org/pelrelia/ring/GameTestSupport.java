/*
 * Base class for the game tests. Before each test it starts PlatformServer, clears the recorded
 * native calls, launches the RingKing activity and initialises the helper; after each test it
 * stops the server. The static helpers wait by idling the main looper, because answers arrive on
 * other threads and their callbacks are posted to that looper.
 */
package org.pelrelia.ring;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.alsalor.framework.util.SharePreferencesUtil;
import com.alsalor.server.PlatformServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the platform server stand-in and the game as the native side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {
	protected PlatformServer server;
	protected RingKing game;
	protected UnitedPlatFormHelper helper;

	@Before
	public void startGame() throws Exception {
		server = PlatformServer.start();
		NativeGameShadow.calls.clear();
		game = Robolectric.buildActivity(RingKing.class).setup().get();
		helper = UnitedPlatFormHelper.getInstance();
		helper.initUnitedPlatform();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (network answers come from other threads). */
	public static void await(BooleanSupplier condition) {
		// Up to 500 rounds with 20 ms sleeps, about ten seconds, before failing with the calls
		// recorded so far.
		for (int i = 0; i < 500; i++) {
			// Idles before each check, so callbacks posted by worker threads run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out; native calls: " + NativeGameShadow.calls);
	}

	public static String awaitCall(String prefix) {
		// Matches the prefix against the newest call only; an earlier matching call does not
		// count.
		await(() -> lastCall().startsWith(prefix));
		return lastCall();
	}

	public static String lastCall() {
		// Locks the list while reading its size and last element together. An empty list gives "".
		synchronized (NativeGameShadow.calls) {
			int size = NativeGameShadow.calls.size();
			return size == 0 ? "" : NativeGameShadow.calls.get(size - 1);
		}
	}

	/** Saves an account and password as the SDK does after a login. */
	protected void saveAccount(String account, String password) {
		Context context = game.getApplicationContext();
		SharePreferencesUtil.setStringValue(SharePreferencesUtil.SP_ACCOUNT_LASTACCOUNT, account, context);
		// Base64.DEFAULT adds a trailing line break, which stays in the stored value.
		SharePreferencesUtil.setStringValue(SharePreferencesUtil.SP_ACCOUNT_AUTH,
				Base64.encodeToString(password.getBytes(), Base64.DEFAULT), context);
	}
}
