/*
 * Shows the user's pending repair requests as a list that can be pulled down to refresh and
 * scrolled to load more, fetched page by page from the repair get_list endpoint with state and
 * type both "1". onActivityCreated looks up the views, wires the listeners and starts the first
 * wuyebaoxiu task. Refresh sets page back to 1 and load-more increments it; onPostExecute then
 * either rebuilds the adapter (page 1) or appends to the shared list. Each row, drawn by qbbaoxiu,
 * holds a nested icongr image grid loaded through FinalBitmap and offers edit and cancel actions.
 * Cancel stores the row's id and position in fields, asks for confirmation, and then shanchumessge
 * calls del_record and removes that row locally when the status is 0.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.BaoXiuXiangQing_activity;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.XiuGaiBaoXiu_activity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 待处理的报修
 */
public class DCLbaoxiu_fragment extends Fragment {
	/**
	 * Root view from onCreateView; findview looks up every child here, so it can only run after
	 * onCreateView has returned.
	 */
	private View view_daichuli;
	private AutoListView alv_listview;

	private TextView tv_text;
	/** 保存的数据 */
	private List<IMMessage> list;
	/** 下拉的page */
	private int page = 1;
	/**
	 * Created only when page 1 returns results; later pages and deletions call
	 * notifyDataSetChanged on it, so it stays null until the first successful load.
	 */
	private qbbaoxiu baoxiiu;
	/** 下面的Gone */
	private View view_nomessge;
	/**
	 * One FinalBitmap shared by every image grid; each icongr constructor applies the same
	 * settings to it again.
	 */
	private FinalBitmap fb;
	/**
	 * Placeholder shown while grid images load, decoded once in findview and reused by every grid
	 * cell.
	 */
	private Bitmap bitmap;
	private static final String TAG = "DCLbaoxiu_fragment";
	/** 要删除的报修记录的id */
	private String deleteId = "";
	/**
	 * Supplies the token and username for both requests; set in init, which must run before any
	 * task executes.
	 */
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;
	/**
	 * Paired with deleteId: both are set by a row's cancel click and read after the server
	 * confirms the deletion.
	 */
	private int deletePosition = 0;
	/**
	 * Public static flag; onResume reloads only while it is true, and onActivityCreated resets it
	 * to false.
	 */
	public static boolean isonResume = false;
	// 判断显示dialog
	private boolean iscpd2 = true;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view_daichuli = inflater.inflate(R.layout.wuyebaoxiu_listview, null);
		return view_daichuli;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: findview creates the list and listeners, and init loads loginConfig for
		// doInBackground; both must finish before the first task runs, and iscpd2 = true makes
		// that first load show the dialog.
		findview();
		init();
		isonResume = false;
		iscpd2 = true;
		new wuyebaoxiu().execute("");
	}

	private void findview() {
		list = new ArrayList<IMMessage>();
		tv_text = (TextView) view_daichuli.findViewById(R.id.tv_textview);
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_loading);
		tv_text.setText("您暂时没有\"待处理\"的报修记录");
		view_nomessge = view_daichuli.findViewById(R.id.ll_nomessge);
		alv_listview = (AutoListView) view_daichuli
				.findViewById(R.id.alv_wuyebaoxiu);
		fb = FinalBitmap.create(getActivity());
		alv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 and positions past list.size() are not data rows here, so they only
				// end the refresh or load state; for data rows the index is position - 1, e.g.
				// tapping position 3 opens the details of list.get(2).
				if (position == 0) {
					alv_listview.onRefreshComplete();
				} else if (position > list.size()) {
					alv_listview.onLoadComplete();
				} else {
					Intent intent = new Intent();
					intent.putExtra("id", list.get(position - 1).getUserid());
					intent.setClass(getActivity(),
							BaoXiuXiangQing_activity.class);
					startActivity(intent);
				}
			}
		});
		alv_listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-down refresh shows no progress dialog and restarts at page 1, so
				// onPostExecute clears the list before refilling it.
				iscpd2 = false;
				page = 1;
				new wuyebaoxiu().execute("");
			}
		});
		alv_listview.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad() {
				iscpd2 = false;
				// Load-more asks for the next page; its rows are appended to the existing list.
				page++;
				new wuyebaoxiu().execute("");
			}
		});
	}

	protected void init() {
		// Requires the fragment to be attached, because it reads the Application through
		// getActivity().
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
	}

	/**
	 * 加载待处理的报修列表
	 */
	class wuyebaoxiu extends AsyncTask<String, Void, String> {
		/** 加载时显示的dialog */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(getActivity());

		public wuyebaoxiu() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown only for the first load and for onResume reloads; refresh and load-more rely
			// on the list's own indicators instead.
			if (iscpd2) {
				cpd.setMessage("加载中 ...");
				cpd.setCanceledOnTouchOutside(false);
				cpd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/get_list";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token", loginConfig
					.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username", loginConfig
					.getUsername());
			Log.i(TAG, "username:" + loginConfig.getUsername());
			NameValuePair npstate = new BasicNameValuePair("state", "1");
			NameValuePair nptype = new BasicNameValuePair("type", "1");
			// The page is sent as a decimal string, e.g. page 2 becomes "2".
			NameValuePair nppage = new BasicNameValuePair("page", page + "");
			param.add(npstate);
			param.add(nppage);
			param.add(nptype);
			param.add(npusername);
			param.add(nptoken);
			// The response body comes back as a string; onPostExecute treats null or empty as no
			// data.
			return MyHttpClient.executeRequest("https://service.example" + url, param);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// dismiss runs even when the dialog was never shown, which is the case for refresh and
			// load-more.
			if (cpd != null) {
				cpd.dismiss();
			}
			Log.i(TAG, "httpsdcl:" + result);
			if (result != null && !result.equals("")) {
				// Clearing before parsing makes a page-1 result replace the list rather than
				// append to it.
				if (page == 1) {
					list.clear();
				}
				try {
					JSONObject jsobt = new JSONObject(result);
					if (jsobt.has("result")) {
						// The value is first checked as a non-empty string; if it is not a JSON
						// array, getJSONArray throws and the catch block ends the refresh and load
						// states.
						String resultText = jsobt.getString("result");
						if (resultText != null && !resultText.equals("")) {
							JSONArray array = jsobt.getJSONArray("result");
							if (!array.equals("") && array != null) {
								int count = array.length();
								view_nomessge.setVisibility(View.GONE);
								alv_listview.setVisibility(View.VISIBLE);
								// Each element becomes one IMMessage: appointmenttime and
								// quantertime form the row's time text, question is the title,
								// room_name the room, and id is the record id used for details,
								// edit and delete. Keys that are missing leave that field unset.
								for (int i1 = 0; i1 < count; i1++) {
									JSONObject obt = array.getJSONObject(i1);
									IMMessage newMessage = new IMMessage();
									if (obt.has("appointmenttime")) {
										newMessage.setreciveTime(obt
												.getString("appointmenttime"));
									}
									if (obt.has("quantertime")) {
										newMessage.setTime(obt
												.getString("quantertime"));
									}
									if (obt.has("question")) {
										newMessage.setusername(obt
												.getString("question"));
									}
									if (obt.has("state5")) {
										newMessage.setapplyNum(obt
												.getString("state5"));
									}
									if (obt.has("room_name")) {
										newMessage.setroomid(obt.getString("room_name"));
									}
									if (obt.has("evaluate_level")) {
										newMessage.setapplyType(obt
												.getString("evaluate_level"));
									}
									if (obt.has("evaluate_content")) {
										newMessage.sethousename("evaluate_content");
									}
									if (obt.has("id")) {
										newMessage.setUserid(obt
												.getString("id"));
									}
									// pics_path is read as an array of image paths; getView hands
									// this list to an icongr grid.
									if (obt.has("pics_path")) {
										String pics = obt
												.getString("pics_path");
										if (!pics.equals("") && pics != null) {
											JSONArray jsary = obt
													.getJSONArray("pics_path");
											List<String> list_path = new ArrayList<String>();
											for (int j = 0; j < jsary.length(); j++) {
												String path = jsary
														.getString(j);
												list_path.add(path);
											}
											newMessage.setList(list_path);
										}
									}
									list.add(newMessage);
								}
								// A page with fewer than 10 items passes 5 to setResultSize; on
								// page 1 this is then overridden by list.size(), e.g. 4 items end
								// with setResultSize(4).
								if (count < 10) {
									alv_listview.setResultSize(5);
								}
								// Page 1 builds a new adapter over the same list object, so later
								// appends show up through notifyDataSetChanged. Later pages call
								// setTop(list.size() - count), e.g. 20 old rows plus 7 new gives
								// 27 - 7 = 20.
								if (page == 1) {
									baoxiiu = new qbbaoxiu(list);
									alv_listview.setAdapter(baoxiiu);
									alv_listview.onRefreshComplete();
									alv_listview.setResultSize(list.size());
								} else {
									baoxiiu.notifyDataSetChanged();
									alv_listview.onLoadComplete();
									alv_listview.setTop(list.size() - count);

								}
							} else {
								if (page == 0) {
									alv_listview.setVisibility(View.GONE);
									view_nomessge.setVisibility(View.VISIBLE);
								} else {
									alv_listview.setResultSize(5);
									alv_listview.onLoadComplete();
								}
							}
						} else {
							// An empty result on page 1 swaps the list for the empty-state view;
							// on later pages it only ends the loading footer.
							if (page == 1) {
								alv_listview.setVisibility(View.GONE);
								view_nomessge.setVisibility(View.VISIBLE);
							} else {
								alv_listview.setResultSize(5);
								alv_listview.onLoadComplete();
							}
						}
					}
				} catch (JSONException e) {
					// On a parse failure the adapter is refreshed if one exists, and both
					// indicators are ended so the list does not stay in a loading state.
					e.printStackTrace();
					if (baoxiiu != null) {
						baoxiiu.notifyDataSetChanged();
					}
					alv_listview.onRefreshComplete();
					alv_listview.onLoadComplete();
				}

			} else {

				// A null or empty response is handled the same way as an empty result.
				if (page == 1) {
					alv_listview.setVisibility(View.GONE);
					view_nomessge.setVisibility(View.VISIBLE);
				} else {
					alv_listview.setResultSize(5);
					alv_listview.onLoadComplete();
				}
			}

		}
	}

	/***
	 * 待处理报修列表的adapter
	 */
	class qbbaoxiu extends BaseAdapter {
		/**
		 * The same List object as the fragment's list field, so appends and removals made there
		 * appear after a notify.
		 */
		List<IMMessage> list_messge;

		public qbbaoxiu(List<IMMessage> list_messge) {
			super();
			this.list_messge = list_messge;
		}

		@Override
		public int getCount() {
			return list_messge == null ? 0 : list_messge.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and their views cached in the tag; recycled rows reuse the
			// holder, so every visibility and text value below is set again on each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.wuyebaoxiu_liebiao_item, null);
				// 状态图标
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_imagegenghuan);
				holder.gv_image = (GridView) convertView
						.findViewById(R.id.gv_image_icon);
				// “预约时间”的text
				holder.tv_time_text = (TextView) convertView
						.findViewById(R.id.tv_time_labe);
				// 标题
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.textView2);
				// item 时间
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				// 取消的点击
				holder.view_click = convertView.findViewById(R.id.ll_onclick);
				// 评分
				holder.view_pingfen = convertView
						.findViewById(R.id.ll_pingfen_esp);
				// 预约时间和评分公用一个id
				holder.view_xianshi = convertView.findViewById(R.id.ll_pingfen);
				// 编辑的id
				holder.view_bianji = convertView.findViewById(R.id.ll_bianji);
				// 房间名
				holder.tv_usertitle = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.tv_usertitle = (TextView) convertView
						.findViewById(R.id.textView1);
				// 页面点击
				holder.tv_yemian = (TextView) convertView
						.findViewById(R.id.tv_yemiandianji);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.view_bianji.setVisibility(View.VISIBLE);
			holder.iv_icon.setImageResource(R.drawable.icon_treat);
			holder.iv_icon.setVisibility(View.VISIBLE);
			holder.tv_yemian.setText("我要取消");
			holder.view_pingfen.setVisibility(View.GONE);
			holder.view_xianshi.setVisibility(View.VISIBLE);
			holder.tv_time_text.setText("预约时间：  ");
			holder.tv_title.setText(list_messge.get(position).getusername());
			Log.i(TAG, "eesp" + holder.tv_title.getText().toString());
			holder.tv_time.setText(list_messge.get(position).getreciveTime()
					+ " " + list_messge.get(position).getTime());
			holder.iv_icon.setImageResource(R.drawable.icon_treat);
			holder.iv_icon.setVisibility(View.VISIBLE);
			// A new icongr is built on every bind from the fragment list at the same index; its
			// constructor reconfigures fb each time.
			icongr adbter = new icongr(list.get(position).getList());
			holder.gv_image.setAdapter(adbter);
			holder.tv_usertitle.setText(list.get(position).getroomid());
			// Edit opens XiuGaiBaoXiu_activity with the record id under "id" and request code 100.
			holder.view_bianji.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(getActivity(),
							XiuGaiBaoXiu_activity.class);
					intent.putExtra("id", list.get(position).getUserid());
					intent.putExtras(bundle);
					startActivityForResult(intent, 100);
				}
			});
			// Captures this bind's position. The id and position are stored in fields before
			// confirmation, so only one delete can be pending, and a second cancel tap overwrites
			// the first.
			holder.view_click.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteId = list.get(position).getUserid();
					deletePosition = position;
					showdilage();
				}
			});
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_icon;
			private TextView tv_time_text, tv_title, tv_time,
					tv_usertitle, tv_yemian;
			/** 编辑 */
			private View view_bianji;
			/** 评分 */
			private View view_pingfen;
			/** 预约时间 */
			private View view_xianshi;
			// 点击
			private View view_click;
			private GridView gv_image;

		}
	}

	/***
	 * 删除确认的dialog
	 */
	private void showdilage() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.shanchu_dialog, null);
		TextView tv_shi = (TextView) layout.findViewById(R.id.tv_shi);
		TextView tv_fou = (TextView) layout.findViewById(R.id.tv_fou);
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		// The custom layout is set on the dialog's window only after show().
		dialog.show();
		dialog.getWindow().setContentView(layout);
		tv_shi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming starts the delete task, which reads deleteId when it runs in the
				// background.
				new shanchumessge().execute("");
			}
		});

		tv_fou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	class shanchumessge extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/del_record";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token", loginConfig
					.getApp_token());
			// Only the token and the stored record id are sent.
			NameValuePair npid = new BasicNameValuePair("id", deleteId);
			param.add(nptoken);
			param.add(npid);
			return MyHttpClient.executeRequest("https://service.example" + url, param);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(TAG, "essp:" + result);
			try {
				JSONObject obje = new JSONObject(result);
				int status = obje.getInt("status");
				// Status 0 counts as success: the row at the stored position is removed
				// (cancelling the third row removes index 2), the fields are reset, and the
				// empty-state view appears once the list is empty. Any other status shows nothing.
				if (status == 0) {
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT)
							.show();
					list.remove(deletePosition);
					deleteId = "";
					deletePosition = 0;
					baoxiiu.notifyDataSetChanged();
					if (list == null || list.size() == 0) {
						view_nomessge.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adapter for one row's image grid; its list field shadows the fragment's list, so list here
	 * means that row's image paths.
	 */
	class icongr extends BaseAdapter {

		List<String> list;

		public icongr(List<String> list) {
			super();
			this.list = list;
			// FinalBitmap is limited to 3 loading threads and images no larger than 480 by 480.
			fb.configBitmapLoadThreadSize(3);
			fb.configBitmapMaxHeight(480);
			fb.configBitmapMaxWidth(480);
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
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder hodler = null;
			if (convertView == null) {
				hodler = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.icon_greadview, null);
				hodler.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_grimage);
				convertView.setTag(hodler);
			} else {
				hodler = (ViewHolder) convertView.getTag();
			}
			// Tapping an image opens Imageviewhuadong_activity with the tapped index under "code"
			// and every path under "image". The cast holds because onPostExecute builds each path
			// list as an ArrayList.
			hodler.iv_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							Imageviewhuadong_activity.class);
					intent.putExtra("code", position);
					intent.putStringArrayListExtra("image", (ArrayList<String>) list);
					startActivity(intent);
				}
			});
			// Loads the path asynchronously into the cell and shows the shared placeholder until
			// the image arrives.
			fb.display(hodler.iv_image, list.get(position), bitmap);
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_image;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reload shows the progress dialog and uses the current page value.
		if (isonResume) {
			iscpd2 = true;
			new wuyebaoxiu().execute("");
		}
	}
}
