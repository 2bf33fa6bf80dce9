package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Stand-in for afinal's FinalBitmap (net.tsz.afinal), not the real library: it hands the work on
 * to Universal Image Loader. One FinalBitmap is shared, so its settings hold for every caller.
 * If ImageLoader is not yet initialised (DGJApplication normally does it), the first display
 * initialises it with the thread count and maximum size set here; otherwise ImageLoader's own
 * configuration and the view's size decide those.
 */
public class FinalBitmap {
	private static FinalBitmap instance;
	private final Context context;
	private int loadingImage;
	private int threadSize = 3;
	private int maxWidth;
	private int maxHeight;

	private FinalBitmap(Context context) {
		this.context = context;
	}

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap(context.getApplicationContext());
		}
		return instance;
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configBitmapLoadThreadSize(int size) {
		threadSize = size;
		return this;
	}

	public FinalBitmap configBitmapMaxWidth(int width) {
		maxWidth = width;
		return this;
	}

	public FinalBitmap configBitmapMaxHeight(int height) {
		maxHeight = height;
		return this;
	}

	public void display(ImageView view, String url) {
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true);
		if (loadingImage != 0) {
			options.showStubImage(loadingImage).showImageForEmptyUri(loadingImage);
		}
		loader().displayImage(url, view, options.build());
	}

	/** The loading bitmap stays in the view until the image has come (for ever if url is empty). */
	public void display(ImageView view, String url, Bitmap loadingBitmap) {
		view.setImageBitmap(loadingBitmap);
		if (TextUtils.isEmpty(url)) {
			loader().cancelDisplayTask(view);
			return;
		}
		loader().displayImage(url, view, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build());
	}

	private synchronized ImageLoader loader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(threadSize);
			if (maxWidth > 0 && maxHeight > 0) {
				config.memoryCacheExtraOptions(maxWidth, maxHeight);
			}
			loader.init(config.build());
		}
		return loader;
	}
}
