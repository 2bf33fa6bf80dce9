/*
 * Shows SortModel items by name, with a letter header on the first item of each letter group.
 * Sections are char codes: getSectionForPosition returns the first char of an item's sortLetters.
 * getPositionForSection finds the first item whose upper-cased first char equals that code. The
 * list must be sorted by letter, as PinyinComparator does, for each header to appear once per
 * group.
 */
package com.fenlenia.dgj.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;

import java.util.List;

/**
 * 按拼音首字母分组的列表适配器，每组第一项显示字母
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list = null;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 数据变化时刷新列表
	 */
	public void updateListView(List<SortModel> list) {
		// The new list replaces the old reference, and notifyDataSetChanged makes the view redraw
		// from it.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		// list must be non-null; neither the constructor nor updateListView checks it.
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sort_listview, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 该组的第一项显示首字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			// Example: for sortLetters A, A, B, position 1 maps to section 65, whose first
			// position is 0, so its letter is hidden.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(mContent.getName());
		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	/**
	 * 该位置所在组的首字母的char值
	 */
	public int getSectionForPosition(int position) {
		// Each item's sortLetters must be non-empty for charAt(0) to succeed.
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 首字母为section的第一项的位置，没有则为-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public Object[] getSections() {
		// Returns null, so only the two position methods give section information.
		return null;
	}
}
