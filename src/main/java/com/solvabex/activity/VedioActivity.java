/*
 * Plays the asset named by the "videoName" extra in a VideoView. It tells native code through
 * UnitedPlatFormHelper.onVideoFinish both when playback ends and when the user backs out.
 */
package com.solvabex.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import java.io.IOException;

import org.pelrelia.ring.UnitedPlatFormHelper;

public class VedioActivity extends Activity implements VideoView.OnFinishListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoName = getIntent().getStringExtra("videoName");
		VideoView videoView = new VideoView(this);
		videoView.setOnFinishListener(this);
		try {
			// If the asset cannot be opened, the error is only printed and the view is still shown
			// with no video set.
			AssetFileDescriptor afd = getAssets().openFd(videoName);
			videoView.setVideo(afd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(videoView);
		videoView.setZOrderMediaOverlay(true);		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UnitedPlatFormHelper.onVideoFinish();
	}



	@Override
	public void onVideoFinish() {
		finish();
		UnitedPlatFormHelper.onVideoFinish();
	}

}
