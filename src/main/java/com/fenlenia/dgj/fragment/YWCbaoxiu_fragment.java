/*
 * Shows a paged, pull-to-refresh list of repair requests for the user held in LoginConfig, fetched
 * from the repair list endpoint with state 4 and type 1. onStart and the refresh listener reset
 * `page` to 1 and start a wuyebaoxiu task, and the load listener increments `page` first. Each
 * task posts the token, username and page, then on the UI thread turns the JSON rows into
 * IMMessage objects in the shared `list`, which the qbbaoxiu adapter shows directly. Each row's
 * picture paths feed a nested icongr grid adapter, whose images open Imageviewhuadong_activity.
 * findview and init must run before the first task, because they create `list`, the views and
 * loginConfig that the task uses.
 */
package com.fenlenia.dgj.fragment;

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
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenlenia.dgj.activity.BaoXiuXiangQing_activity;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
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

public class YWCbaoxiu_fragment extends Fragment {
	View view_yiwancheng;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	/**
	 * Page number sent with the next request. Page 1 clears `list` and builds a new adapter; any
	 * other page appends to the rows already shown.
	 */
	private int page = 1;
	private AutoListView alv_listview;
	/**
	 * Rows from every page loaded so far. The same List object is handed to qbbaoxiu, so appending
	 * here and then calling notifyDataSetChanged updates the screen.
	 */
	private List<IMMessage> list;
	TextView tv_text;
	View  view_nomessge;
	/**
	 * Created only when a first page parses successfully; later pages reuse it, so it stays null
	 * until then.
	 */
	qbbaoxiu baoxiiu;
	private FinalBitmap fb;
	/**
	 * Placeholder image that icongr shows while each picture loads.
	 */
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		view_yiwancheng = inflater.inflate(R.layout.wuyebaoxiu_listview, null);
		return view_yiwancheng;
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findview has to come first because it creates `list` and the views. Both calls run
		// before onStart starts the first fetch.
		findview();
		init();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start from page 1, after init() has set loginConfig in onActivityCreated.
		page = 1;
		new wuyebaoxiu().execute("");
	}
	private void findview() {
		list = new ArrayList<IMMessage>();
		tv_text = (TextView) view_yiwancheng.findViewById(R.id.tv_textview);
		tv_text.setText("您暂时没有\"已完成\"的报修记录");
		view_nomessge= view_yiwancheng.findViewById(R.id.ll_nomessge);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_loading);
		alv_listview = (AutoListView) view_yiwancheng
				.findViewById(R.id.alv_wuyebaoxiu);
		fb = FinalBitmap.create(getActivity());
		alv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position 0 is the refresh header, positions past the data are the load footer
				if (position == 0) {
					alv_listview.onRefreshComplete();
				} else if (position > list.size()) {
					alv_listview.onLoadComplete();
				} else {
					// Because the header takes position 0, position 1 maps to list index 0. The
					// row's server id, stored through setUserid, is passed as the "id" extra.
					Intent intent = new Intent();
					intent.putExtra("id", list.get(position - 1).getUserid());
					intent.setClass(getActivity(),
							BaoXiuXiangQing_activity.class);
					startActivity(intent);
				}
			}
		});
		alv_listview.setOnLoadListener(new AutoListView.OnLoadListener() {

			public void onLoad() {
				// The counter is incremented before the task reads it, so the first load-more asks
				// for page 2, and onPostExecute appends instead of clearing.
				page++;
				new wuyebaoxiu().execute("");

			}
		});
		alv_listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {

			public void onRefresh() {
				page = 1;
				new wuyebaoxiu().execute("");

			}
		});
	}

	protected void init() {
		// doInBackground reads loginConfig for the token and username, so it must be set before
		// any task runs.
		dgjApplication = (DGJApplication) getActivity()
				.getApplication();
		loginConfig = dgjApplication
				.getLoginConfig();
	}
	/**
	 * Fetches page `page` in the background, then parses it and merges it into `list` on the UI
	 * thread.
	 */
	class wuyebaoxiu extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "/index.php/repair/repair/get_list";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			NameValuePair nptoken = new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",loginConfig.getUsername()) ;
			Log.i("amp", "username:"+loginConfig.getUsername());
			NameValuePair npstate = new BasicNameValuePair("state","4") ;
			NameValuePair nptype = new BasicNameValuePair("type","1") ;
			// `page` is read on the background thread, so the request uses whatever value the last
			// refresh or load-more left.
			NameValuePair nppage = new BasicNameValuePair("page",page+"") ;
			list.add(npstate);
			list.add(nppage);
			list.add(nptype);
			list.add(npusername);
			list.add(nptoken);
			// The raw response string is returned as-is; onPostExecute treats null or "" as no
			// data.
			return MyHttpClient.executeRequest("https://api.example"+url, list);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("amp", "https:"+result);
			if (result != null && !result.equals("")) {
				int i, j;
				// Clearing only on page 1 lets a refresh replace every row while later pages
				// accumulate.
				if(page ==1){
					list.clear();
				}
				JSONObject jsobt;
				try {
					jsobt = new JSONObject(result);
					// `result` is first read as a string to test for emptiness. If the value is
					// not an array, getJSONArray throws and control goes to the catch block.
					String resultText = jsobt.getString("result");
					if (resultText != null && !resultText.equals("")) {
						view_nomessge.setVisibility(View.GONE);
						JSONArray array = jsobt.getJSONArray("result");
						int count = array.length();
						for (i = 0; i < count; i++) {
							JSONObject obt = array.getJSONObject(i);
							// Keys are copied into the IMMessage setters as they stand: question
							// to username, room_name to roomid, evaluate_level to applyType,
							// evaluate_content to housename. A missing optional key leaves its
							// field unset.
							IMMessage newMessage = new IMMessage();
							if (obt.has("appointmenttime")){
								newMessage.setreciveTime(obt.getString("appointmenttime"));
							}
							if(obt.has("quantertime")){
								newMessage.setTime(obt.getString("quantertime"));
							}
							if (obt.has("question")){
								newMessage.setusername(obt.getString("question"));
							}
							if(obt.has("state5")){
								newMessage.setapplyNum(obt.getString("state5"));
							}
							if(obt.has("room_name")){
								newMessage.setroomid(obt.getString("room_name"));
							}
							if(obt.has("evaluate_level")){
								newMessage.setapplyType(obt.getString("evaluate_level"));
							}
							if(obt.has("evaluate_content")){
								newMessage.sethousename(obt.getString("evaluate_content"));
								
							}
							// Unlike the keys above, evaluate is read without has(), so a row
							// without it throws JSONException and the rest of the page goes to the
							// catch block.
							String evaluateText = obt.getString("evaluate");
							if(!evaluateText.equals("")&&evaluateText!=null){
								JSONArray evaluateArray = obt.getJSONArray("evaluate");
								// Content and level are overwritten on each pass, so the last
								// evaluation wins. A three-item array gives the third item's
								// content, with masterNum "2"; a single item gives "1".
								for (j = 0; j < evaluateArray.length(); j++) {
									JSONObject evaluateItem = evaluateArray.getJSONObject(j);
									newMessage.setContent(evaluateItem.getString("content"));
									newMessage.setLevel(evaluateItem.getString("level"));
									if(evaluateArray.length() == 1){
										newMessage.setmasterNum("1");
									}else{
										newMessage.setmasterNum("2");
									}
								}
							}
							if(obt.has("id")){
								newMessage.setUserid(obt.getString("id"));
							}
							if(obt.has("pics_path")){
								String pics = obt.getString("pics_path");
								if(!pics.equals("")&&pics!=null){
									// Picture paths are copied in array order and become the data
									// for that row's icongr grid.
									JSONArray jsary = obt.getJSONArray("pics_path");
									List<String> list_path = new ArrayList<String>();
									for (j = 0; j < jsary.length(); j++) {
										String path = jsary.getString(j);
										list_path.add(path);
									}
									newMessage.setList(list_path);
								}
							}
							list.add(newMessage);
						}
						// When this page returns fewer than 10 rows, the result size is set to 5
						// and the load footer is closed.
						if(count < 10){
							alv_listview.setResultSize(5);
							alv_listview.onLoadComplete();
						}
						if(page ==1){
							// The new adapter wraps the cleared and refilled list, and the result
							// size is set to the total row count.
							baoxiiu = new qbbaoxiu(list);
							alv_listview.setAdapter(baoxiiu);
							alv_listview.onRefreshComplete();
							alv_listview.setResultSize(list.size());
						}else{
							baoxiiu.notifyDataSetChanged();
							alv_listview.onLoadComplete();
							// Receives the row count before this page: with 20 rows after
							// appending 10, it gets 10.
							alv_listview.setTop(list.size()-count);
						}
					}else{
						// An empty result on page 1 shows the empty-message view and hides the
						// list; on later pages it only closes the footer.
						if(page ==1){
							view_nomessge.setVisibility(View.VISIBLE);
							alv_listview.setVisibility(View.GONE);
						}else{
							alv_listview.onLoadComplete();
							alv_listview.setResultSize(5);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Rows parsed before the exception are already in `list`, so notifying shows
					// them. Both the header and the footer are then closed.
					if (baoxiiu != null) {
						baoxiiu.notifyDataSetChanged();
					}
					alv_listview.onRefreshComplete();
					alv_listview.onLoadComplete();
				}
			} else {
				// A null or empty body shows the empty-message view on page 1, or closes the
				// footer on later pages.
				if(page ==1){
					view_nomessge.setVisibility(View.VISIBLE);
					alv_listview.onRefreshComplete();
				}else{
					alv_listview.setResultSize(5);
				alv_listview.onLoadComplete();
				}
			}
		}
	}
	/**
	 * Row adapter over the fragment's `list`. getView reads rows through both list_messge and
	 * `list`, which are the same object when it is built in onPostExecute.
	 */
	class qbbaoxiu extends BaseAdapter {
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
			// Returns the position itself, not the IMMessage.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per inflated row and cached in the tag, so recycled rows
			// skip the findViewById calls.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
				holder.iv_icon =(ImageView) convertView.findViewById(R.id.iv_imagegenghuan);
				holder.gv_image = (GridView) convertView.findViewById(R.id.gv_image_icon);
				holder.tv_time_text = (TextView) convertView.findViewById(R.id.tv_time_labe);
				holder.tv_title =(TextView) convertView.findViewById(R.id.textView2);
				holder.tv_time =(TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_usertitle =(TextView) convertView.findViewById(R.id.textView1);
				holder.view_pingfen =convertView.findViewById(R.id.ll_pingfen_esp);
				holder.tv_userpinglun = (TextView) convertView.findViewById(R.id.tv_userpinglun);
				holder.rb_xinxin = (RatingBar) convertView.findViewById(R.id.page_nuber);
				holder.view_xianshi =convertView.findViewById(R.id.ll_pingfen);
				holder.view_bianji =convertView.findViewById(R.id.ll_bianji);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_time_text.setText("预约时间：");
			holder.tv_title.setText(list_messge.get(position).getusername());
			// Joins appointment time and quarter time with a space, for example "2" and "10:00"
			// become "2 10:00".
			holder.tv_time.setText(list_messge.get(position).getreciveTime()+" "+list_messge.get(position).getTime());
			holder.iv_icon.setImageResource(R.drawable.icon_completed);
			holder.iv_icon.setVisibility(View.VISIBLE);
			// A new grid adapter is built on every bind; a row with no picture list gives a grid
			// of zero cells.
			icongr adbter = new icongr(list.get(position).getList());
			holder.gv_image.setAdapter(adbter);
			holder.view_pingfen.setVisibility(View.VISIBLE);
			Log.i("amp", list.get(position).getusername());
			// Visibility is set again on every bind because recycled rows keep the state of the
			// row they last showed.
			holder.view_bianji.setVisibility(View.GONE);
			holder.view_pingfen.setVisibility(View.VISIBLE);
			holder.view_xianshi.setVisibility(View.GONE);
			holder.tv_userpinglun.setText(list_messge.get(position).getContent());
			// A row without an "evaluate" entry has no level: its rating stays hidden.
			if (list_messge.get(position).getLevel() != null) {
				// Parses the level string, so "4" becomes a 4.0 rating. A non-numeric level throws
				// NumberFormatException.
				holder.rb_xinxin.setRating(Float.valueOf(list_messge.get(position).getLevel()));
			} else {
				holder.view_pingfen.setVisibility(View.GONE);
			}
			holder.tv_usertitle.setText(list.get(position).getroomid());
			
			return convertView;
		}
		private class ViewHolder{
			ImageView iv_icon;
			GridView gv_image;
			TextView tv_time_text;
			TextView tv_title;
			TextView tv_time;
			TextView tv_usertitle;
			View view_pingfen;
			TextView tv_userpinglun;
			RatingBar rb_xinxin;
			View view_xianshi;
			View view_bianji;
		}
	}
	/**
	 * Grid adapter over one row's picture paths. Each cell loads its image through the shared
	 * FinalBitmap and opens the viewer on click.
	 */
	class icongr extends BaseAdapter{
		List<String> list;

		public icongr(List<String> list) {
			super();
			this.list = list;
			// Every construction reconfigures the fragment-wide FinalBitmap to 3 load threads and
			// at most 480 by 800 pixels.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder hodler;
			if(convertView == null){
				hodler = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_greadview, null);
				hodler.iv_image = (ImageView) convertView.findViewById(R.id.iv_grimage);
				convertView.setTag(hodler);
			}else{
				hodler = (ViewHolder) convertView.getTag();
			}
			// The listener is replaced on each bind so that a recycled cell captures its current
			// position.
			hodler.iv_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Imageviewhuadong_activity.class);
					intent.putExtra("code", position);
					// The cast needs the path list to be an ArrayList, which holds for the lists
					// built in onPostExecute. The viewer receives every path along with the
					// clicked index.
					intent.putStringArrayListExtra("image", (ArrayList<String>) list);
					startActivity(intent);
				}
			});
			// Shows the loading placeholder until the image at this path has loaded.
			fb.display(hodler.iv_image, list.get(position),bitmap);
			return convertView;
		}
		private class ViewHolder{
			ImageView iv_image;
		}
	}

}
