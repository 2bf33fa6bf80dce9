/*
 * Shows a swipeable pager of images whose relative paths and starting index arrive in the
 * launching Intent's extras. Each page inflates item_pager_image and loads its picture through
 * Universal Image Loader from a fixed base URL. A spinner stays visible until the load finishes or
 * fails, and failures are reported in a toast. A ContacterReceiver listening for the
 * "outtimenotice" broadcast is registered in onCreate and must be unregistered in onDestroy.
 */
package com.fenlenia.dgj.activity;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.fenlenia.dgj.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.receiver.ContacterReceiver;

public class MessageDetail extends ActivitySupport {
	private ContacterReceiver receiver;

	private ImageView imageView;
	private ViewPager pager;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;

	private ImageLoader imageLoader = ImageLoader.getInstance(); // Получили
															// экземпляр
															// ImageLoader
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		dgjApplication = getDGJApplication();
		dgjApplication.addActivity(this);
		loginConfig = dgjApplication.getLoginConfig();
		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// activity leaks the receiver.
		receiver = new ContacterReceiver(this, loginConfig);
		IntentFilter filter = new IntentFilter();
		filter.addAction("outtimenotice");
		registerReceiver(receiver, filter);

		findView();
		init();
	}

	protected void findView() {
		pager = (ViewPager) findViewById(R.id.viewPager_msg);
		imageView = (ImageView) findViewById(R.id.im_msgdetail_back);
	}

	protected void init() {
		/**回退*/
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});

		// The Intent must carry extras that include the image array, since getExtras and the
		// adapter's getCount both depend on them. The position falls back to 0 when absent.
		Bundle bundle = getIntent().getExtras();
		String[] imageUrls = bundle
				.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
		int pagerPosition = bundle.getInt(
				"com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at the
		// cost of alpha. The fade-in lasts 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon) // Картинка при пустой URL
				.showImageOnFail(R.drawable.icon_image_fail) // Картинка если ошибка
				// сервиса
				.cacheOnDisc(true) // Кэширование на HDD
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565) // Ну жмем
				.displayer(new FadeInBitmapDisplayer(300)) // Анимация
				.build(); // Создаем!

		// The adapter is attached to the view with id pager, and this reference replaces the one
		// findView set from viewPager_msg.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		pager.setCurrentItem(pagerPosition);
	}

	/**
	 * Each page's key object is its own inflated layout. instantiateItem adds it to the pager,
	 * isViewFromObject matches it by equality, and destroyItem removes it again.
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
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// The page URL is the fixed base plus the array entry, so entries must be relative
			// paths; for example, an entry "a/b.jpg" loads from the base URL followed by a/b.jpg.
			imageLoader.displayImage("http://images.example/" + images[position], imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Maps each failure type to a short Chinese message for the toast. The
							// spinner is hidden on failure as well as on success so it never keeps
							// spinning.
							String message = null;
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
							Toast.makeText(MessageDetail.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			((ViewPager) view).addView(imageLayout, 0);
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
			// Returning null means the pager's own state isn't saved; the activity saves the
			// current position itself in onSaveInstanceState.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 结束时取消广播的注册
	 */
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate; it runs before super.onDestroy while the receiver
		// is still registered.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private final static String STATE_POSITION = "STATE_POSITION";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the visible page index under STATE_POSITION in the saved-state bundle.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}
}
