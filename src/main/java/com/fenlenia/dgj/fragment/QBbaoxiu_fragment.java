/*
 * Shows a paged list of the logged-in user's repair records, fetched from a remote endpoint and
 * drawn in an AutoListView with pull-to-refresh and load-more. onActivityCreated wires the views
 * and reads the LoginConfig. Every onStart then resets page to 1 and runs wuyebaoxiu, whose
 * onPostExecute parses the JSON into IMMessage objects in the shared list field. Page 1 replaces
 * the list and installs a new qbbaoxiu adapter, while later pages append to it and notify that
 * adapter. Each row nests an icongr adapter over its picture paths, loaded through the shared
 * FinalBitmap. Tapping a state "1" row's action area stores deleteId and deletePosition, then
 * showdilage asks for confirmation and shanchumessge sends the delete and removes that entry.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.BaoXiuXiangQing_activity;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.Userpingjia_activity;
import com.fenlenia.dgj.activity.XiuGaiBaoXiu_activity;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;
import com.fenlenia.dgj.view.AutoListView.OnLoadListener;
import com.fenlenia.dgj.view.AutoListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QBbaoxiu_fragment extends Fragment {
	/**
	 * Root layout inflated in onCreateView; findview looks up every child view through it, so it
	 * must be set before onActivityCreated runs.
	 */
	View view_baoxiu;
	private AutoListView alv_listview;
	/**
	 * Records shown by qbbaoxiu; this same instance is handed to the adapter, so clearing or
	 * appending here changes what the list displays once the adapter is notified.
	 */
	private List<IMMessage> list;
	private qbbaoxiu baoxiiu;
	private FinalBitmap fb;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	private EditText et_content;
	/**
	 * Id and adapter position of the record awaiting delete confirmation, set by the row click
	 * handler and read by shanchumessge; reset to "" and 0 after a successful delete.
	 */
	private String deleteId = "";
	private int deletePosition = 0;
	/**
	 * Placeholder decoded once in findview and passed to every FinalBitmap display call while a
	 * picture is loading.
	 */
	private Bitmap bitmap;
	/**
	 * One-based page number sent as the "page" parameter; onStart and pull-to-refresh reset it to
	 * 1, load-more increments it before requesting, and onPostExecute reads it to choose between
	 * replacing and appending.
	 */
	private int page = 1;
	View view_nomessge;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout parameters are not resolved against
		// container.
		view_baoxiu = inflater.inflate(R.layout.qbbaoxiuxinxi, null);
		return view_baoxiu;
	}
	TextView tv_text;
	@Override
	public void onStart() {
		super.onStart();
		// Reloading from page 1 on every start means that returning from the detail, edit or
		// review screens refreshes the whole list.
		page = 1;
		new wuyebaoxiu().execute("");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findview();
		init();
	}

	private void findview() {
		// onStart follows onActivityCreated in the fragment lifecycle, so the first wuyebaoxiu
		// always finds this list and loginConfig already set.
		list = new ArrayList<IMMessage>();
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_loading);
		tv_text = (TextView) view_baoxiu.findViewById(R.id.tv_textview);
		tv_text.setText("您还没有物业报修单");
		view_nomessge = view_baoxiu.findViewById(R.id.ll_nomessge);
		alv_listview = (AutoListView) view_baoxiu
				.findViewById(R.id.alv_wuyebaoxiu);
		alv_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header row, positions past the data are the footer
				if (position == 0) {
					alv_listview.onRefreshComplete();
					return;
				} else if (position > list.size()) {
					alv_listview.onLoadComplete();
					return;
				}
				Intent intent = new Intent();
				// Rows are offset by one for the header, so row 1 maps to list index 0; the detail
				// screen receives the record id, which is stored through setUserid.
				intent.putExtra("id", list.get(position - 1).getUserid());
				intent.setClass(getActivity(), BaoXiuXiangQing_activity.class);
				startActivity(intent);
			}
		});
		alv_listview.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				// Incremented before the request, so the response to this call is appended rather
				// than replacing the list.
				page = page + 1;
				new wuyebaoxiu().execute("");

			}
		});
		alv_listview.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				page = 1;
				new wuyebaoxiu().execute("");
			}
		});
		// Created once here; icongr's constructor reconfigures it each time a row's picture grid
		// is bound.
		fb = FinalBitmap.create(getActivity());
	}

	protected void init() {
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
	}

	private void showdilage() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.shanchu_dialog, null);
		TextView tv_shi = (TextView) layout.findViewById(R.id.tv_shi);
		TextView tv_fou = (TextView) layout.findViewById(R.id.tv_fou);
		// The custom layout is set on the window only after show(), because AlertDialog installs
		// its own content when first shown and would otherwise replace it.
		final Dialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);
		tv_shi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming closes the dialog and starts the delete for the record held in
				// deleteId and deletePosition.
				dialog.dismiss();
				new shanchumessge().execute("");
			}
		});
		tv_fou.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Posts the token and deleteId to the delete endpoint on a background thread, then on the UI
	 * thread removes the entry at deletePosition when the response status is 0.
	 */
	class shanchumessge extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "https://api.example/index.php/repair/repair/del_record";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npid = new BasicNameValuePair("id", deleteId);
			list.add(nptoken);
			list.add(npid);
			return MyHttpClient.executeRequest(url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("amp", "essp:" + result);
			try {
				JSONObject obt = new JSONObject(result);
				int status = obt.getInt("status");
				// Only status 0 changes local state; any other status leaves the list and the
				// stored delete target untouched, and malformed JSON is only logged.
				if (status == 0) {
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
					// Here list resolves to the fragment's record list, because the NameValuePair
					// list is local to doInBackground. Removing by index works because
					// deletePosition is an adapter index with no header offset.
					list.remove(deletePosition);
					deleteId = "";
					deletePosition = 0;
					baoxiiu.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adapter over the record list; getView switches each row's status icon, action label and
	 * visible sections on the record's applyNum value.
	 */
	class qbbaoxiu extends BaseAdapter {
		List<IMMessage> list_messge;

		public qbbaoxiu(List<IMMessage> list_messge) {
			this.list_messge = list_messge;
		}

		@Override
		public int getCount() {
			return list_messge.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the record; the click handlers read list
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.wuyebaoxiu_liebiao_item, null);
				holder.view_click = convertView.findViewById(R.id.ll_onclick);
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_imagegenghuan);
				holder.gv_image = (GridView) convertView
						.findViewById(R.id.gv_image_icon);
				holder.tv_time_text = (TextView) convertView
						.findViewById(R.id.tv_time_labe);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_usertitle = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.view_pingfen = convertView
						.findViewById(R.id.ll_pingfen_esp);
				holder.tv_userpinglun = (TextView) convertView
						.findViewById(R.id.tv_userpinglun);
				holder.rb_xinxin = (RatingBar) convertView
						.findViewById(R.id.page_nuber);
				holder.tv_yemian = (TextView) convertView
						.findViewById(R.id.tv_yemiandianji);
				holder.view_xianshi = convertView.findViewById(R.id.ll_pingfen);
				holder.view_bianji = convertView.findViewById(R.id.ll_bianji);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads from the fragment's list, which is the same object as list_messge because
			// wuyebaoxiu passes it to the constructor.
			final IMMessage imsg = list.get(position);
			if (imsg != null) {
				holder.tv_time_text.setText("预约时间：");
				holder.tv_title.setText(imsg.getusername());
				holder.tv_time.setText(imsg.getreciveTime() + " "
						+ imsg.getTime());
				// Each branch sets the visibility of every section it relies on, so a recycled row
				// does not keep the layout of its previous state; only "1" shows the edit area.
				if (imsg.getapplyNum().equals("1")) {
					holder.view_bianji.setVisibility(View.VISIBLE);
					holder.iv_icon.setImageResource(R.drawable.icon_treat);
					holder.iv_icon.setVisibility(View.VISIBLE);
					holder.tv_yemian.setText("我要取消");
					holder.view_pingfen.setVisibility(View.GONE);
					holder.view_xianshi.setVisibility(View.VISIBLE);
				} else if (imsg.getapplyNum().equals("2")) {
					holder.iv_icon.setImageResource(R.drawable.icon_processing);
					holder.iv_icon.setVisibility(View.VISIBLE);
					holder.view_bianji.setVisibility(View.GONE);
					holder.view_pingfen.setVisibility(View.GONE);
					holder.tv_yemian.setText("我要评论");
					holder.view_xianshi.setVisibility(View.VISIBLE);
				} else if (imsg.getapplyNum().equals("3")) {
					holder.iv_icon
							.setImageResource(R.drawable.icon_has_been_processed);
					holder.iv_icon.setVisibility(View.VISIBLE);
					holder.view_bianji.setVisibility(View.GONE);
					holder.view_pingfen.setVisibility(View.GONE);
					holder.tv_yemian.setText("我要评论");
					holder.view_xianshi.setVisibility(View.VISIBLE);
					// For state "3", the review block appears only when parsing found an evaluate
					// array, which sets masterNum to "1" for one entry or "2" for several. Both
					// branches show the same content and level, taken from the last array entry; a
					// level of "4" gives a rating of 4.0.
					if (list.get(position).getmasterNum() != null
							&& !list.get(position).getmasterNum().equals("")) {
						if (list.get(position).getmasterNum().equals("1")) {
							holder.tv_userpinglun.setText(list_messge.get(
									position).getContent());
							holder.rb_xinxin.setRating(Float
									.valueOf(list_messge.get(position)
											.getLevel()));
							holder.view_pingfen.setVisibility(View.VISIBLE);
						} else {
							holder.tv_userpinglun.setText(list_messge.get(
									position).getContent());
							holder.rb_xinxin.setRating(Float
									.valueOf(list_messge.get(position)
											.getLevel()));
							holder.view_pingfen.setVisibility(View.VISIBLE);
						}
					} else {
						holder.view_pingfen.setVisibility(View.GONE);
					}
				} else if (imsg.getapplyNum().equals("4")) {
					holder.view_bianji.setVisibility(View.GONE);
					holder.iv_icon.setImageResource(R.drawable.icon_completed);
					holder.iv_icon.setVisibility(View.VISIBLE);
					holder.view_pingfen.setVisibility(View.VISIBLE);
					Log.i("amp", imsg.getusername());
					holder.view_xianshi.setVisibility(View.GONE);
					holder.tv_userpinglun.setText(imsg.getContent());
					// 还没有评价的记录不显示评分
					if (imsg.getLevel() != null) {
						holder.rb_xinxin.setRating(Float.valueOf(imsg.getLevel()));
					} else {
						holder.view_pingfen.setVisibility(View.GONE);
					}
				}
				// A fresh icongr is made on every bind; a record without pics_path has no path
				// list, which icongr counts as zero cells.
				icongr adbter = new icongr(list.get(position).getList());
				holder.gv_image.setAdapter(adbter);
				// Edit opens XiuGaiBaoXiu_activity with the record id, and the bundle added to it
				// is empty. The listener is set for every state, though the area is visible only
				// for "1".
				holder.view_bianji.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						intent.setClass(getActivity(),
								XiuGaiBaoXiu_activity.class);
						intent.putExtra("id", list.get(position).getUserid());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				holder.tv_usertitle.setText(list.get(position).getroomid());
				// The action follows applyNum: "1" arms the delete confirmation, "2" and "3" open
				// Userpingjia_activity with the record id, and other values do nothing. The
				// captured position is an adapter index, so it indexes list and deletePosition
				// directly.
				holder.view_click.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (list.get(position).getapplyNum().equals("1")) {
							deleteId = list.get(position).getUserid();
							deletePosition = position;
							showdilage();
						} else if (list.get(position).getapplyNum()
								.equals("2")) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									Userpingjia_activity.class);
							intent.putExtra("id", list.get(position).getUserid());
							startActivity(intent);
						} else if (list.get(position).getapplyNum()
								.equals("3")) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									Userpingjia_activity.class);
							intent.putExtra("id", list.get(position).getUserid());
							startActivity(intent);
						}
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			View view_pingfen;
			TextView tv_title;
			TextView tv_time_text;
			TextView tv_time;
			ImageView iv_icon;
			TextView tv_usertitle;
			TextView tv_yemian;
			View view_xianshi;
			RatingBar rb_xinxin;
			View view_bianji;
			GridView gv_image;
			TextView tv_userpinglun;
			View view_click;
		}
	}

	/**
	 * Fetches one page of type "1" records for the logged-in user, merges them into list and shows
	 * a progress dialog while the request runs.
	 */
	class wuyebaoxiu extends AsyncTask<String, Void, String> {
		private CustomProgressDialog cpd;

		public wuyebaoxiu() {
			// The dialog is built in the constructor, and every execute call in this fragment
			// creates the task on the UI thread.
			this.cpd = CustomProgressDialog
					.createDialog(QBbaoxiu_fragment.this.getActivity());
		}

		protected void onPreExecute() {
			super.onPreExecute();
			cpd.setMessage("加载中 ...");
			cpd.setCanceledOnTouchOutside(false);
			cpd.show();
		};

		@Override
		protected String doInBackground(String... params) {
			String url = "https://api.example/index.php/repair/repair/get_list";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			Log.i("amp", "username:" + loginConfig.getUsername());
			NameValuePair nptype = new BasicNameValuePair("type", "1");
			// page is read on the background thread when the request is built, so the value set
			// just before execute is the one sent.
			NameValuePair nppage = new BasicNameValuePair("page", "" + page);
			list.add(nppage);
			list.add(nptype);
			list.add(npusername);
			list.add(nptoken);
			return MyHttpClient.executeRequest(url, list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A failure while dismissing is caught and logged, so parsing still runs
				// afterwards.
				cpd.dismiss();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Log.i("amp", "https:" + result);
			if (!result.equals("") && result != null) {
				
				// Clearing happens before parsing, so a page-1 response that turns out empty
				// leaves an empty list on screen.
				if (page == 1) {
					list.clear();
				}
				try {
					JSONObject jsobt = new JSONObject(result);
					String resultText = jsobt.getString("result");
					// An empty "result" string means this page has no records: page 1 shows the
					// empty-state view, and later pages report a result size of 5 and end the load
					// state.
					if (resultText.equals("") || resultText == null) {
						if (page == 1) {
							view_nomessge.setVisibility(View.VISIBLE);
							if (baoxiiu != null) {
								baoxiiu.notifyDataSetChanged();
							}
							alv_listview.onRefreshComplete();
						} else {
							alv_listview.setResultSize(5);
							alv_listview.onLoadComplete();
						}
						return;
					}
					view_nomessge.setVisibility(View.GONE);
					JSONArray array = jsobt.getJSONArray("result");
					int count = array.length();
					// Each array entry becomes one IMMessage. A key missing from the entry leaves
					// its field unset; without "state5", for example, applyNum stays unset.
					for (int i = 0; i < count; i++) {
						JSONObject obt = array.getJSONObject(i);
						IMMessage newMessage = new IMMessage();
						if (obt.has("appointmenttime")) {
							newMessage.setreciveTime(obt
									.getString("appointmenttime"));
						}
						if (obt.has("quantertime")) {
							newMessage.setTime(obt.getString("quantertime"));
						}
						if (obt.has("question")) {
							newMessage.setusername(obt.getString("question"));
						}

						if (obt.has("state5")) {
							newMessage.setapplyNum(obt.getString("state5"));
						}
						if (obt.has("room_name")) {
							newMessage.setroomid(obt.getString("room_name"));
						}
						if (obt.has("evaluate_level")) {
							newMessage.setapplyType(obt
									.getString("evaluate_level"));
						}
						// Unlike the other keys, "evaluate" is read without a has() check. A
						// missing key throws JSONException, control goes to the catch below, and
						// the records added so far are kept.
						String evaluateText = obt.getString("evaluate");
						if (!evaluateText.equals("") && evaluateText != null) {
							JSONArray evaluateArray = obt.getJSONArray("evaluate");
							// Each entry overwrites content and level, so the record keeps the
							// last evaluation; two entries leave the second one's values and
							// masterNum "2".
							for (int j = 0; j < evaluateArray.length(); j++) {
								JSONObject evaluateItem = evaluateArray.getJSONObject(j);
								newMessage.setContent(evaluateItem
										.getString("content"));
								newMessage.setLevel(evaluateItem.getString("level"));
								if (evaluateArray.length() == 1) {
									newMessage.setmasterNum("1");
								} else {
									newMessage.setmasterNum("2");
								}
							}
						}
						if (obt.has("evaluate_content")) {
							newMessage.sethousename(obt
									.getString("evaluate_content"));
						}
						if (obt.has("id")) {
							newMessage.setUserid(obt.getString("id"));
						}
						// A non-empty "pics_path" is parsed as an array of path strings for the
						// row's picture grid.
						if (obt.has("pics_path")) {
							String pics = obt.getString("pics_path");
							if (!pics.equals("") && pics != null) {
								JSONArray jsary = obt
										.getJSONArray("pics_path");
								List<String> list_path = new ArrayList<String>();
								for (int j = 0; j < jsary.length(); j++) {
									String path = jsary.getString(j);
									list_path.add(path);
								}
								newMessage.setList(list_path);
							}

						}
						list.add(newMessage);
					}
					Log.i("amp", "ddfffd");
					// Fewer than 10 entries is treated as the last page, while a full page of 10
					// leaves load-more enabled.
					if (count < 10) {
						alv_listview.setResultSize(5);
						alv_listview.onLoadComplete();
					}
					if (count < 10) {
						alv_listview.setResultSize(5);
						alv_listview.onLoadComplete();
					}
					// Page 1 builds a new adapter over the same list and sets the result size to
					// the list length. Later pages notify the existing adapter, which exists
					// because page 1 always runs first.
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
				} catch (JSONException e) {
					e.printStackTrace();
					if (baoxiiu != null) {
						baoxiiu.notifyDataSetChanged();
					}
					alv_listview.onRefreshComplete();
					alv_listview.onLoadComplete();
				}
			} else if (page == 1) {
				view_nomessge.setVisibility(View.VISIBLE);
				alv_listview.onRefreshComplete();
			} else {
				alv_listview.setResultSize(5);
				alv_listview.onLoadComplete();
			}
		}
	}

	/**
	 * Adapter for one record's picture paths; every cell loads through the fragment's FinalBitmap
	 * with the shared placeholder.
	 */
	class icongr extends BaseAdapter {
		List<String> list;

		public icongr(List<String> list) {
			this.list = list;
			// These settings apply to the shared FinalBitmap instance, so each new grid sets them
			// again for all grids: 3 loader threads and bitmaps capped at 480 by 800.
			fb.configBitmapLoadThreadSize(3);
			fb.configBitmapMaxHeight(800);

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
			ViewHolder hodler;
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
			// Tapping a picture opens Imageviewhuadong_activity with the tapped index as "code"
			// and the whole path list as "image", so the viewer can start at that picture.
			hodler.iv_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							Imageviewhuadong_activity.class);
					intent.putExtra("code", position);
					intent.putStringArrayListExtra("image",
							(ArrayList<String>) list);
					startActivity(intent);
				}
			});
			// Loads the path into the cell through FinalBitmap and shows the placeholder until the
			// image arrives.
			fb.display(hodler.iv_image, list.get(position), bitmap);
			return convertView;
		}

		private class ViewHolder {
			ImageView iv_image;
		}
	}
}
