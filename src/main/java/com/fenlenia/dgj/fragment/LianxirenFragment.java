/*
 * Shows the contact list: a fixed "new friends" row if one exists, then the user's friends fetched
 * from the server and sorted by first letter. refresh runs on every resume and whenever the
 * fragment is shown again, posting the login username and token from a background task. The result
 * rebuilds both the application's shared contact map and the adapter's list. Row clicks open
 * either the new-friends screen or a friend's profile with the remark and username.
 */
package com.fenlenia.dgj.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.util.HanziToPinyin;
import com.fenlenia.dgj.activity.AddContactActivity;
import com.fenlenia.dgj.activity.NewFriendsMsgActivity;
import com.fenlenia.dgj.activity.PersonalInformationtwo_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.adapter.ContactAdapter;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.Sidebar;
import com.fenlenia.dgj.ui.User_huanxin;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人标签：新的朋友（未读数）与我的好友（A-Z）
 */
public class LianxirenFragment extends Fragment {
	private ListView listView;
	private ContactAdapter adapter;
	/**
	 * The adapter holds this list as its data, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<User_huanxin> contactList = new ArrayList<User_huanxin>();
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		listView = (ListView) rootView.findViewById(R.id.list);
		adapter = new ContactAdapter(getActivity(), R.layout.row_contact, contactList);
		listView.setAdapter(adapter);
		((Sidebar) rootView.findViewById(R.id.sidebar)).setListView(listView, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User_huanxin user = adapter.getItem(position);
				// The new-friends row is a placeholder user whose username is this marker, not a
				// real friend.
				if ("item_new_friends".equals(user.getUsername())) {
					startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
				} else {
					startActivity(new Intent(getActivity(), PersonalInformationtwo_activity.class)
							.putExtra("remark", user.getRemark()).putExtra("username", user.getUsername()));
				}
				getActivity().overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
			}
		});
		rootView.findViewById(R.id.tv_add_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddContactActivity.class));
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}

	/** 重新取好友列表 */
	public void refresh() {
		new userlianxiren().execute("");
	}

	/** 名字的首字母，非字母为"#" */
	private static String header(String name) {
		List<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name.substring(0, 1));
		String letter = tokens.isEmpty() ? "#" : tokens.get(0).target.substring(0, 1).toUpperCase();
		return letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' ? letter : "#";
	}

	class userlianxiren extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("username", loginConfig.getUsername()));
			list.add(new BasicNameValuePair("token", loginConfig.getApp_token()));
			return MyHttpClient.executeRequest("https://api.example/index.php/friends/friends/friends_list", list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// getActivity() is null once the fragment is detached, so a late result is dropped.
			if (getActivity() == null) {
				return;
			}
			List<User_huanxin> friends = new ArrayList<User_huanxin>();
			try {
				JSONObject jsob = new JSONObject(result);
				// A non-zero status returns early and leaves the current list unchanged.
				if (jsob.getInt("status") != 0) {
					return;
				}
				JSONArray array = jsob.optJSONArray("result");
				// A missing "result" array yields an empty friend list, which still clears the
				// previous friends below.
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject obt = array.getJSONObject(i);
					User_huanxin user = new User_huanxin(obt.getString("username"));
					user.setId(obt.getString("id"));
					user.setNick(obt.getString("nickname"));
					user.setAvatar(obt.getString("avatar"));
					user.setRemark(obt.getString("remark"));
					// The display name falls back from remark to nickname to username. It sets
					// both the shown name and the letter the list sorts on.
					String name = !TextUtils.isEmpty(user.getRemark()) ? user.getRemark()
							: !TextUtils.isEmpty(user.getNick()) ? user.getNick() : user.getUsername();
					user.setLick(name);
					user.setHeader(header(name));
					friends.add(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// Sorting uses only the single header letter. Collections.sort is stable, so friends
			// with the same letter keep the server's order, and "#" sorts before "A" because its
			// character code is lower.
			Collections.sort(friends, new Comparator<User_huanxin>() {
				@Override
				public int compare(User_huanxin lhs, User_huanxin rhs) {
					return lhs.getHeader().compareTo(rhs.getHeader());
				}
			});
			// 内存中的好友以环信id为键，AddContactActivity据此判断已是好友
			Map<String, User_huanxin> contacts = dgjApplication.getContactList();
			// Removes every entry whose key lacks the "item_" prefix, so old friends disappear
			// while placeholder rows such as new friends survive.
			for (Iterator<String> it = contacts.keySet().iterator(); it.hasNext();) {
				if (!it.next().startsWith("item_")) {
					it.remove();
				}
			}
			for (User_huanxin user : friends) {
				// Entries are keyed by the id field, so a repeated id overwrites the earlier map
				// entry while both stay in the visible list.
				contacts.put(user.getId(), user);
			}
			contactList.clear();
			// The new-friends row is added first, so it stays on top, outside the sorted order.
			if (contacts.get("item_new_friends") != null) {
				contactList.add(contacts.get("item_new_friends"));
			}
			contactList.addAll(friends);
			adapter.notifyDataSetChanged();
		}
	}
}
