/*
 * Plays the audio at the extra "url" with AutoPlayVoice, starting as soon as the page opens; one
 * button toggles between stop and replay. The status text follows the player: the loading text is
 * set before each play, and onVoiceStart and onVoiceStop switch the state and the button label. A
 * ContacterReceiver for "outtimenotice" is registered for the page's lifetime and dropped in
 * onDestroy.
 */
package com.fenlenia.dgj.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.util.AutoPlayVoice;
import com.fenlenia.dgj.util.OnVoiceStopListener;

/**
 * 通知附带的语音播放页面，播放extra "url"
 */
public class SoundPlayer extends ActivitySupport implements OnVoiceStopListener {

	private ImageView im_back;
	private TextView tv_sound_name, tv_sound_state;
	private Button btn_sound_play;
	private AutoPlayVoice voice;
	private ContacterReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_player);
		receiver = new ContacterReceiver(this, dgjApplication.getLoginConfig());
		registerReceiver(receiver, new IntentFilter("outtimenotice"));
		im_back = (ImageView) findViewById(R.id.btn_sound__back);
		tv_sound_name = (TextView) findViewById(R.id.tv_sound_name);
		tv_sound_state = (TextView) findViewById(R.id.tv_sound_state);
		btn_sound_play = (Button) findViewById(R.id.btn_sound_play);

		String url = getIntent().getStringExtra("url");
		// Shows the part after the last slash. With no slash, lastIndexOf gives -1 and the whole
		// url is shown.
		tv_sound_name.setText(url.substring(url.lastIndexOf('/') + 1));
		voice = new AutoPlayVoice(url, this);
		im_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		btn_sound_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button serves both actions, chosen by isPlaying() at click time.
				if (voice.isPlaying()) {
					voice.stop();
				} else {
					tv_sound_state.setText("加载中...");
					voice.play();
				}
			}
		});
		tv_sound_state.setText("加载中...");
		voice.play();
	}

	@Override
	public void onVoiceStart() {
		tv_sound_state.setText("播放中");
		btn_sound_play.setText("停止");
	}

	@Override
	public void onVoiceStop(AutoPlayVoice voice) {
		tv_sound_state.setText("已停止");
		btn_sound_play.setText("播放");
	}

	@Override
	public void onDestroy() {
		// The unregister pairs with registerReceiver in onCreate; leaving it out would leak the
		// receiver past the page.
		voice.stop();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
