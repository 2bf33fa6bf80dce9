/*
 * Loads the user's processed repair records from the server page by page and shows them in an
 * AutoListView; each row has a rating, a comment and a grid of photo thumbnails. onActivityCreated
 * calls init first so that loginConfig exists, then findview builds the views, then it starts the
 * first wuyebaoxiu task. Pull-to-refresh resets page to 1 and load-more increments it; each time a
 * new task runs. The task posts the request in the background and parses the JSON into IMMessage
 * objects in the shared list. qbbaoxiu then binds those rows, and icongr binds each row's
 * thumbnails through the shared FinalBitmap loader.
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
import android.widget.Toast;

import com.fenlenia.dgj.activity.BaoXiuXiangQing_activity;
import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.Userpingjia_activity;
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

public class YCLbaoxiu_fragment extends Fragment{
	private final static String TAG="YCLbaoxiu_fragment";
	/**
	 * One loader shared by every thumbnail grid. It is created in findview, so no adapter may be
	 * built before that runs.
	 */
	private FinalBitmap fb;
	private View view_yichuli;
	/**
	 * When true, the task shows a blocking progress dialog. Only the first automatic load leaves
	 * it true; refresh and load-more set it to false so the list's own indicators are used
	 * instead.
	 */
	private boolean iscpd2=true;
	private TextView tv_text;
	/**
	 * Placeholder shown in each thumbnail until FinalBitmap has loaded the real image.
	 */
	private Bitmap bitmap;
	/**
	 * The same list object is read by the task, by qbbaoxiu and by the click handlers. Later pages
	 * are appended to it in place, so notifyDataSetChanged picks up the new rows without a new
	 * adapter.
	 */
	private List<IMMessage> list;
	private View view_nomessge;
	private AutoListView alv_listview;
	/**
	 * One-based page sent to the server. A value of 1 means the parsed rows replace the list
	 * instead of being appended.
	 */
	private int page=1;
	private DGJApplication dgjApplication;
	private LoginConfig loginConfig;
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view_yichuli = inflater.inflate(R.layout.wuyebaoxiu_listview, null);
		return view_yichuli;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		findview();
		// Reset so the dialog appears on every creation, even if an earlier refresh set the flag
		// to false.
		iscpd2=true;
		new wuyebaoxiu().execute("");
	}

	private void findview() {
		list=new ArrayList<IMMessage>();
		tv_text=(TextView) view_yichuli.findViewById(R.id.tv_textview);
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_loading);
		tv_text.setText("您暂时没有"+'"'+"已处理"+'"'+"的报修记录");
		view_nomessge = view_yichuli.findViewById(R.id.ll_nomessge);
		alv_listview=(AutoListView) view_yichuli.findViewById(R.id.alv_wuyebaoxiu);
		fb = FinalBitmap.create(getActivity());
		alv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is treated as the list header and positions past list.size() as the
				// footer, so data rows are shifted by one: tapping position 3 opens list.get(2).
				if(position==0){
					alv_listview.onRefreshComplete();
				}else if(position>list.size()){
					alv_listview.onLoadComplete();
				}else{
					Intent intent=new Intent();
					intent.putExtra("id", list.get(position-1).getUserid());
					intent.setClass(getActivity(), BaoXiuXiangQing_activity.class);
					startActivity(intent);
				}
			}
		});
		alv_listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The reload runs without the dialog; page 1 makes onPostExecute clear the list
				// and rebuild the adapter.
				iscpd2=false;
				page=1;
				new wuyebaoxiu().execute("");
			}
		});
		alv_listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				iscpd2=false;
				// Incremented before the task starts, because both doInBackground and
				// onPostExecute read the current page.
				page++;
				new wuyebaoxiu().execute("");
			}
		});
	}
	class wuyebaoxiu extends AsyncTask<String, Void, String>{
		/**
		 * Built when the task is constructed on the UI thread, so it exists before onPreExecute
		 * whether or not it is shown.
		 */
		private CustomProgressDialog cpd = CustomProgressDialog
				.createDialog(getActivity());
		public wuyebaoxiu() {
			super();
		}
		@Override
		protected void onPreExecute() {
			if(iscpd2){
				cpd.setMessage("加载中 ...");
				cpd.setCanceledOnTouchOutside(false);
				cpd.show();
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String url="/index.php/repair/repair/get_list";
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			NameValuePair nptoken=new BasicNameValuePair("token",loginConfig.getApp_token());
			NameValuePair npusername=new BasicNameValuePair("username",loginConfig.getUsername());
			Log.i(TAG,"username:"+loginConfig.getUsername());
			NameValuePair nptype=new BasicNameValuePair("type","1");
			NameValuePair npstate=new BasicNameValuePair("state","3");
			NameValuePair nppage=new BasicNameValuePair("page",""+page);
			list.add(npstate);
			list.add(nppage);
			list.add(nptype);
			list.add(npusername);
			list.add(nptoken);
			// The reply body comes back as a string; onPostExecute checks it for the timeout
			// markers "outtime" and "requestouttime" before parsing.
			return MyHttpClient.executeRequest("https://server.example"+url, list);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed on every result, including when the dialog was never shown because iscpd2
			// was false.
			if(cpd!=null){
				cpd.dismiss();
			}
			// The fragment may be detached by the time the request returns; without an activity
			// there is nothing to update.
			if(getActivity()==null){
				return;
			}
			Log.i(TAG, "https:" + result);
			if (result != null && !result.equals("")) {
				if(result.equals("outtime")||result.equals("requestouttime")){
					Toast.makeText(getActivity(), "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					// The list is cleared only after the timeout markers have been ruled out, so a
					// timed-out refresh keeps the rows already shown.
					if(page==1){
						list.clear();
					}
					JSONObject jsobt;
					try {
						jsobt = new JSONObject(result);
						if(jsobt.has("result")){
							String resultText=jsobt.getString("result");
							if((!resultText.equals(""))&&resultText!=null){
								view_nomessge.setVisibility(View.GONE);
								// If "result" is not a JSON array, this throws and control goes to
								// the catch block below.
								JSONArray array = jsobt.getJSONArray("result");
								int count=array.length();
								for(int i1=0;i1<count;i1++){
									JSONObject obt = array.getJSONObject(i1);
									IMMessage newMessage = new IMMessage();
									// Optional keys are copied into IMMessage setters whose names
									// do not match the keys; for example "question" is later shown
									// as the row title through getusername.
									if(obt.has("appointmenttime")){
										newMessage.setreciveTime(obt.getString("appointmenttime"));
									}
									if(obt.has("quantertime")){
										newMessage.setTime(obt.getString("quantertime"));
									}
									if(obt.has("question")){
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
									if(obt.has("id")){
										newMessage.setUserid(obt.getString("id"));
									}
									// getString throws when "evaluate" is missing, which stops
									// parsing of the whole page. Each evaluate entry overwrites
									// content and level, so the last entry wins; masterNum becomes
									// "1" only for exactly one entry, otherwise "2".
									String evaluateText=obt.getString("evaluate");
									if((!evaluateText.equals(""))&&evaluateText!=null){
										JSONArray evaluateArray=obt.getJSONArray("evaluate");
										for(int j=0;j<evaluateArray.length();j++){
											JSONObject evaluateItem=evaluateArray.getJSONObject(j);
											newMessage.setContent(evaluateItem.getString("content"));
											newMessage.setLevel(evaluateItem.getString("level"));
											if(evaluateArray.length()==1){
												newMessage.setmasterNum("1");
											}else{
												newMessage.setmasterNum("2");
											}
										}
									}
									if(obt.has("pics_path")){
										String pics=obt.getString("pics_path");
										if((!pics.equals(""))&&pics!=null){
											JSONArray jsary=obt.getJSONArray("pics_path");
											List<String> list_path=new ArrayList<String>();
											for(int j=0;j<jsary.length();j++){
												String path = jsary.getString(j);
												list_path.add(path);
											}
											newMessage.setList(list_path);
										}
									}
									list.add(newMessage);
								}
								// A short page is taken as the last one: with 7 items the list
								// gets result size 5, and load-more is ended.
								if(count<10){
									alv_listview.setResultSize(5);
									alv_listview.onLoadComplete();
								}
								// The first page needs a new adapter bound to the list. Later
								// pages only notify it and scroll: with 20 rows after adding 10,
								// setTop gets 10.
								if(page==1){
									baoxiiu=new qbbaoxiu(list);
									alv_listview.setAdapter(baoxiiu);
									alv_listview.onRefreshComplete();
									alv_listview.setResultSize(list.size());
								}else{
									baoxiiu.notifyDataSetChanged();
									alv_listview.onLoadComplete();
									alv_listview.setTop(list.size()-count);
								}
							}else{
								// An empty "result" on page 1 swaps the list for the no-records
								// view; on a later page it only ends loading.
								if(page==1){
									view_nomessge.setVisibility(View.VISIBLE);
									alv_listview.setVisibility(View.GONE);
								}else{
									alv_listview.onLoadComplete();
									alv_listview.setResultSize(5);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Parse failures still end both indicators so the list does not stay in a
						// loading state; rows appended before the failure are kept.
						if(baoxiiu!=null){
							baoxiiu.notifyDataSetChanged();
						}
						alv_listview.onRefreshComplete();
						alv_listview.onLoadComplete();
					}
				}
			}else if(page==1){
				view_nomessge.setVisibility(View.VISIBLE);
				alv_listview.onRefreshComplete();
			}else{
				alv_listview.setResultSize(5);
				alv_listview.onLoadComplete();
			}
		}
	}
	qbbaoxiu baoxiiu;
	class  qbbaoxiu extends BaseAdapter{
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
			// Returns the position itself, not the record; callers here use the list directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
				holder.view_bianji=convertView.findViewById(R.id.ll_bianji);
				holder.tv_userpinglun=(TextView) convertView.findViewById(R.id.tv_userpinglun);
				holder.rb_xinxin=(RatingBar)convertView.findViewById(R.id.page_nuber);
				holder.iv_icon= (ImageView) convertView.findViewById(R.id.iv_imagegenghuan);
				holder.gv_image=(GridView) convertView.findViewById(R.id.gv_image_icon);
				holder.tv_time_text=(TextView) convertView.findViewById(R.id.tv_time_labe);
				holder.tv_title=(TextView) convertView.findViewById(R.id.textView2);
				holder.view_pingfen=convertView.findViewById(R.id.ll_pingfen_esp);
				holder.view_xianshi=convertView.findViewById(R.id.ll_pingfen);
				holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_usertitle=(TextView) convertView.findViewById(R.id.textView1);
				holder.tv_yemian=(TextView) convertView.findViewById(R.id.tv_yemiandianji);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.iv_icon.setImageResource(R.drawable.icon_has_been_processed);

			holder.iv_icon.setVisibility(View.VISIBLE);
			holder.view_bianji.setVisibility(View.GONE);
			// Every shown field is set on every bind, because recycled rows otherwise keep values
			// from an earlier record.
			holder.tv_userpinglun.setText(list_messge.get(position).getContent());//评论
			// 还没有评价的记录评分为0，评分块仍显示，点它去评价
			holder.rb_xinxin.setRating(list_messge.get(position).getLevel() != null ? Float.valueOf(list_messge.get(position).getLevel()) : 0);
			holder.view_pingfen.setVisibility(View.VISIBLE);
			holder.view_xianshi.setVisibility(View.GONE);
			holder.tv_time_text.setText("预约时间：  ");
			holder.tv_title.setText(list_messge.get(position).getusername());
			// Shows appointmenttime, then quantertime, separated by a space.
			holder.tv_time.setText(list_messge.get(position).getreciveTime()+" "+list_messge.get(position).getTime());
			holder.iv_icon.setImageResource(R.drawable.icon_has_been_processed);
			holder.iv_icon.setVisibility(View.VISIBLE);
			// Looked up on every bind rather than stored when the holder is created.
			holder.view_click=convertView.findViewById(R.id.ll_onclick);
			// A fresh thumbnail adapter is built each bind from that record's path list; a record
			// without pics_path has a null list, so the grid shows zero items.
			icongr adbter=new icongr(list.get(position).getList());
			holder.gv_image.setAdapter(adbter);
			holder.tv_yemian.setText("我要评论");
			holder.tv_usertitle.setText(list.get(position).getroomid());
			// Opens the rating screen with the record's server id, read through position without
			// the header offset used by the row click.
			holder.view_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(getActivity(), Userpingjia_activity.class);
					intent.putExtra("id", list.get(position).getUserid());
					startActivity(intent);
				}
			});
			return convertView;
		}
		private class ViewHolder{
			GridView gv_image;
			TextView tv_usertitle;
			ImageView iv_icon;
			View view_bianji;
			TextView tv_time_text;
			RatingBar rb_xinxin;
			TextView tv_title;
			TextView tv_userpinglun;
			TextView tv_time;
			TextView tv_yemian;
			View view_xianshi;
			View view_pingfen;
			View view_click;

		}
	}
	class icongr extends BaseAdapter{
		List<String> list;
		public icongr(List<String> list) {
			super();
			this.list = list;
			// Each construction reconfigures the shared loader: three load threads and decoded
			// images capped at 800 high and 480 wide.
			fb.configBitmapLoadThreadSize(3);//并行加载线程个数
			fb.configBitmapMaxHeight(800);// 设置目标图片的最大高度
			fb.configBitmapMaxWidth(480);// 设置目标图片的最大宽度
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
			if(convertView==null){
				hodler=new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.icon_greadview, null);
				hodler.iv_image=(ImageView) convertView.findViewById(R.id.iv_grimage);
				convertView.setTag(hodler);
			}else{
				hodler=(ViewHolder) convertView.getTag();
			}
			hodler.iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(getActivity(), Imageviewhuadong_activity.class);
					// The tapped index and the full path list are passed so the gallery opens at
					// the tapped image.
					intent.putExtra("code", position);
					intent.putStringArrayListExtra("image", (ArrayList<String>) list);
					startActivity(intent);
				}
			});
			// Shows the placeholder bitmap while the URL at this position loads into the reused
			// ImageView.
			fb.display(hodler.iv_image, list.get(position), bitmap);
			return convertView;
		}
		private class ViewHolder{
			ImageView iv_image;
		}
	}
	protected void init(){
		// Must run before any task starts, because doInBackground reads the token and username
		// from loginConfig.
		dgjApplication= (DGJApplication) getActivity().getApplication();
		loginConfig=dgjApplication.getLoginConfig();
	}
}
