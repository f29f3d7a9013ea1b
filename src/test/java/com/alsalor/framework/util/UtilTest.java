/*
 * Robolectric tests for SignUtil, DESUtil and DeviceUtil.getUUID. They check the signature input
 * and the POST string, a DES round trip, and the UUID both staying the same and still being made
 * when its file cannot be read.
 */
package com.alsalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void signDigestsTheSortedNonEmptyParametersWithTheKey() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("b", "2");
		// Empty values are left out of both strings.
		params.put("mac", "");
		params.put("a", "x y");
		String sign = SignUtil.sign(params, "key");
		assertEquals(StringUtil.md5String("a=x y&b=2&key"), sign);
		assertNotEquals(sign, SignUtil.sign(params, "other"));
		// The POST string keeps insertion order and encodes the space as '+'.
		assertEquals("b=2&a=x+y&sign=" + sign, SignUtil.generatePostSign(params, sign));
	}

	@Test
	public void desDecryptsWhatItEncrypted() {
		String secret = new DESUtil("98pk98pk").encryptStr("id:@@@:值");
		// Single-line Base64 only, with no line breaks.
		assertTrue(secret.matches("[A-Za-z0-9+/=]+"));
		assertEquals("id:@@@:值", DESUtil.decrypt("98pk98pk", secret));
	}

	@Test
	public void uuidKeepsTheIdItStored() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "first");
		String stored = DeviceUtil.getUUID(context);

		// Changing ANDROID_ID afterwards must not change the id already stored.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
		assertEquals(stored, DeviceUtil.getUUID(context));
	}

	@Test
	public void uuidIsStillComputedWhenItsFileCannotBeRead() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory at the data file's path makes it unreadable as a file, yet the id is still
		// 32 characters long.
		new File(Environment.getExternalStorageDirectory(), ".cyplatform/native/devicesData.data").mkdirs();
		assertEquals(32, DeviceUtil.getUUID(RuntimeEnvironment.getApplication()).length());
	}
}
