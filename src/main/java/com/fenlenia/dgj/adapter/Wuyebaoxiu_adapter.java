/*
 * Adapts a list of IMMessage items, drawing each as the platform's one-line text row showing
 * getapplyName. A null list reports zero rows.
 */
package com.fenlenia.dgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlenia.dgj.entity.IMMessage;

import java.util.List;

/**
 * 选择对话框（房屋、报修类型、物业公司）的列表，每行显示名称
 */
public class Wuyebaoxiu_adapter extends BaseAdapter {
	/**
	 * Held by reference. getCount allows null, but getItem and getView need a non-null list.
	 */
	private List<IMMessage> list;
	private LayoutInflater inflater;

	public Wuyebaoxiu_adapter(Context context, List<IMMessage> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; only the text is reset for each position.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position).getapplyName());
		return convertView;
	}
}
