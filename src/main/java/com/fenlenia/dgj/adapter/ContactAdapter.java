/*
 * Renders User_huanxin items with a letter header shown only on the first item of each run of
 * equal headers. It implements SectionIndexer by deriving the sections from those headers on every
 * call. getSections collects distinct non-empty headers in list order, and both position methods
 * rebuild that array, so each call is a full pass over the items. The items must already be
 * grouped by header for headers and sections to line up.
 */
package com.fenlenia.dgj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.ui.User_huanxin;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表：按首字母分组（header），显示备注名、头像和未读数
 */
public class ContactAdapter extends ArrayAdapter<User_huanxin> implements SectionIndexer {
	/**
	 * Row layout id from the constructor; getView inflates it for new rows.
	 */
	private int res;

	public ContactAdapter(Context context, int resource, List<User_huanxin> objects) {
		super(context, resource, objects);
		res = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(res, null);
		}
		TextView tv_header = (TextView) convertView.findViewById(R.id.header);
		ImageView iv_avatar = (ImageView) convertView.findViewById(R.id.avatar);
		TextView tv_name = (TextView) convertView.findViewById(R.id.name);
		TextView tv_unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
		User_huanxin user = getItem(position);
		String header = user.getHeader();
		// The header shows when it is non-empty and differs from the previous item's. Example:
		// with headers A, A, B it shows at positions 0 and 2 only.
		if (!TextUtils.isEmpty(header) && (position == 0 || !header.equals(getItem(position - 1).getHeader()))) {
			tv_header.setVisibility(View.VISIBLE);
			tv_header.setText(header);
		} else {
			tv_header.setVisibility(View.GONE);
		}
		// Name precedence: getLick, then getNick, then getUsername.
		if (user.getLick() != null) {
			tv_name.setText(user.getLick());
		} else {
			tv_name.setText(user.getNick() != null ? user.getNick() : user.getUsername());
		}
		// A count of zero or below hides the badge.
		if (user.getUnreadMsgCount() > 0) {
			tv_unread.setVisibility(View.VISIBLE);
			tv_unread.setText(String.valueOf(user.getUnreadMsgCount()));
		} else {
			tv_unread.setVisibility(View.GONE);
		}
		// An empty or null avatar falls back to icon_head; otherwise ImageLoader loads it.
		if (TextUtils.isEmpty(user.getAvatar())) {
			iv_avatar.setImageResource(R.drawable.icon_head);
		} else {
			ImageLoader.getInstance().displayImage(user.getAvatar(), iv_avatar);
		}
		return convertView;
	}

	/** 各分组的首字母，按列表顺序 */
	@Override
	public Object[] getSections() {
		// Order is by first appearance, and a header that reappears later is not added again.
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String header = getItem(i).getHeader();
			if (!TextUtils.isEmpty(header) && !sections.contains(header)) {
				sections.add(header);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		// A section outside the array returns -1.
		if (section < 0 || section >= sections.length) {
			return -1;
		}
		for (int i = 0; i < getCount(); i++) {
			if (sections[section].equals(getItem(i).getHeader())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] sections = getSections();
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(getItem(position).getHeader())) {
				return i;
			}
		}
		// Returns 0 when the item's header matches no section, for example an empty or null
		// header.
		return 0;
	}
}
