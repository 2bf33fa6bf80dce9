/*
 * Profile page that shows the cached login profile and opens one edit page per field. Each row
 * starts its editor for a result, passing the current value as an extra. When an editor comes back
 * with data, its result code chooses which LoginConfig field to overwrite; the config is then
 * saved through the application and the page redraws. Any saved change sets isChanged, so leaving
 * reports result code 3 to the caller. The static photoImage is the slot AlbumsActivity writes the
 * chosen picture into.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.entity.PhotoImage;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.ImageUtil;
import com.squareup.picasso.Picasso;

/**
 * 我的信息：头像、昵称、真实姓名、性别、个性签名、手机号码，每一行打开对应的修改页面
 */
public class UserInfo extends ActivitySupport {
	/** 相册（AlbumsActivity）选中的图片，打开相册前置为null */
	public static PhotoImage photoImage;

	private LinearLayout btn_back;
	private CircleImageView img_head;
	private RelativeLayout layout_nickname, layout_realname, layout_sex, layout_sign, layout_phone;
	private TextView tv_nickname, tv_realname, tv_sex, tv_sign, tv_phone;
	/**
	 * Edited in place in onActivityResult, then persisted through saveLoginConfig.
	 */
	private LoginConfig loginConfig;
	// 有修改时返回个人中心，让它刷新
	private boolean isChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		loginConfig = getDGJApplication().getLoginConfig();
		findView();
		init();
		showInfo();
	}

	protected void findView() {
		btn_back = (LinearLayout) findViewById(R.id.btn_userinfo_back);
		img_head = (CircleImageView) findViewById(R.id.civ_userinfo_head);
		layout_nickname = (RelativeLayout) findViewById(R.id.rl_userinfo_nickname);
		layout_realname = (RelativeLayout) findViewById(R.id.rl_userinfo_realname);
		layout_sex = (RelativeLayout) findViewById(R.id.rl_userinfo_sex);
		layout_sign = (RelativeLayout) findViewById(R.id.rl_userinfo_sign);
		layout_phone = (RelativeLayout) findViewById(R.id.rl_userinfo_phone);
		tv_nickname = (TextView) findViewById(R.id.tv_userinfo_nickname);
		tv_realname = (TextView) findViewById(R.id.tv_userinfo_realname);
		tv_sex = (TextView) findViewById(R.id.tv_userinfo_sex);
		tv_sign = (TextView) findViewById(R.id.tv_userinfo_sign);
		tv_phone = (TextView) findViewById(R.id.tv_userinfo_phone);
	}

	protected void init() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// The rows use request codes 10, 1, 3, 7 and 5, each with the extra key its editor reads;
		// the phone row sends no extra.
		layout_nickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ModifyNickname.class, "nickname", loginConfig.getNickname(), 10);
			}
		});
		layout_realname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ModifyRealName.class, "realname", loginConfig.getRealname(), 1);
			}
		});
		layout_sex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sex editor gets the display word from sexName, not the server code.
				open(ModifySex.class, "sex", sexName(loginConfig.getSex()), 3);
			}
		});
		layout_sign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ModifySignature.class, "sign", loginConfig.getSignname(), 7);
			}
		});
		layout_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(ModifyPhone.class, null, null, 5);
			}
		});
	}

	private void open(Class<?> cls, String key, String value, int requestCode) {
		// The double-click filter keeps a fast double tap from starting two editor pages.
		if (!AndroidTool.isFastDoubleClick()) {
			Intent intent = new Intent(this, cls);
			// A null key means the editor needs no starting value.
			if (key != null) {
				intent.putExtra(key, value);
			}
			startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
		}
	}

	/** 服务器的性别：0 男，1 女 */
	private static String sexName(String sex) {
		// Accepts both the server code and the display word. Example: "1" or "女" gives 女, while
		// "0", null or any other value gives 男.
		return "1".equals(sex) || "女".equals(sex) ? "女" : "男";
	}

	private void showInfo() {
		tv_nickname.setText(loginConfig.getNickname());
		tv_realname.setText(loginConfig.getRealname());
		tv_sex.setText(sexName(loginConfig.getSex()));
		tv_sign.setText(loginConfig.getSignname());
		tv_phone.setText(loginConfig.getUsername());
		String avatar = loginConfig.getUseravatar();
		// Only a URL that passes ImageUtil.checkImageURL is loaded by Picasso; otherwise the
		// default head icon is set directly.
		if (ImageUtil.checkImageURL(avatar)) {
			Picasso.with(this).load(avatar).placeholder(R.drawable.icon_head).into(img_head);
		} else {
			img_head.setImageResource(R.drawable.icon_head);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An editor that returns without an Intent changes nothing.
		if (data == null) {
			return;
		}
		// 各修改页面只改了服务器，这里把新值记到本地登录信息
		switch (resultCode) {
		// The codes are the same numbers the rows pass as request codes. Phone (5) and any other
		// code hit default and return before anything is saved.
		case 10:
			loginConfig.setNickname(data.getStringExtra("newNickName"));
			break;
		case 1:
			loginConfig.setRealname(data.getStringExtra("newname"));
			break;
		case 3:
			// Converted back to the server code: "女" becomes "1", anything else "0".
			loginConfig.setSex("女".equals(data.getStringExtra("sex")) ? "1" : "0");
			break;
		case 7:
			loginConfig.setSignname(data.getStringExtra("newSign"));
			break;
		default:
			return;
		}
		// Saving, the changed flag and the redraw run only for the four handled codes.
		getDGJApplication().saveLoginConfig(loginConfig);
		isChanged = true;
		showInfo();
	}

	private void back() {
		if (isChanged) {
			// Code 3 with an empty Intent. Without changes no result is set, so the caller gets
			// the default cancelled result.
			setResult(3, new Intent());
		}
		finish();
		overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the key so the hardware back also reports changes and uses the slide
			// animation.
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
