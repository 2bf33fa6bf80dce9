/*
 * Queries the device's image store for file paths, newest first, and shows them as thumbnails in a
 * grid. Tapping one hands that picture back to the caller. The path list is filled once in
 * onCreate and then read by both the adapter and the click listener, so a grid position is always
 * the same index in the list. The choice does not travel in an Intent extra: it goes back through
 * the static UserInfo.photoImage together with RESULT_OK, so the caller must read that field in
 * its result handler.
 */
package com.fenlenia.dgj.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenlenia.dgj.entity.PhotoImage;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 相册：列出手机里的图片，点一张后经UserInfo.photoImage交回并关闭
 */
public class AlbumsActivity extends Activity {
	/**
	 * File paths in DATE_ADDED descending order; each index equals the grid position that shows
	 * it.
	 */
	private List<String> list_path = new ArrayList<String>();
	private FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albums_gridview);
		fb = FinalBitmap.create(this);
		// Only the DATA column is requested, so each row yields just a path.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the list empty, which makes the empty notice below visible and the
		// grid show nothing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list_path.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
			}
			cursor.close();
		}
		findViewById(R.id.tv_album_empty).setVisibility(list_path.isEmpty() ? View.VISIBLE : View.GONE);
		GridView gv_album = (GridView) findViewById(R.id.album_gridv);
		gv_album.setAdapter(new AlbumAdapter());
		gv_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is valid because the same list backs the adapter's count.
				UserInfo.photoImage = new PhotoImage(list_path.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	// 返回键
	public void LayoutOnclick(View v) {
		finish();
	}

	class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_path.size();
		}

		@Override
		public Object getItem(int position) {
			return list_path.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumsActivity.this).inflate(R.layout.album_item_images, parent, false);
			}
			fb.display((ImageView) convertView.findViewById(R.id.album_item_gridv), "file://" + list_path.get(position));
			return convertView;
		}
	}
}
