/*
 * Robolectric tests that run CYPlatform account features against the local PlatformServer. They
 * cover session-bound web pages, logging in again when a page reports an invalid session, failures
 * with the server stopped, password changes, logins and order ids for other SDK types, and avatar
 * upload and download. Listener codes land in the shared results list, and tests wait on its size.
 * Native callbacks are read through NativeGameShadow.calls.
 */
package com.alsalor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.alsalor.framework.http.DataHandler;
import com.alsalor.framework.http.DataListener;
import com.alsalor.framework.listener.CustomAvatarListener;
import com.alsalor.framework.util.SharePreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.pelrelia.ring.GameTestSupport;
import org.pelrelia.ring.NativeGameShadow;
import org.pelrelia.ring.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class AccountServicesTest extends GameTestSupport {
	/**
	 * Codes from listeners in arrival order. Some tests compare the list as a whole string, so the
	 * order matters.
	 */
	private final List<Integer> results = new ArrayList<Integer>();

	/**
	 * Registers the account on the server, stores it as the SDK would, re-inits, fast-logs in, and
	 * returns only after the native success callback.
	 */
	private void loginSaved(String account, String password) {
		server.addAccount(account, password, null);
		saveAccount(account, password);
		helper.initUnitedPlatform();
		helper.fastLogin();
		awaitCall("onLoginDidSuccess");
	}

	/**
	 * Takes the next started activity intent off Robolectric's queue, so each call sees a
	 * different page.
	 */
	private Intent nextPage() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void webPagesNeedALoginAndOpenWithTheSession() {
		helper.webMobilePay();
		// Without a login no page opens; only the toast shows.
		assertEquals("请先登录，亲", ShadowToast.getTextOfLatestToast());
		assertNull(nextPage());

		loginSaved("payer", "pw");
		String session = "?sessionid=" + CYPlatform.getInstance().getSessionID();
		helper.webMobilePay();
		Intent pay = nextPage();
		assertEquals(server.url() + "/mobilepay/pay/index" + session, pay.getStringExtra("url"));
		CYPlatform.getInstance().feedback(game);
		assertEquals(server.url() + "/mobilepay/feedback/list" + session, nextPage().getStringExtra("url"));
		CYPlatform.getInstance().webMobilePayBank(game, "30");
		// Extra parameters follow the session id with '&'.
		assertEquals(server.url() + "/mobilepay/pay/bank" + session + "&rdoAmount=30", nextPage().getStringExtra("url"));
		CYPlatform.getInstance().webMobilePayHistory(game);
		assertEquals(server.url() + "/mobilepay/pay/history" + session, nextPage().getStringExtra("url"));

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web));
		assertEquals(pay.getStringExtra("url"), web.getLastLoadedUrl());
		// Lets back act. Refresh and back are each counted once; forward and stop are clicked but
		// not counted.
		web.setCanGoBack(true);
		page.findViewById(R.id.webview_refresh).performClick();
		page.findViewById(R.id.webview_back).performClick();
		page.findViewById(R.id.webview_forward).performClick();
		page.findViewById(R.id.webview_stop).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(1, web.getGoBackInvocations());
		page.findViewById(R.id.navigation_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void invalidSessionPageLogsInAgainAndReloadsOnlyItsOwnHost() throws Exception {
		loginSaved("payer", "pw");
		Intent pay = new Intent(game, WebViewActivity.class).putExtra("url", server.url() + "/mobilepay/pay/index");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.web);
		String html = new Scanner(new URL(server.url() + "/mobilepay/pay/index?sessionid=old").openStream()).useDelimiter("\\A").next();
		String command = html.substring(html.indexOf("sccmd://"), html.lastIndexOf('\''));

		String oldSession = CYPlatform.getInstance().getSessionID();
		// Handling the command returns true and starts a new login. The wait ends only once the
		// page has reloaded with a session different from the old one.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, command));
		await(() -> shadowOf(webView).getLastLoadedUrl().endsWith("?sessionid=" + CYPlatform.getInstance().getSessionID())
				&& !CYPlatform.getInstance().getSessionID().equals(oldSession));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "/mobilepay/pay/index?"));

		String loaded = shadowOf(webView).getLastLoadedUrl();
		String session = CYPlatform.getInstance().getSessionID();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"sccmd://ACCOUNT_SESSION_INVALID/?url=" + URLEncoder.encode("http://elsewhere.example/pay", "UTF-8"));
		// The sleep gives a background login time to finish. await(() -> true) then idles the main
		// looper once, so any posted callback runs before the unchanged state is checked.
		Thread.sleep(300);
		await(() -> true);
		assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
		assertEquals(session, CYPlatform.getInstance().getSessionID());

		// Commands with no url parameter are still consumed, with or without the slash.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sccmd://ACCOUNT_SESSION_INVALID"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sccmd://ACCOUNT_SESSION_INVALID/"));
		// This URL already has a query, so the session is expected after '&' rather than '?'.
		String bank = server.url() + "/mobilepay/pay/bank?rdoAmount=30";
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"sccmd://ACCOUNT_SESSION_INVALID/?url=" + URLEncoder.encode(bank, "UTF-8"));
		await(() -> shadowOf(webView).getLastLoadedUrl().equals(bank + "&sessionid=" + CYPlatform.getInstance().getSessionID()));
	}

	@Test
	public void loginsReportAFailureWhenTheServerCannotBeReached() {
		CYPlatform platform = CYPlatform.getInstance();
		// Waits for time sync first, so the failures below come from the stopped server.
		await(() -> RuntimeData.getInstance().isSynchronizedTime());
		String address = server.url();
		server.stop();
		System.setProperty("cy.platform.host", address);
		platform.fastLogin();
		awaitCall("onLoginDidFaliure");
		helper.requestServerList(false);
		awaitCall("onRequestServerListResult(0");

		NativeGameShadow.calls.clear();
		// With the synchronized time cleared, the login still ends in the failure callback.
		RuntimeData.getInstance().synchronizedTime = 0;
		platform.fastLogin();
		awaitCall("onLoginDidFaliure");

		SharePreferencesUtil.setBooleanValue(SharePreferencesUtil.SP_ACCOUNT_FASTLOGIN, true, game);
		// With the saved fast-login flag set, the reactive login reports code 2.
		platform.loginForReactive((code, fromRegister) -> results.add(code));
		await(() -> results.size() == 1);
		assertEquals(Integer.valueOf(2), results.get(0));
	}

	@Test
	public void changePasswordSavesTheNewPasswordAndReportsRefusals() {
		CYPlatform platform = CYPlatform.getInstance();
		platform.changePassword("never", results::add);
		loginSaved("changer", "old");
		platform.changePassword("", results::add);
		await(() -> results.size() == 1);
		platform.changePassword("new", results::add);
		await(() -> results.size() == 2);
		// Three changes were made: before login, with an empty password, and with "new". Only two
		// codes arrive, 2 then 1.
		assertEquals("[2, 1]", results.toString());

		NativeGameShadow.calls.clear();
		// A new fast login with the saved data succeeds as the same account.
		helper.initUnitedPlatform();
		helper.fastLogin();
		assertEquals("onLoginDidSuccess(changer)", awaitCall("onLoginDidSuccess"));

		platform.fastLogin();
		// fastLogin here switches to a tourist, and a change made by a tourist reports code 1.
		await(() -> NativeGameShadow.user.isTourist());
		platform.changePassword("tourist", results::add);
		await(() -> results.size() == 3);
		assertEquals(Integer.valueOf(1), results.get(2));
	}

	@Test
	public void otherSdkLoginsGoThroughTheServer() {
		// Each row holds an SDK type, then key/value pairs for its params. The value at index 2
		// must appear in the resulting user name.
		String[][] logins = { { "6", "sid", "uc-1" }, { "7", "uid", "mi-1", "session", "s" },
				{ "8", "token", "op-1", "secret", "s" }, { "11", "token", "bd-1" } };
		CYPlatform.getInstance().loginForOtherSdk(6, new HashMap<String, String>());
		for (String[] login : logins) {
			HashMap<String, String> params = new HashMap<String, String>();
			// Steps over pairs from index 1. For {"7","uid","mi-1","session","s"} this puts
			// uid=mi-1 and session=s.
			for (int i = 1; i < login.length; i += 2) {
				params.put(login[i], login[i + 1]);
			}
			NativeGameShadow.calls.clear();
			CYPlatform.getInstance().loginForOtherSdk(Integer.parseInt(login[0]), params);
			awaitCall("onLoginDidSuccess");
			assertTrue(NativeGameShadow.user.getUserName().contains(login[2]));
		}
	}

	@Test
	public void aLoginWaitingForTheTimeIsResumedByOneTimeAnswerOnly() throws Exception {
		await(() -> RuntimeData.getInstance().isSynchronizedTime());
		// Clearing the synchronized time makes the login wait for a time answer.
		RuntimeData.getInstance().synchronizedTime = 0;
		final CountDownLatch resumed = new CountDownLatch(2);
		HashMap<String, String> params = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				// keeps the first resumed login open until a second time answer could resume it too
				resumed.countDown();
				try {
					resumed.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.get(key);
			}
		};
		params.put("sid", "uc-once");
		helper.initUnitedPlatform();
		CYPlatform.getInstance().loginForOtherSdk(CYPlatform.SDK_UC, params);
		awaitCall("onLoginDidSuccess");
		// The sleep and one more idle give a duplicate login time to report before the calls are
		// counted.
		Thread.sleep(300);
		await(() -> true);
		assertEquals(1, NativeGameShadow.calls.size());
	}

	@Test
	public void orderIdsAndNotifyUrlsForOtherSdks() {
		loginSaved("buyer", "pw");
		final Map<Integer, String> orders = Collections.synchronizedMap(new HashMap<Integer, String>());
		DataListener listener = new DataListener() {
			public void receiveData(DataHandler data) {
				// Keyed by the context id, which the loop sets to the SDK type. An invalid answer
				// is stored as null.
				orders.put(data.getContextId(), data.isValid() ? data.getObject("data").optString("orderid") : null);
			}

			public void timeoutNotify(DataHandler data) {
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("productid", "p1");
		params.put("consumecode", "c1");
		params.put("deviceip", "10.0.0.2");
		params.put("devicemac", "02:00:00:00:00:00");
		params.put("fee", "600");
		for (int type = 1; type <= 12; type++) {
			CYPlatform.getInstance().getOrderIdForOtherSdk(type, params, type, listener);
		}
		// Twelve types are sent but ten answers are expected. Types 9 and 10 must not answer, and
		// every answer must carry an order id.
		await(() -> orders.size() == 10);
		assertFalse(orders.containsKey(9) || orders.containsKey(10) || orders.containsValue(null));

		// Without fee, type 6 gets an answer that is not valid, stored as null under id 66.
		params.remove("fee");
		CYPlatform.getInstance().getOrderIdForOtherSdk(6, params, 66, listener);
		await(() -> orders.containsKey(66));
		assertNull(orders.get(66));

		assertEquals(server.url() + "/mobilepay/unicomwo/notify", CYPlatform.getOrderNotifyUrlForOtherSdk(3));
		assertEquals(server.url() + "/mobilepay/oppo/notify", CYPlatform.getOrderNotifyUrlForOtherSdk(8));
		assertEquals(server.url() + "/mobilepay/uucun/notify", CYPlatform.getOrderNotifyUrlForOtherSdk(12));
		assertNull(CYPlatform.getOrderNotifyUrlForOtherSdk(6));
	}

	@Test
	public void avatarIsUploadedThenFetchedAndCached() throws Exception {
		loginSaved("painter", "pw");
		File picture = new File(game.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CustomAvatarListener listener = results::add;
		CYPlatform platform = CYPlatform.getInstance();
		platform.uploadHeadImage(picture.getPath(), listener);
		await(() -> results.size() == 1);

		String me = platform.getUserInfo().getUserID();
		// The first lookup misses the cache and returns null. After the download reports, the same
		// call returns the cached image.
		assertNull(platform.getCustomHeadImageWithUserId(me, listener));
		await(() -> results.size() == 2);
		assertNotNull(platform.getCustomHeadImageWithUserId(me, listener));

		File empty = new File(game.getCacheDir(), "empty.png");
		empty.createNewFile();
		platform.uploadHeadImage(empty.getPath(), listener);
		await(() -> results.size() == 3);
		// The upload and the download each report 1, and the empty file reports 2.
		assertEquals("[1, 1, 2]", results.toString());
	}
}
