/*
 * Loads the image from the path extra, downsampled and rotated, and shows it. On confirm it
 * returns the centered square as JPEG bytes, and cancel returns RESULT_CANCELED. If the image
 * cannot be read, the activity finishes at once.
 */
package com.fenlenia.dgj.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.R;

import java.io.ByteArrayOutputStream;

/**
 * 裁剪图片：extra "imgPath" 的图片按 "degree" 旋转后显示，确定时取中间的正方形，
 * 以结果码5003（CROP_IMAGE）和JPEG字节（extra "bitmap"）返回
 */
public class ClipImageActivity extends Activity {
	public static final int CROP_IMAGE = 5003;
	/** 裁剪结果的最大边长 */
	private static final int MAX_SIZE = 640;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clipimage);
		bitmap = loadBitmap(getIntent().getStringExtra("imgPath"), getIntent().getIntExtra("degree", 0));
		// A null path or an undecodable file yields null, so the screen closes with a toast.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.iv_clip_image)).setImageBitmap(bitmap);
		findViewById(R.id.btn_clip_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("bitmap", clip());
				setResult(CROP_IMAGE, data);
				finish();
			}
		});
		findViewById(R.id.btn_clip_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private Bitmap loadBitmap(String path, int degree) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while both halved sides stay at least 640. For example, 3000×2000
		// passes once (1500×1000), then 750×500 fails since 500 < 640, so sample 2 decodes about
		// 1500×1000.
		while (options.outWidth / (sample * 2) >= MAX_SIZE && options.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		// Any multiple of 360, including 0 and negative multiples, skips making a rotated copy.
		if (source == null || degree % 360 == 0) {
			return source;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/** 取中间的正方形，缩到最大边长以内，压成JPEG */
	private byte[] clip() {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The offsets center the square. For example, 1500×1000 gives a 1000 square starting at
		// x=250, y=0, which is then scaled down to 640.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		if (size > MAX_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
