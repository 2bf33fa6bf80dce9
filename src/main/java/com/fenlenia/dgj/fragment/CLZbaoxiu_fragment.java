/*
 * Shows a paged, pull-to-refresh list of repair requests that the server returns for state "2" and
 * type "1", and lets the user open a request's detail screen, a rating screen or a picture viewer.
 * The listeners and the wuyebaoxiu task share the page and iscpd2 fields. Startup, returning from
 * another activity and pull-to-refresh reset page to 1, load-more increments it, and each then
 * starts a new task that posts that page together with the token and username. onPostExecute
 * parses the JSON reply into IMMessage objects in the shared list: it clears the list on page 1
 * and then either installs a new qbbaoxiu adapter or notifies the existing one. Each row's
 * pictures go to a nested GridView whose icongr adapter loads them through FinalBitmap.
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

/**
 * "处理中"的碎片布局
 */
public class CLZbaoxiu_fragment extends Fragment {
	/**
	 * True for the initial load and for reloads after returning from another activity, where the
	 * task shows a progress dialog; pull-to-refresh and load-more set it to false, so no dialog
	 * appears.
	 */
	private  boolean iscpd2 = true; //控制是否显示加载对话框
	private View view_chulizhong;  //该布局
	private TextView tv_text;
	private qbbaoxiu baoxiiu;
	private Bitmap bitmap; //图片
	/**
	 * One-based page number that the next task sends to the server; page 1 also tells
	 * onPostExecute to replace the rows rather than append them.
	 */
	private  int page = 1;
	/**
	 * The same instance is handed to qbbaoxiu, so rows appended here appear once
	 * notifyDataSetChanged is called.
	 */
	private  List<IMMessage> list; //请求到的数据列表
	
	private LoginConfig loginConfig;
	private DGJApplication dgjApplication;
	private 	FinalBitmap fb ;
	private View view_nomessge; //无数据布局

	private AutoListView alv_listview;//列表
	private static final String TAG = "CLZbaoxiu_fragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		
		view_chulizhong = inflater.inflate(R.layout.wuyebaoxiu_listview, null);		
		return view_chulizhong;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init must run before the task starts, because doInBackground reads loginConfig for the
		// token and username.
		init(); //初始化
		findview(); //查找控件
		page=1;
		iscpd2 = true;
		new wuyebaoxiu().execute(""); //请求数据
	}
	/**
	 * 查找控件
	 */
	private void findview(){
		list = new ArrayList<IMMessage>();
		 
		tv_text = (TextView) view_chulizhong.findViewById(R.id.tv_textview);
		
		tv_text.setText("您暂时没有\"处理中\"的报修记录");
		
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_loading); //加载默认图片
	
		view_nomessge = view_chulizhong.findViewById(R.id.ll_nomessge);	
		//对列表初始化
		alv_listview = (AutoListView) view_chulizhong.findViewById(R.id.alv_wuyebaoxiu);
		fb = FinalBitmap.create(getActivity());
		alv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 belongs to the list's refresh header, so data rows start at 1 and map
				// to list index position-1. With 3 rows, positions 1 to 3 open records 0 to 2, and
				// position 4 is the footer.
				if (position==0) {
						alv_listview.onRefreshComplete(); 
				}else{    
					if(position>list.size()){
					alv_listview.onLoadComplete();
					}else{
				Intent intent = new Intent();
				intent.putExtra("id", list.get(position-1).getUserid());
				//跳转到详情页
				intent.setClass(getActivity(), BaoXiuXiangQing_activity.class);
				startActivity(intent);
				}
			}	
			}
		});
		alv_listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				iscpd2 = false;
				page = 1;
				new wuyebaoxiu().execute("");
			}
		});
		alv_listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				iscpd2 = false;
				// Increments before the task runs, so doInBackground sends the next page number.
				page++;
				new wuyebaoxiu().execute("");
			}
		});
	}
	/**
	 * 初始化数据
	 */
	protected void init() {
		dgjApplication = (DGJApplication) getActivity().getApplication();
		loginConfig = dgjApplication.getLoginConfig();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the first page whatever the request and result codes are.
		super.onActivityResult(requestCode, resultCode, data);
		page = 1;
		iscpd2 = true;
		new wuyebaoxiu().execute(""); //刷新数据
	}
	
	/**
	 * 请求数据类
	 */
	class wuyebaoxiu extends AsyncTask<String, Void, String> {

		private CustomProgressDialog cpd;

		public wuyebaoxiu() {
			// The dialog is created along with the task, and onPreExecute shows it only when
			// iscpd2 is true.
			cpd = CustomProgressDialog
					.createDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (iscpd2) {
				cpd.setMessage("加载中 ...");
				cpd.setCanceledOnTouchOutside(false); 
				cpd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Path appended to the host in the request at the end of this method.
			String url = "/index.php/repair/repair/get_list";
			List<NameValuePair> list = new ArrayList<>();
			NameValuePair nptoken = new BasicNameValuePair("token",
					loginConfig.getApp_token());
			NameValuePair npusername = new BasicNameValuePair("username",
					loginConfig.getUsername());
			Log.i(TAG, "username:"+loginConfig.getUsername());
			NameValuePair npstate = new BasicNameValuePair("state",
					"2");
			NameValuePair nptype = new BasicNameValuePair("type",
					"1");
			// page is the current value of the page field when the task runs.
			NameValuePair nppage = new BasicNameValuePair("page",
					page+"");
			list.add(npstate);
			list.add(nppage);
			list.add(nptype);
			list.add(npusername);
			list.add(nptoken);
			return MyHttpClient.executeRequest("https://repair.example" + url,
					list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the detached-fragment check, so it closes even when
			// the fragment no longer has an activity.
			if (cpd != null) {   
				cpd.dismiss();
			} 
			if (getActivity() == null) {
				return;
			}
			Log.i("CLZbaoxiu_fragment", "https:"+result);
			// A null or empty reply goes to the final branch, which treats it as having no data.
			if (result !=null&&!result.equals("")) {
				// These two strings come back from the request helper in place of JSON and produce
				// only a timeout toast; the list state is left unchanged.
				if (!result.equals("outtime")
						&& !result.equals("requestouttime")) {  //判断是否是请求超时
					if (page ==1) {
						// Clears before parsing, so a refresh replaces the old rows instead of
						// appending to them.
						list.clear();
					}
					try {
						JSONObject jsobt = new JSONObject(result);
						if (jsobt.getInt("status") == 0) { //判断返回码是否成功
							String resultText = jsobt.getString("result");
							// An empty result means no rows. On page 1 the empty layout replaces
							// the list; on later pages the load-more state ends with the same
							// setResultSize(5) call used when a page has fewer than 10 rows.
							if (resultText == null||resultText.equals("")) {
								if (page==1) {
									alv_listview.setVisibility(View.GONE);
									view_nomessge.setVisibility(View.VISIBLE);
								}else{
									alv_listview.setResultSize(5);
									alv_listview.onLoadComplete();
								}
							}else{
							// Throws JSONException when result is not an array, which is handled
							// by the catch block below.
							JSONArray array = jsobt.getJSONArray("result");
							view_nomessge.setVisibility(View.GONE);
							
							int count = array.length(); //解析数据获取条目数
							for (int i = 0; i < count; i++) {
								JSONObject obt = array.getJSONObject(i);
								IMMessage newMessage = new IMMessage();
								// Every key is optional; a missing key leaves that IMMessage field
								// at its default.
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
								if (obt.has("evaluate_content")) {
									newMessage
											.sethousename(obt.getString("evaluate_content"));
								}
								if (obt.has("id")) {
									newMessage.setUserid(obt.getString("id"));
								}
								if (obt.has("pics_path")) {				
									// The value is read first as a string to test for emptiness
									// and then as an array. A non-array value throws, which ends
									// parsing of the whole reply, while rows added before that
									// point stay in the list.
									String pics = obt.getString("pics_path")	;						
									if (!pics.equals("")&&pics != null) {
										JSONArray jsary = obt.getJSONArray("pics_path");
										List<String > list_path = new ArrayList<String>();
										for (int j = 0; j < jsary.length(); j++) {
											String path = jsary.getString(j);
											list_path.add(path);
										}
										newMessage.setList(list_path);
									}
								}
								list.add(newMessage);
							}
							// A page shorter than 10 rows is passed as 5 to setResultSize; for
							// example, a reply with 7 rows takes this branch.
							if (count<10) {
								alv_listview.setResultSize(5);
							}
							alv_listview.setVisibility(View.VISIBLE);
							if (page ==1) {
								// On page 1 a fresh adapter is bound to the cleared and refilled
								// list, and the refresh header is closed.
								baoxiiu = new qbbaoxiu(list);
								alv_listview.setAdapter(baoxiiu);
								alv_listview.onRefreshComplete();
								alv_listview.setResultSize(list.size());
							}else{
							// Later pages reuse the adapter, which reads the same list that rows
							// were just appended to.
							baoxiiu.notifyDataSetChanged();
							alv_listview.onLoadComplete();
							// After appending, list.size() minus count is the row count before
							// this page. For example, 10 old rows plus 10 new ones gives 20 - 10 =
							// 10, the first new row.
							alv_listview.setTop(list.size()-count);
							}
						}
						} else {
							Toast.makeText(getActivity(), jsobt.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// After a parse failure the adapter is still notified of any rows added
						// before the error, and both the refresh and load states are ended.
						if (baoxiiu != null) {
							baoxiiu.notifyDataSetChanged();
						}
						alv_listview.onRefreshComplete();
						alv_listview.onLoadComplete();
					}
				} else {
					Toast.makeText(getActivity(), "网络连接超时",
			 Toast.LENGTH_SHORT).show();
				}
			}else {
				// An empty reply on page 1 shows the empty layout; on a later page it ends
				// load-more in the same way as an empty result.
				if (page==1) {
					view_nomessge.setVisibility(View.VISIBLE);
					alv_listview.setVisibility(View.GONE);
				}else{
					alv_listview.setResultSize(5);
					alv_listview.onLoadComplete();
				}
			}
		}
	}
	
	/**
	 * 显示列表数据类
	 */
	class qbbaoxiu extends BaseAdapter{
		List <IMMessage> list_messge;
		public qbbaoxiu(List<IMMessage> list_messge) {
			this.list_messge=list_messge;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows instead of throwing.
			return list_messge==null?0:list_messge.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row layout is inflated once and its views are cached in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_imagegenghuan);				
				holder.gv_image = (GridView) convertView.findViewById(R.id.gv_image_icon);
				holder.tv_time_text = (TextView) convertView.findViewById(R.id.tv_time_labe);
				holder.tv_title = (TextView) convertView.findViewById(R.id.textView2);
				holder.view_bianji = convertView.findViewById(R.id.ll_bianji);
				holder.view_xianshi = convertView.findViewById(R.id.ll_pingfen);
				holder.view_pingfen = convertView.findViewById(R.id.ll_pingfen_esp);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_usertitle = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_yemian = (TextView) convertView.findViewById(R.id.tv_yemiandianji);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled rows keep the state of their last use, so every bind resets the icon and
			// the three panels: only view_xianshi is shown.
			holder.iv_icon.setImageResource(R.drawable.icon_processing);
			holder.iv_icon.setVisibility(View.VISIBLE);
			
			holder.view_xianshi.setVisibility(View.VISIBLE);
			holder.view_pingfen.setVisibility(View.GONE);
			holder.view_bianji.setVisibility(View.GONE);	
			
			holder.tv_time_text.setText("预约时间：  ");
			holder.tv_title.setText(list_messge.get(position).getusername());
			// Appointment time is reciveTime, a space, then time; values "A" and "B" display as "A
			// B".
			holder.tv_time.setText(list_messge.get(position).getreciveTime()+" "+list_messge.get(position).getTime());
			holder.iv_icon.setImageResource(R.drawable.icon_processing);
			holder.iv_icon.setVisibility(View.VISIBLE);
			// A new picture adapter is made on every bind. A row without pics_path has a null path
			// list, which icongr reports as zero cells.
			icongr adbter = new icongr(list.get(position).getList());
			holder.tv_yemian.setText("我要评论");
			holder.gv_image.setAdapter(adbter);
			holder.tv_usertitle.setText(list.get(position).getroomid());
			// The listener is replaced on every bind and captures this bind's position, so a
			// recycled row opens the rating screen for the record it now shows.
			holder.view_xianshi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Userpingjia_activity.class);
					intent.putExtra("id", list.get(position).getUserid());
					startActivity(intent);
				}
			});
			return convertView;
		} 
		private class ViewHolder{
			ImageView iv_icon; //显示头
			View view_pingfen;  //评分显示，隐藏
			View view_bianji; //编辑显示，隐藏
			GridView gv_image;
			View view_xianshi; 
			TextView tv_time; //时间
			TextView tv_title; //报修问题
			TextView tv_time_text; //预约时间
			TextView tv_usertitle; //房间名称
			TextView tv_yemian; //页面点击		
		}
	}
	
	/**
	 *显示图片的gridview
	 */
	class icongr extends BaseAdapter{
		List <String> list;
		public icongr(List<String> list) {
			this.list=list;
			// Reconfigures the shared FinalBitmap for each new adapter: 3 loader threads and
			// images capped at 480 by 480.
			fb.configBitmapLoadThreadSize(3);
			fb.configBitmapMaxHeight(480);
			fb.configBitmapMaxWidth(480);
		}

		@Override
		public int getCount() {
			
			// Zero cells when the row had no picture paths.
			return list==null?0:list.size();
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
			
			// Opens the viewer with the tapped index and the row's full path list, so it can start
			// at that picture.
			hodler.iv_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), Imageviewhuadong_activity.class);
					intent.putExtra("code", position);
					intent.putStringArrayListExtra("image", (ArrayList<String>) list);
					startActivity(intent);
				}
			});	

			// Shows the icon_loading bitmap decoded in findview until the image at this path has
			// loaded.
			fb.display(hodler.iv_image, list.get(position), bitmap);
			return convertView;
		}

		private class ViewHolder {
			ImageView iv_image;
		}
	}
}
