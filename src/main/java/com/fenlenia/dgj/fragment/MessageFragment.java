/*
 * Lists the push messages stored locally for the logged-in user and the current room, with public
 * messages first and a red dot on unread ones. The list reloads on resume, on becoming visible and
 * on every broadcast the receiver hears. The receiver is registered only between onResume and
 * onPause. Tapping a row marks it read in the database, then opens either the authorization
 * approval screen or the message detail screen.
 */
package com.fenlenia.dgj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenia.dgj.activity.AccreditMessage;
import com.fenlenia.dgj.activity.Gonggaomessge_activity;
import com.fenlenia.dgj.activity.MessageDetail2;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBAdapter;
import com.fenlenia.dgj.db.HashMapList;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息标签：本机收到的推送消息（公共消息与个人消息），未读的带红点
 */
public class MessageFragment extends Fragment {

	private View coView;
	private ListView lv_message;
	private TextView tv_no_message;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	/**
	 * Shared by the adapter, the click handler and notifyFragmentData; its positions are the list
	 * row positions.
	 */
	private List<HashMap<String, Object>> msgLists = new ArrayList<HashMap<String, Object>>();
	private MessageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		coView = inflater.inflate(R.layout.fragment_message, container, false);
		lv_message = (ListView) coView.findViewById(R.id.lv_message);
		tv_no_message = (TextView) coView.findViewById(R.id.tv_no_message);
		adapter = new MessageAdapter();
		lv_message.setAdapter(adapter);
		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMessage(msgLists.get(position));
			}
		});
		coView.findViewById(R.id.btn_msg_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Gonggaomessge_activity.class));
				getActivity().overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
			}
		});
		return coView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// notifyFragmentData needs this field. onResume always follows onActivityCreated, so the
		// first reload finds it set.
		dgjApplication = (DGJApplication) getActivity().getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("roster.newmessage");
		filter.addAction("newofflinemessage");
		filter.addAction("outtimenotice");
		// Broadcasts sent while the fragment is paused are not heard, but the next onResume
		// reloads from the database anyway.
		getActivity().registerReceiver(receiver, filter);
		notifyFragmentData();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			notifyFragmentData();
		}
	}

	/** 重新读取当前房间的消息：公共消息在前，个人消息在后 */
	public void notifyFragmentData() {
		// The login config is re-read each time because the current room can change, for example
		// after clearRoomInfo in the receiver.
		loginConfig = dgjApplication.getLoginConfig();
		String username = loginConfig.getUsername();
		String roomid = loginConfig.getCurrentRoomId();
		msgLists.clear();
		// The order of the two queries puts public messages ahead of personal ones.
		msgLists.addAll(HashMapList.query(username, "公共消息", roomid));
		msgLists.addAll(HashMapList.query(username, "", roomid));
		adapter.notifyDataSetChanged();
		// The empty-state text shows only when both queries return nothing.
		tv_no_message.setVisibility(msgLists.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** 标为已读后打开：住房授权申请进入审批页，其他消息进入详情页 */
	private void openMessage(HashMap<String, Object> msg) {
		// The message is marked read before the screen opens, so the reload in onResume on return
		// no longer shows its dot.
		DBAdapter.update((String) msg.get("uuid"));
		Intent i;
		// Rows whose houseName equals this text go to the approval screen with the applicant
		// fields. All others go to the detail screen with the file value.
		if ("申请授权".equals(msg.get("houseName"))) {
			i = new Intent(getActivity(), AccreditMessage.class);
			i.putExtra("id", (String) msg.get("uuid"));
			i.putExtra("cellName", (String) msg.get("cellName"));
			i.putExtra("applyName", (String) msg.get("applyName"));
			i.putExtra("applyNum", (String) msg.get("applyNum"));
			i.putExtra("applyType", (String) msg.get("applyType"));
			i.putExtra("dispose", (String) msg.get("dispose"));
		} else {
			i = new Intent(getActivity(), MessageDetail2.class);
			i.putExtra("fileUrl", (String) msg.get("file"));
		}
		// Title, time and content are passed to whichever screen was chosen.
		i.putExtra("title", (String) msg.get("title"));
		i.putExtra("sendTime", (String) msg.get("sendTime"));
		i.putExtra("content", (String) msg.get("content"));
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 当前房间的权限被收回：清除房间信息，列表随之清空
			if ("outtimenotice".equals(intent.getAction())
					&& loginConfig.getCurrentRoomId().equals(intent.getStringExtra("roomid"))) {
				ToastUtils.showToast(context, getResources().getString(R.string.msg_takeoutroom1));
				dgjApplication.clearRoomInfo(loginConfig);
			}
			notifyFragmentData();
		}
	};

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgLists.size();
		}

		@Override
		public Object getItem(int position) {
			return msgLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is offered, and every field is
			// set again below so no earlier message's data remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.message_item, parent, false);
			}
			HashMap<String, Object> msg = msgLists.get(position);
			((TextView) convertView.findViewById(R.id.msg_title)).setText((String) msg.get("title"));
			((TextView) convertView.findViewById(R.id.msg_time)).setText((String) msg.get("sendTime"));
			((TextView) convertView.findViewById(R.id.msg_content)).setText((String) msg.get("content"));
			// Only a readMessage value of the string "0" shows the dot. INVISIBLE rather than GONE
			// keeps each row's layout the same.
			convertView.findViewById(R.id.iv_unread).setVisibility(
					"0".equals(msg.get("readMessage")) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
