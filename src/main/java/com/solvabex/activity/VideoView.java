/*
 * Plays a video from an asset file descriptor and shows it on this view's surface. setVideo
 * creates, prepares and starts the player at once. The surface callbacks attach and detach its
 * display as the surface comes and goes, and removing the view from its window releases the
 * player. The end of playback is forwarded to the optional OnFinishListener.
 */
package com.solvabex.activity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays an asset video with MediaPlayer on this view's surface and tells the listener when it ends.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	private MediaPlayer player;
	private OnFinishListener listener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	/**
	 * Prepares synchronously, so this blocks the calling thread until the media is ready. The
	 * display is attached when surfaceCreated runs.
	 */
	public void setVideo(AssetFileDescriptor afd) throws IOException {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The descriptor is closed right after setDataSource, so the caller must not use it again.
		afd.close();
		player.prepare();
		player.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// Removes the surface from the player while the surface is gone.
			player.setDisplay(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onVideoFinish();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (player != null) {
			player.release();
			// Set to null so that later surface callbacks skip the released player.
			player = null;
		}
	}
}
