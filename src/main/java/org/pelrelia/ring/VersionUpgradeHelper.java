/*
 * Offers an in-app upgrade when a newer version code is reported, then downloads the new package
 * and opens it for installation. check builds a helper on the UI thread and shows a prompt;
 * accepting opens a progress dialog and starts the helper's own run on a background thread, which
 * streams the file into the public Downloads folder. Progress and the install intent are sent back
 * through a Handler made in the constructor, and the volatile interceptDownload flag lets the
 * cancel button stop the loop. A forced update offers only updating or ending the process.
 */
package org.pelrelia.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.framework.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class VersionUpgradeHelper implements Runnable
{
	private boolean forceUpdate;
	private String downloadUrl;
	private Activity activity;
	private ProgressBar progressBar;
	private TextView progressText;
	private Handler handler;
	/**
	 * Set by the cancel button on the UI thread and read by the download thread on each loop pass;
	 * volatile makes that write visible across the two threads.
	 */
	private volatile boolean interceptDownload;
	
	private VersionUpgradeHelper(Activity activity, boolean forceUpdate, String url){
		this.activity = activity;
		// The Handler binds to the looper of the constructing thread; check constructs on the UI
		// thread, so work posted from run executes there.
		handler = new Handler();
		downloadUrl = url;
		this.forceUpdate = forceUpdate;
	}

	/**
	 * After this, updateDownloadProgress posts nothing, because its null checks on the views fail.
	 */
	private void onDestroy(){
		activity = null;
		progressBar = null;
		progressText = null;
	}

	/**
	 * Ends the process with System.exit even when no activity is held any more.
	 */
	private void exit(){
		if(activity != null){
			MobclickAgent.onKillProcess(activity);
			activity.finish();
			onDestroy();
		}
		System.exit(0);
	}	

    public static void check(final Activity activity, final OnlineParam param, final int verCode){
    	// Only a strictly greater remote version code shows the prompt; a null param or an equal
    	// code does nothing.
    	if(param != null && param.versionCode > verCode) {
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					VersionUpgradeHelper upgradeManager = new VersionUpgradeHelper(activity, param.isForceUpdate(),
							param.apkURL);
					upgradeManager.alertUpdateDialog();
				}
			});
    		
        }
    }

    private void alertUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("温馨提示");
		builder.setMessage("当前有版本更新，是否需要更新？");
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUpdateAccept();
			}
		});
		
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUpdateCancel();
			}
		});
		// Neither the back key nor a touch outside can dismiss the dialog, so one of the two
		// buttons must be chosen.
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void onUpdateAccept(){
		// Without mounted external storage only a toast appears and the download thread is never
		// started.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			alertDownloadDialog();
			new Thread(this).start();
		} else {
			Toast.makeText(activity, "没有找到外部存储设备(如SD卡)，不能下载！", Toast.LENGTH_LONG).show();
		}
	}

	private void onUpdateCancel(){
		// An optional update just releases references; a forced one reopens a prompt whose choices
		// are updating again or exiting.
		if (!forceUpdate) {
			onDestroy();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("游戏必须升级后才能继续，亲升级吧！");
			builder.setTitle("温馨提示");
			builder.setCancelable(false);
			builder.setPositiveButton("立即更新",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							onUpdateAccept();
						}
					});

			builder.setNegativeButton("退出游戏",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							exit();
						}
					});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}

	private void alertDownloadDialog(){
		LayoutInflater vi = activity.getLayoutInflater();
		View v = vi.inflate(R.layout.layout_update_download, null);
		progressBar = (ProgressBar)v.findViewById(R.id.download_progress);
		progressText = (TextView)v.findViewById(R.id.download_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("游戏版本更新");
		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The loop in run stops at its next pass; the partly written file is kept and no
				// install is started.
				interceptDownload = true;
				if(forceUpdate){
					exit();
				}
			}
		});	

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	@Override
	public void run() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(!dir.exists()){
			dir.mkdirs();
		}
		try {
			URL new_url = new URL(downloadUrl);
			HttpURLConnection huc = (HttpURLConnection)new_url.openConnection();
			huc.addRequestProperty("Connection", "keep-alive");
			huc.setConnectTimeout(5000);
			huc.setReadTimeout(10000);
			huc.connect();

			// Can be -1 when the server sends no length; progress is then never shown, because
			// updateDownloadProgress needs a positive total.
			int totalSize = huc.getContentLength();

			InputStream is = huc.getInputStream();
			File apk = new File(dir, "RingKing.apk");
			// Passing false truncates any earlier file with the same name.
			FileOutputStream fos = new FileOutputStream(apk, false);
			byte[] buffer = new byte[1024];
			int length = 0;
			int downloadSize = 0;

			while(true){
				if(interceptDownload){
					break;
				}
				length = is.read(buffer);

				if(length <= 0){
					break;
				}

				downloadSize += length;
				fos.write(buffer, 0, length);
				updateDownloadProgress(downloadSize, totalSize);

			}
			fos.close();
			is.close();

			if(interceptDownload){
				return;
			}

			// Pushes the bar to 100 percent when the length is known, even if the last read's
			// percentage was already posted.
			updateDownloadProgress(totalSize, totalSize);
			downloadFinish(apk);

		} catch(Exception e){
			LogUtil.log(e);
		}
	}

	private void updateDownloadProgress(int currentSize, int totalSize){
		if(progressBar != null && progressText != null && totalSize > 0) {
			// The float math avoids int overflow in currentSize * 100 on large files; for example,
			// 512 of 2048 bytes gives 25.
			final int progress = (int)(currentSize * 100.0f / totalSize);
			// Posts only when the whole percentage changes, so 1 KB reads don't flood the UI
			// thread.
			if (progress != progressBar.getProgress()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
						progressText.setText(String.format("已为您加载了：%d%c", progress, '%'));
					}
				});
			}
		}
	}

	private void downloadFinish(final File apk){
		final Activity activity = this.activity;
		// The one-second delay lets the final progress update show before the installer screen
		// opens.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				activity.startActivity(it);
				// after the progress updates posted before it
				onDestroy();
			}
		}, 1000L);
	}
}
