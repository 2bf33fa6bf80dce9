/*
 * Plays a network video onto a SurfaceView and mirrors its state on a SeekBar. playUrl prepares
 * asynchronously, and onPrepared starts playback along with a once-a-second progress update.
 * Buffering sets the secondary progress and completion fills the bar. The display is attached when
 * the surface is created; stop ends the updates and releases the player, after which this instance
 * cannot play again.
 */
package com.fenlenia.dgj.listener;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

/**
 * 视频播放控制器：在SurfaceView上播放网络视频，SeekBar显示播放与缓冲进度
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	public MediaPlayer mediaPlayer;
	private SeekBar skbProgress;
	private Handler handler = new Handler();

	/** 每秒按播放位置刷新进度条 */
	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			// The task reposts itself only while playing, so pausing ends the loop and play()
			// starts it again.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					// Scales the position into the bar's range. For example, with max 100 at 30000
					// ms of 120000 ms, 100*30000/120000 = 25; multiplying first keeps integer
					// precision.
					skbProgress.setProgress(skbProgress.getMax() * mediaPlayer.getCurrentPosition() / duration);
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	public VideoPlayer(SurfaceView surfaceView, SeekBar skbProgress) {
		this.skbProgress = skbProgress;
		surfaceView.getHolder().addCallback(this);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/** 播放网络地址，准备完成后自动开始 */
	public void playUrl(String url) {
		try {
			// reset returns the player to idle, so a new source can be set even after an earlier
			// playUrl.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("VideoPlayer", "播放失败: " + url, e);
		}
	}

	public void play() {
		mediaPlayer.start();
		handler.post(updateProgress);
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		handler.removeCallbacks(updateProgress);
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		skbProgress.setSecondaryProgress(skbProgress.getMax() * percent / 100);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		skbProgress.setProgress(skbProgress.getMax());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
