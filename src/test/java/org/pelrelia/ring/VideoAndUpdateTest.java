/*
 * Drives the helper's video-playback and version-update flows against a RingKing activity under
 * Robolectric, advancing the main looper by hand so posted work and delays run on cue. Video tests
 * build VedioActivity from the intent the helper starts and read the native callbacks that
 * NativeGameShadow records. Update tests store online params as "version|force|apkURL" in the
 * SharedPreferences that the MobclickAgent stub reads. They then click through the AlertDialogs
 * and check the toasts, the downloaded file and the install intent, with a local HttpServer
 * serving the APK bytes.
 */
package org.pelrelia.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvabex.activity.VedioActivity;
import com.sun.net.httpserver.HttpServer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class VideoAndUpdateTest extends GameTestSupport {

	/**
	 * Asks the helper to play a clip and checks that the started intent names the file under
	 * videoName. It then builds the video activity from that same intent, so the activity receives
	 * the extra.
	 */
	private VedioActivity playVideo() {
		helper.playVideo("intro.mp4");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals("intro.mp4", intent.getStringExtra("videoName"));
		return Robolectric.buildActivity(VedioActivity.class, intent).setup().get();
	}

	@Test
	public void videoPlaysToItsEndOrBackAndTellsNative() {
		// Every clip reports 500 ms of media and no preparation delay, so idling 600 ms below
		// carries playback past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		VedioActivity video = playVideo();
		assertFalse(video.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(video.isFinishing());
		// The exact string assumes the static calls list held nothing before this test reached
		// here.
		assertEquals("[onVideoFinish()]", NativeGameShadow.calls.toString());

		video = playVideo();
		video.onBackPressed();
		assertTrue(video.isFinishing());
		// Backing out also finishes the video and reports to native, making a second onVideoFinish
		// and a size of 2.
		assertEquals(2, NativeGameShadow.calls.size());

		// With a 1000 ms delay, nothing is started at once. The intent appears only after the
		// looper has idled the full second.
		helper.setPlayVideoDelay(1000);
		helper.playVideo("intro.mp4");
		assertNull(shadowOf(game).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("intro.mp4", shadowOf(game).getNextStartedActivity().getStringExtra("videoName"));
		// Resetting the delay keeps it from applying to later playVideo calls on the same helper.
		helper.setPlayVideoDelay(0);
	}

	private void keepOnlineParams(String params) {
		// Stores the params under key ringking in the prefs file that MobclickAgent.ONLINE_CONFIG
		// names, where the stub's getConfigParams and updateOnlineConfig read them. commit writes
		// synchronously, so the params are in place before the next call.
		game.getSharedPreferences(MobclickAgent.ONLINE_CONFIG, 0).edit().putString("ringking", params).commit();
	}

	private AlertDialog latestDialog() {
		// ShadowAlertDialog keeps the last dialog shown, so this can still return a dialog after
		// it has been dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void onlineParamsAreReadAtInitAndReReadOnUpdate() {
		// Version code 3 brings up no update offer, whereas 9 in the later tests does.
		keepOnlineParams("3|0|http://127.0.0.1/a.apk");
		helper.initUnitedPlatform();
		assertEquals(3, helper.getOnlineParam().versionCode);
		helper.checkVersionUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(latestDialog());

		keepOnlineParams("4|1|http://127.0.0.1/b.apk");
		// The stub posts the stored params to the registered listener on the main looper, so
		// version 4 only reaches the helper after the idle.
		MobclickAgent.updateOnlineConfig(game);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, helper.getOnlineParam().versionCode);
		assertTrue(helper.getOnlineParam().isForceUpdate());
	}

	@Test
	public void acceptedUpdateDownloadsAndInstallsTheApk() throws Exception {
		// Only the length of this body is compared once it has been downloaded.
		byte[] apk = new byte[5000];
		// Port 0 lets the OS choose a free port, which getAddress reads back to build the APK URL.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/ring.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		files.start();
		try {
			keepOnlineParams("9|0|http://127.0.0.1:" + files.getAddress().getPort() + "/ring.apk");
			helper.initUnitedPlatform();
			// With external storage reported as removed, accepting the offer gives only a toast
			// and no download.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			helper.checkVersionUpdate();
			shadowOf(Looper.getMainLooper()).idle();
			latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("没有找到外部存储设备(如SD卡)，不能下载！", ShadowToast.getTextOfLatestToast());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog download = latestDialog();
			TextView text = (TextView) download.findViewById(R.id.download_text);
			// The progress text is awaited rather than idled to, because the download finishes on
			// its own schedule.
			await(() -> "已为您加载了：100%".equals(text.getText().toString()));
			assertEquals(100, ((ProgressBar) download.findViewById(R.id.download_progress)).getProgress());
			// The APK is expected as RingKing.apk in the public Downloads directory, at the full
			// 5000 bytes served.
			File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RingKing.apk");
			assertEquals(apk.length, saved.length());

			// The install intent is read only after the looper has advanced a second past the
			// finished download.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent install = shadowOf(game).getNextStartedActivity();
			// Installing means an ACTION_VIEW intent of the APK MIME type whose data path is the
			// saved file.
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(saved.getPath(), install.getData().getPath());
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void decliningANormalUpdateClosesButAForcedOneOffersOnlyUpdateOrExit() {
		// With force flag 0, the negative button only dismisses the offer: the latest dialog is
		// still that same, now hidden, offer.
		keepOnlineParams("9|0|http://127.0.0.1/a.apk");
		helper.initUnitedPlatform();
		helper.checkVersionUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog offer = latestDialog();
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());
		assertEquals(offer, latestDialog());

		// With force flag 1, declining brings up a non-cancelable dialog whose two buttons are
		// update now or exit the game.
		keepOnlineParams("9|1|http://127.0.0.1/a.apk");
		helper.initUnitedPlatform();
		helper.checkVersionUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog forced = latestDialog();
		assertEquals("游戏必须升级后才能继续，亲升级吧！", shadowOf(forced).getMessage().toString());
		assertEquals("立即更新", forced.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("退出游戏", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertFalse(shadowOf(forced).isCancelable());
	}

	@Test
	public void onlineParamParsingRefusesShortOrNonNumericData() {
		// Empty input, fewer than three fields or a non-numeric version each give null. A fourth
		// field is kept as other.
		assertNull(OnlineParam.parseFromData(""));
		assertNull(OnlineParam.parseFromData("5|1"));
		assertNull(OnlineParam.parseFromData("five|1|http://x/a.apk"));
		OnlineParam param = OnlineParam.parseFromData("5|1|http://x/a.apk|note");
		assertEquals("http://x/a.apk", param.apkURL);
		assertEquals("note", param.other);
	}
}
