/*
 * Plays a video from the "url" extra in landscape, with play, pause and stop buttons and a seek
 * bar that drive a VideoPlayer. onCreate registers a ContacterReceiver for the "outtimenotice"
 * action, which onDestroy unregisters, and then calls findView before init, since init attaches
 * listeners to those views and builds the player from the surface and seek bar. Three flags track
 * state: the first play tap asks for confirmation and streams the url, later taps resume, pause
 * acts only while playing, and stop closes the screen.
 */
package com.fenlenia.dgj.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.listener.VideoPlayer;
import com.fenlenia.dgj.receiver.ContacterReceiver;

/**
 * 视频播放页面
 */
public class VideoPlay extends ActivitySupport {
	// 播放控制器
	private VideoPlayer player;

	// 播放视频地址
	private String url;

	// 播放状态
	private boolean isPlaying = false, isPause = false, isFirstPlay = true;

	private SurfaceView surfaceView;
	// 访问URL播放
	private Button btnPlayUrl;
	// 暂停
	private Button btnPause;
	// 停止
	private Button btnStop;
	// 播放进度条
	private SeekBar skbProgress;
	// Application
	private DGJApplication dgjApplication;
	// LoginConfig
	private LoginConfig loginConfig;

	private ContacterReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		receiver = new ContacterReceiver(this, loginConfig);
		IntentFilter filter = new IntentFilter();
		filter.addAction("outtimenotice");
		// Registration here is paired with unregisterReceiver in onDestroy; removing either leaves
		// the pair unbalanced.
		registerReceiver(receiver, filter);
		findView();
		init();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	protected void findView() {
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView1);
		btnPlayUrl = (Button) this.findViewById(R.id.btnPlayUrl);
		btnPause = (Button) this.findViewById(R.id.btnPause);
		btnStop = (Button) this.findViewById(R.id.btnStop);
		skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
	}

	protected void init() {
		url = getIntent().getStringExtra("url");
		btnPlayUrl.setOnClickListener(new ClickEvent());
		btnPause.setOnClickListener(new ClickEvent());
		btnStop.setOnClickListener(new ClickEvent());
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		player = new VideoPlayer(surfaceView, skbProgress);
	}

	/**
	 * 点击事件
	 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pause is ignored unless playback was started, so a pause before the first play does
			// nothing.
			if (v == btnPause) {
				if (isPlaying) {
					player.pause();
					isPlaying = false;
					isPause = true;
				}
			} else if (v == btnPlayUrl) {
				// Until the user confirms, isFirstPlay stays true, so choosing cancel means the
				// next play tap asks again.
				if (isFirstPlay) {
					new AlertDialog.Builder(VideoPlay.this).setTitle("温馨提示").setMessage("在线播放将消耗大量流量，请确定您的wifi已打开")
							.setNegativeButton("播放", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The flags change only after playUrl is called, so the
									// dialog's cancel path leaves every flag untouched.
									player.playUrl(url);
									isFirstPlay = false;
									isPlaying = true;
								}
							}).setNeutralButton("取消", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				} else {
					// Later taps call play rather than playUrl, resuming the stream already
					// loaded.
					player.play();
					isPlaying = true;
					isPause = false;
				}
			} else if (v == btnStop) {
				player.stop();
				isPause = false;
				isPlaying = false;
				// The flags are reset even though the activity finishes right after.
				isFirstPlay = true;
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		}
	}

	// 播放进度拖动
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The bar position is scaled to the media duration; with max 100, progress 25 and a
			// 200000 duration this stores 50000. It runs for player-driven updates too, since
			// fromUser is not checked.
			this.progress = progress * player.mediaPlayer.getDuration() / seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only when the drag ends, using the last position computed in
			// onProgressChanged.
			player.mediaPlayer.seekTo(progress);
		}
	}

}
