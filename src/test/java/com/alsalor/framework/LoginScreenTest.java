/*
 * Robolectric tests that open CYLoginActivity through the helper and drive its login, guest,
 * register, password-reset and phone-bind panels. They type into fields and click views, then
 * check toasts, panel visibility and the native callbacks against the local PlatformServer.
 */
package com.alsalor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.pelrelia.ring.NativeGameShadow;
import org.pelrelia.ring.R;
import org.pelrelia.ring.GameTestSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginScreenTest extends GameTestSupport {
	private CYLoginActivity screen;

	/**
	 * Builds the activity from the intent the game started, so each call replaces screen with a
	 * fresh instance.
	 */
	private void open() {
		helper.showLoginActivity();
		screen = Robolectric.buildActivity(CYLoginActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Used where the toast follows a server answer and needs looper rounds before it appears.
	 */
	private void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void accountLoginChecksItsFieldsAndSavesTheAccount() {
		server.addAccount("ringer", "pw1", null);
		open();
		click(R.id.cy_login_login);
		assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
		type(R.id.cy_login_account, "ringer");
		click(R.id.cy_login_login);
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		// Empty fields are refused locally. No request goes out, so no native call is recorded.
		assertTrue(NativeGameShadow.calls.isEmpty());

		// A wrong password reaches the server and produces both the failure callback and a toast.
		type(R.id.cy_login_psw, "wrong");
		click(R.id.cy_login_login);
		awaitCall("onLoginDidFaliure");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		type(R.id.cy_login_psw, "pw1");
		click(R.id.cy_login_login);
		assertEquals("onLoginDidSuccess(ringer)", awaitCall("onLoginDidSuccess"));
		assertTrue(screen.isFinishing());

		NativeGameShadow.calls.clear();
		// The successful login was saved, so a fast login repeats it.
		assertTrue(helper.fastLogin());
		assertEquals("onLoginDidSuccess(ringer)", awaitCall("onLoginDidSuccess"));

		open();
		click(R.id.cy_login_down);
		assertTrue(shown(R.id.account_view));
		ListView history = (ListView) screen.findViewById(R.id.account_listView);
		assertEquals(1, history.getAdapter().getCount());
		// Picking an entry fills the field and closes the list. The arrow then reopens the list,
		// and a second click closes it.
		shadowOf(history).performItemClick(0);
		assertEquals("ringer", ((EditText) screen.findViewById(R.id.cy_login_account)).getText().toString());
		click(R.id.cy_login_down);
		assertTrue(shown(R.id.account_view));
		click(R.id.cy_login_down);
		assertFalse(shown(R.id.account_view));
	}

	@Test
	public void guestButtonShowsOnlyWhereEnabledAndLogsIn() {
		// The guest button follows the guest-login flag as it stands when the screen opens.
		CYPlatform.getInstance().setGuestLogin(false);
		open();
		assertFalse(shown(R.id.cy_login_fastlogin));

		CYPlatform.getInstance().setGuestLogin(true);
		open();
		click(R.id.cy_login_fastlogin);
		awaitCall("onLoginDidSuccess");
		assertTrue(NativeGameShadow.user.isTourist());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void registerChecksItsFieldsThenOffersTheBindPanel() {
		open();
		click(R.id.cy_left_regiest_text);
		// Each row holds the account, the password, the repeat and the expected toast. A 21-letter
		// name and an empty one are both refused.
		String[][] refused = { { "", "a", "a", "用户名不合法" }, { "abcdefghijklmnopqrstu", "a", "a", "用户名不合法" },
				{ "newbie", "", "a", "请输入登陆密码" }, { "newbie", "a", "b", "两次密码不一致" } };
		for (String[] fields : refused) {
			type(R.id.cy_regiest_account, fields[0]);
			type(R.id.cy_regiest_psw, fields[1]);
			type(R.id.cy_regiest_psw_agaiin, fields[2]);
			click(R.id.cy_regiest_regiest);
			assertEquals(fields[3], ShadowToast.getTextOfLatestToast());
		}
		// The account field still holds newbie from the last row.
		type(R.id.cy_regiest_psw, "newbie-pw");
		type(R.id.cy_regiest_psw_agaiin, "newbie-pw");
		click(R.id.cy_regiest_regiest);
		assertEquals("onLoginDidSuccess(newbie)", awaitCall("onLoginDidSuccess"));
		// After registering, the bind offer shows. Bind now opens the bind form, and bind later
		// closes the screen.
		assertTrue(shown(R.id.cy_bind_show_layout));

		click(R.id.cy_show_bind_now);
		assertTrue(shown(R.id.cy_bg_bind));
		screen.goToSHowBindView();
		click(R.id.cy_show_bind_later);
		assertTrue(screen.isFinishing());

		open();
		click(R.id.cy_login_down);
		// The registered account was saved: it is listed once and used by fast login.
		assertEquals(1, ((ListView) screen.findViewById(R.id.account_listView)).getAdapter().getCount());
		NativeGameShadow.calls.clear();
		assertTrue(helper.fastLogin());
		assertEquals("onLoginDidSuccess(newbie)", awaitCall("onLoginDidSuccess"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		server.addAccount("forgetful", "old", "13800138000");
		open();
		click(R.id.cy_left_psw_text);
		type(R.id.cy_psw_account, "forgetful");
		type(R.id.cy_psw_phone, "12345");
		click(R.id.cy_psw_getsms);
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		// A five-digit number is refused before any code is sent.
		assertNull(server.lastCode());

		type(R.id.cy_psw_phone, "13800138000");
		click(R.id.cy_psw_getsms);
		awaitToast("验证码已发送，请注意查收短信");
		type(R.id.cy_psw_sms, server.lastCode());
		click(R.id.cy_psw_find);
		// A correct code opens the reset panel, which shows the account name.
		await(() -> shown(R.id.cy_reset_psw_layout));
		assertEquals("forgetful", ((TextView) screen.findViewById(R.id.cy_reset_account)).getText().toString());

		type(R.id.cy_reset_psw, "new");
		type(R.id.cy_reset_psw_agaiin, "other");
		click(R.id.cy_reset_regiest);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(R.id.cy_reset_psw_agaiin, "new");
		click(R.id.cy_reset_regiest);
		await(() -> screen.isFinishing());

		open();
		type(R.id.cy_login_account, "forgetful");
		type(R.id.cy_login_psw, "new");
		click(R.id.cy_login_login);
		assertEquals("onLoginDidSuccess(forgetful)", awaitCall("onLoginDidSuccess"));
	}

	@Test
	public void bindPhoneNeedsALoginThenBindsAndShowsTheBoundPhone() {
		open();
		click(R.id.cy_left_bind_text);
		assertEquals("请先登录，再继续绑定手机号", ShadowToast.getTextOfLatestToast());
		// Binding without a login shows the toast and keeps the login panel in view.
		assertTrue(shown(R.id.cy_bg_login));

		CYPlatform.getInstance().fastLogin();
		awaitCall("onLoginDidSuccess");
		open();
		click(R.id.cy_left_bind_text);
		assertTrue(shown(R.id.cy_bg_bind));
		type(R.id.cy_bind_phone, "13900139000");
		click(R.id.cy_bind_getsms);
		awaitToast("验证码已发送，请注意短信查收，完成手机号绑定");
		type(R.id.cy_bind_sms, server.lastCode());
		click(R.id.cy_bind_now);
		await(() -> screen.isFinishing());

		CYPlatform.getInstance().fastLogin();
		awaitCall("onLoginDidSuccess");
		open();
		click(R.id.cy_left_bind_text);
		// Once a phone is bound, the panel shows the phone and the nickname instead of the form.
		assertTrue(shown(R.id.cy_bind_already_layout));
		assertEquals("已绑定手机：13900139000", ((TextView) screen.findViewById(R.id.already_phone)).getText().toString());
		assertEquals("昵称：" + NativeGameShadow.user.getNickName(),
				((TextView) screen.findViewById(R.id.already_name)).getText().toString());
	}

	@Test
	public void backWithNobodyLoggedInClosesThePlatform() {
		open();
		click(R.id.back);
		assertTrue(screen.isFinishing());
		// Back with nobody logged in tells the native side that the platform closed.
		assertEquals("onUnitedPlatformClose()", lastCall());
	}
}
