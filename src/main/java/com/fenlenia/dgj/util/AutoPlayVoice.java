package com.fenlenia.dgj.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 语音播放：播放一个语音文件（本地路径或网络地址），开始和结束时通知OnVoiceStopListener
 */
public class AutoPlayVoice implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private String path;
	private OnVoiceStopListener listener;
	private MediaPlayer mediaPlayer;

	public AutoPlayVoice(String path, OnVoiceStopListener listener) {
		this.path = path;
		this.listener = listener;
	}

	public String getPath() {
		return path;
	}

	/** 开始播放，准备完成后开始并通知onVoiceStart；文件无法打开时直接通知onVoiceStop */
	public void play() {
		stop();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("AutoPlayVoice", "播放失败: " + path, e);
			release();
			listener.onVoiceStop(this);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/** 停止播放并通知onVoiceStop */
	public void stop() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			release();
			listener.onVoiceStop(this);
		}
	}

	private void release() {
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		listener.onVoiceStart();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		return true;
	}
}
