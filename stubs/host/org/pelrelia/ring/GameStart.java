// The start: does the native game's part only. Runs RingKing under Robolectric against the
// platform server stand-in, calls the helper as the game does and prints each native callback.
// mvn test -Dtest=GameStart
package org.pelrelia.ring;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alsalor.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		PlatformServer server = PlatformServer.start();
		NativeGameShadow.print = true;
		RingKing game = Robolectric.buildActivity(RingKing.class).setup().get();
		UnitedPlatFormHelper helper = UnitedPlatFormHelper.getInstance();
		helper.initUnitedPlatform();
		helper.requestServerList(false);
		if (!helper.fastLogin()) {
			helper.showLoginActivity();
			System.out.println("game -> login screen: " + shadowOf(game).getNextStartedActivity().getComponent());
		}
		for (int i = 0; i < 100 && NativeGameShadow.calls.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}
}
