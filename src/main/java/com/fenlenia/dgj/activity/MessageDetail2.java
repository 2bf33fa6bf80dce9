/*
 * Shows one message's time, title and body from the launching intent, plus its attachments. The
 * attachments arrive as a JSON string in the "fileUrl" extra; its imageFile, audioFile and
 * videoFile values are "|"-separated lists of "name+path" entries. getPageUrl splits each list and
 * getFileInfo splits one entry. Images feed a ViewPager whose dot row MyListener keeps in step,
 * while the first audio and video entries become labels that open a player with the base address
 * prefixed to the path. The pager position survives recreation through STATE_POSITION, and the
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.fenlenia.dgj.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;
import com.fenlenia.dgj.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetail2 extends ActivitySupport {
	private TextView tv_time, tv_title, tv_content, tv_title_sound, tv_title_video, tv_sound, tv_video;
	private ViewPager pager;

	private String time, title, content, fileUrl;
	private DGJApplication dgjApplication;
	private ContacterReceiver receiver;
	private LoginConfig loginConfig;
	private ImageView im_back;
	private TextView tv_house;// 帐号所绑定的小区名称
	private FrameLayout frame1;
	/**
	 * Each holds the split list from getPageUrl, or null when fileUrl is absent, is not JSON or
	 * lacks that key.
	 */
	private String[] pageUrls = null;
	private String[] musicUrls = null;
	private String[] videoUrls = null;
	/**
	 * One dot per image, allocated in init before initIndicator fills it; MyListener indexes it by
	 * page position.
	 */
	private ImageView[] indicator_imgs = null;
	/**
	 * Page to show first; stays 0 unless onCreate restores it from savedInstanceState.
	 */
	int pagerPosition = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private static final String STATE_POSITION = "STATE_POSITION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail2);

		dgjApplication = getDGJApplication();
		loginConfig = dgjApplication.getLoginConfig();
		// The receiver listens only for the "outtimenotice" broadcast, and the matching
		// unregisterReceiver call is in onDestroy, so the two must stay paired.
		receiver = new ContacterReceiver(this, loginConfig);
		IntentFilter filter = new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);

		// 恢复的位置需在 init() 设置 ViewPager 之前读取
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		// findView must run before init, because init writes to every view that findView looks up.
		findView();
		init();

	}

	protected void findView() {
		pager = (ViewPager) findViewById(R.id.viewPager_msg);
		tv_house = (TextView) findViewById(R.id.current_house);
		tv_content = (TextView) findViewById(R.id.tv_msg_content);
		tv_time = (TextView) findViewById(R.id.tv_msg_time);
		tv_title = (TextView) findViewById(R.id.msg_title);
		im_back = (ImageView) findViewById(R.id.btn_msg__back);
		tv_sound = (TextView) findViewById(R.id.sound_path);
		tv_video = (TextView) findViewById(R.id.vd_path);
		tv_title_video = (TextView) findViewById(R.id.tv_vd_path);
		tv_title_sound = (TextView) findViewById(R.id.tv_sound_path);
		frame1 = (FrameLayout) findViewById(R.id.frame1);
	}

	protected void init() {
		tv_house.setText(loginConfig.getDefHouse());
		Intent i = getIntent();
		time = i.getStringExtra("sendTime");
		title = i.getStringExtra("title");
		content = i.getStringExtra("content");
		fileUrl = i.getStringExtra("fileUrl");
		// The leading spaces indent the first line of the body, and StringUtil.ToDBC is applied to
		// content before it is shown.
		tv_content.setText("        " + StringUtil.ToDBC(content));
		tv_time.setText(time);
		tv_title.setText(title);
		fileUrl = i.getStringExtra("fileUrl");
		// Each call reparses the same JSON. A missing key gives null for that type only, and an
		// empty value gives a first element equal to "" or null; init hides the matching section
		// in both cases.
		pageUrls = getPageUrl(fileUrl, "imageFile");
		musicUrls = getPageUrl(fileUrl, "audioFile");
		videoUrls = getPageUrl(fileUrl, "videoFile");
		if (pageUrls != null) {
			if (!"".equals(pageUrls[0])) {
				frame1.setVisibility(View.VISIBLE);
				// options must be built before the adapter is set, since every instantiateItem
				// call passes it to the image loader; an empty URI shows the icon drawable and a
				// failed load shows icon_image_fail.
				options = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.icon)
						.showImageOnFail(R.drawable.icon_image_fail)
						.resetViewBeforeLoading(true).cacheOnDisc(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.displayer(new FadeInBitmapDisplayer(300)).build();
				indicator_imgs = new ImageView[pageUrls.length];
				pager.setAdapter(new ImagePagerAdapter(pageUrls));
				// Restores the page saved by onSaveInstanceState, or page 0 on a fresh start.
				pager.setCurrentItem(pagerPosition);
				pager.setOnPageChangeListener(new MyListener());
				initIndicator();
			} else {
				frame1.setVisibility(View.GONE);
			}
		} else {
			frame1.setVisibility(View.GONE);
		}

		if (musicUrls != null) {
			if (!"".equals(musicUrls[0])) {
				// Only the first audio entry is offered, and its name part becomes the label text:
				// "notice.mp3+/up/a.mp3" shows "notice.mp3".
				String name = getFileInfo(musicUrls[0], 0);
				tv_sound.setText(name);
				tv_sound.setEnabled(true);
			} else {
				tv_title_sound.setVisibility(View.GONE);
				tv_sound.setEnabled(false);
			}
		} else {
			tv_title_sound.setVisibility(View.GONE);
			tv_sound.setEnabled(false);
		}
		if (videoUrls != null) {
			if (!"".equals(videoUrls[0])) {
				String name = getFileInfo(videoUrls[0], 0);
				tv_video.setText(name);
				tv_video.setEnabled(true);
			} else {
				tv_title_video.setVisibility(View.GONE);
				tv_video.setEnabled(false);
			}
		} else {
			tv_title_video.setVisibility(View.GONE);
			tv_video.setEnabled(false);
		}

		im_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MessageDetail2.this.finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});

		// Fires only while tv_sound is enabled, which init allows only when musicUrls[0] is a
		// non-empty entry; the path part is appended to the base address and passed as "url" to
		// SoundPlayer.
		tv_sound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(MessageDetail2.this, SoundPlayer.class);
				String url = "http://manage.server.example/"
						+ getFileInfo(musicUrls[0], 1);
				i.putExtra("url", url);
				startActivity(i);
			}
		});

		// Same as the audio label, using videoUrls[0] and VideoPlay.
		tv_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(MessageDetail2.this, VideoPlay.class);
				String url = "http://manage.server.example/"
						+ getFileInfo(videoUrls[0], 1);
				i.putExtra("url", url);
				startActivity(i);
			}
		});

	}

	@Override
	public void onDestroy() {

		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the page index that onCreate reads back before init sets up the pager.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * Adds one 10x10 pixel dot per image to the msg_indicator layout, with margins of 7 at the
	 * sides and 10 above and below, and highlights the first. It fills indicator_imgs, so it must
	 * run after init allocates that array.
	 */
	private void initIndicator() {
		// 初始化下标位指示
		View v = findViewById(R.id.msg_indicator);
		for (int i = 0; i < pageUrls.length; i++) {
			ImageView imgView = new ImageView(this);
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(
					10, 10);
			params_linear.setMargins(7, 10, 7, 10);
			imgView.setLayoutParams(params_linear);
			indicator_imgs[i] = imgView;
			if (i == 0) {
				indicator_imgs[i].setBackgroundResource(R.drawable.dot);
			} else {
				indicator_imgs[i].setBackgroundResource(R.drawable.dot1);
			}
			((ViewGroup) v).addView(indicator_imgs[i]);
		}
	}

	/**
	 * Builds one page per image path on demand and removes it in destroyItem; saveState returns
	 * null, so no adapter state is kept.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// attachToRoot is false because the page is added to the pager by hand at the end of
			// this method.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a page opens MessageDetail with the whole path array and this page's
					// index, so it can start on the same image.
					Intent intent = new Intent(MessageDetail2.this, MessageDetail.class);
					intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", images);
					intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
					startActivity(intent);
				}
			});

			// Paths are relative, so the base address is prefixed. The spinner is shown while
			// loading and hidden on both success and failure.
			imageLoader.displayImage("http://manage.server.example/" + images[position], imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							String message = null;
							// Each listed failure type maps to its own toast text.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "读取图片失败";
								break;
							case DECODING_ERROR:
								message = "图片解析失败";
								break;
							case NETWORK_DENIED:
								message = "网络延迟";
								break;
							case OUT_OF_MEMORY:
								message = "内存不足";
								break;
							case UNKNOWN:
								message = "未知异常";
								break;
							}
							Toast.makeText(MessageDetail2.this, message, Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			((ViewPager) view).addView(imageLayout, 0);
			// The inflated layout itself is the page key, which is why isViewFromObject compares
			// the view with it directly.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	private class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Resets every dot to dot1 and then marks only the selected page with dot, so exactly one
		 * dot is highlighted.
		 */
		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < pageUrls.length; i++) {
				indicator_imgs[i]
						.setBackgroundResource(R.drawable.dot1);
			}
			indicator_imgs[position]
					.setBackgroundResource(R.drawable.dot);
		}
	}

	/**
	 * 从JSON字符串中取出指定类型的文件串，并按"|"拆分为数组
	 * 
	 * @return 拆分后的数组，无法解析时为null
	 */
	protected String[] getPageUrl(String path, String type) {
		// Returns null when path is null or is not valid JSON, or when it has no value for type,
		// since getString throws JSONException for a missing key. Otherwise the value is split:
		// "a+/x.jpg|b+/y.jpg" gives two entries.
		String[] result = null;
		if (path == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(path);

			String pageUrl = jsonObject.getString(type);
			if (pageUrl != "") {
				result = pageUrl.split("\\|");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * 拆分单个文件的字符串（名称+路径）
	 * @param file：4654564565+/df/d/sdf_jpg
	 * @param part：获取拆分后的部分数据(0表示返回文件名，1表示返回路径)
	 * @return 文件名或路径，其他part返回空字符串
	 */
	protected String getFileInfo(String file, int part) {
		String fileName = "";
		// Expects at least one "+". Text after a second "+" is dropped, so "a+b+c" gives the name
		// "a" and the path "b".
		String[] fileInfo = file.split("\\+");
		fileName = fileInfo[0];
		String fileUrl = fileInfo[1];
		switch (part) {
		case 0:
			fileName = fileName;
			break;
		case 1:
			fileName = fileUrl;
			break;
		default:
			fileName = "";
			break;
		}
		return fileName;
	}
}
