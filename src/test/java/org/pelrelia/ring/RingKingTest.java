/*
 * Checks under Robolectric that, once a RingKing activity is set up and cycled through pause and
 * resume, the helper singleton's login call starts the CYLoginActivity screen from that activity.
 */
package org.pelrelia.ring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alsalor.framework.CYLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RingKingTest {

	@Test
	public void startGivesTheHelperItsActivity() {
		ActivityController<RingKing> controller = Robolectric.buildActivity(RingKing.class).setup();
		controller.pause().resume();

		UnitedPlatFormHelper.getInstance().showLoginActivity();
		// The intent is read from the RingKing instance's shadow, so it only appears there if the
		// helper started it through that activity.
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CYLoginActivity.class.getName(), started.getComponent().getClassName());
	}
}
