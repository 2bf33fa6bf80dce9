/*
 * Fetches pages of records from a remote list endpoint, turns each JSON object into an IMMessage
 * in the shared list field, and shows them in an AutoListView with pull-to-refresh and load-more.
 * The page field drives paging: refresh resets it to 1 and rebuilds the list, load-more increments
 * it and appends, and a failed load rolls it back. Each row opens an edit screen, offers a delete
 * that is confirmed in a dialog and run by shanchumessge, and shows a grid of pictures loaded
 * through the shared FinalBitmap. The delete path hands the chosen row over through the deleteId
 * and deletePosition fields, so they must be set before the dialog is confirmed.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import com.fenlenia.dgj.activity.Imageviewhuadong_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.Tousuxiugai_activity;
import com.fenlenia.dgj.activity.Wuyetoushu_xiangqing;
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

public class TSYCLtoushu_fragment extends Fragment {
   private final String TAG = "TSYCLtoushu_fragment";
   private View view_toushu;
   List<IMMessage> list;
   private AutoListView alv_toushu;
   private LoginConfig loginConfig;
   private Context context;
   private DGJApplication dgjApplication;
   private FinalBitmap fb;//联网时的位图
    private Bitmap bitmap;
    /**
     * True only for the first load started from onActivityCreated. Refresh and load-more set it
     * false, so the progress dialog in huoqutoushuliebiao appears only on that first load.
     */
    private  boolean iscpd2 = true;
    /** 数据为空 */
    View view_nomessge;
    /**
     * Id and list index of the row picked for deletion. The row's click listener sets them,
     * shanchumessge reads them, and a successful delete resets them to empty and 0.
     */
    private  String  deleteId = "";
    private int deletePosition = 0 ;
    /** 数据为空 */
    TextView tv_text ;
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view_toushu = inflater.inflate(R.layout.qbbaoxiuxinxi, null);
        return view_toushu;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// context must be set before findview, which uses it to create the FinalBitmap and, later,
    	// the dialog and row views.
    	context = getActivity();
    	findview();
    	iscpd2 = true;
    	  // Starts the first fetch with page still 1, so its reply rebuilds the list and installs
    	  // a new adapter.
    	  new   huoqutoushuliebiao().execute("");
    }
    private void findview(){
    	 // The single row store shared by the fetch task, the row adapter and the delete task. It
    	 // is cleared in place rather than replaced, so an adapter built over it keeps seeing new
    	 // rows.
    	 list = new ArrayList<IMMessage>();
    	 fb =  FinalBitmap.create(context);
    	 // Placeholder bitmap that fb.display shows while each picture downloads.
    	 bitmap = BitmapFactory.decodeResource(getResources(),
                 R.drawable.icon_loading);
    	 tv_text = (TextView) view_toushu.findViewById(R.id.tv_textview);
    	 tv_text.setText("您暂时没有\"已处理\"的投诉记录");
 		view_nomessge = view_toushu.findViewById(R.id.ll_nomessge);
    	alv_toushu = (AutoListView) view_toushu.findViewById(R.id.alv_wuyebaoxiu);
        dgjApplication = (DGJApplication) getActivity().getApplication();
        loginConfig =  dgjApplication.getLoginConfig();
        alv_toushu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // position 0 is the list header, the last one the footer
				 if (position == 0) {
                     alv_toushu.onRefreshComplete();
                 } else if (position > list.size()) {
                     alv_toushu.onLoadComplete();
                 } else {
                     Intent intent = new Intent();
                     intent.setClass(context, Wuyetoushu_xiangqing.class);
                     
                     // Rows are shifted by one for the header: tapping position 3 opens the record
                     // at list index 2, passing its id as the id extra.
                     intent.putExtra("id", list.get(position - 1).getapplyNum());
                     startActivity(intent);
                 }
			}
		});
        
        
        alv_toushu.setOnRefreshListener(new AutoListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
            	 iscpd2 = false;
                 // page is the page number sent to the server. Page 1 means the list is rebuilt
                 // from scratch.
                 page = 1;
                
                new   huoqutoushuliebiao().execute("");
            }
        });
        alv_toushu.setOnLoadListener(new AutoListView.OnLoadListener() {
            @Override
            public void onLoad() {
            	  iscpd2 = false;
                  // Asks for the next page. If that fetch fails, onPostExecute decrements page
                  // again, so the next load retries the same number.
                  page++;
                 new   huoqutoushuliebiao().execute("");
            }
        });
    }
    
    /**
     * Confirmation dialog for deletion. The confirm button dismisses it and starts shanchumessge,
     * which reads the deleteId and deletePosition set by the row listener. Cancel only dismisses.
     */
    private void  showdilage(){
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.shanchu_dialog, null);
		TextView tv_shi = (TextView) layout.findViewById(R.id.tv_shi);
		TextView tv_quxiao = (TextView) layout.findViewById(R.id.tv_fou);
		final Dialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.getWindow().setContentView(layout);
		tv_shi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				new shanchumessge().execute("");

			}
		});
		tv_quxiao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

    
   /**
    * 获取已处理的投诉列表
    */
    class huoqutoushuliebiao extends AsyncTask<String, Void, String>{
    	
    	private CustomProgressDialog cpd = null;
    	/**
    	 * The progress dialog is built for every task but shown only when iscpd2 is true.
    	 * onPostExecute dismisses it in every case.
    	 */
    	public huoqutoushuliebiao(){
    		cpd = CustomProgressDialog.createDialog(getActivity());
    	
    	}
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if(iscpd2){
    			cpd.setMessage("加载中 ...");
                cpd.setCanceledOnTouchOutside(false);
    			cpd.show();
    		}
    	}

		@Override
		protected String doInBackground(String... params) {
			
			String url = "/index.php/repair/repair/get_list";

		    // This local list holds the request parameters and hides the fragment's list field
		    // inside this method only.
		    List<NameValuePair> list = new ArrayList<NameValuePair>();
		    NameValuePair   nptoken = new BasicNameValuePair("token",loginConfig.getApp_token());
		    NameValuePair npusername = new BasicNameValuePair("username",loginConfig.getUsername());
		    Log.i(TAG, "username:"+loginConfig.getUsername());
		    NameValuePair npstate = new BasicNameValuePair("state","3");
		    NameValuePair nptype = new BasicNameValuePair("type","2");
		    // Carries the current page. For example, after two load-more calls page is 3.
		    NameValuePair nppage = new BasicNameValuePair("page",""+page);
		    list.add(npstate);
		    list.add(nppage);
		    list.add(nptype);
		    list.add(npusername);
		    list.add(nptoken);
		    // Runs on the background thread. The reply string goes to onPostExecute, which treats
		    // null or empty as a failed fetch.
		    return MyHttpClient.executeRequest("https://api.example" + url, list);
		}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		   if(cpd != null){
    	        		cpd.dismiss();
    	       }
    		 Log.i(TAG, "tousu"+result);
    		// A missing reply shows the empty-data view and stops the list's spinner. For
    		// load-more the page number is rolled back, for example from 3 to 2.
    		if(result == null || result.equals("")){
    			 view_nomessge.setVisibility(View.VISIBLE);
    			 if(page == 1){
    				 alv_toushu.onRefreshComplete();
    			 }else{
    				 page--;
    				 alv_toushu.onLoadComplete();
    			 }
    			 return ;
    		}
    		// The clear happens only for page 1, and only after a non-empty reply. A refresh
    		// whose reply is empty therefore keeps the old rows.
    		if(page == 1){
                list.clear();
            }
    		 try {
    			JSONObject  jsobt = new JSONObject(result);
    			if(jsobt.has("result")){
    				String resultText = jsobt.getString("result");
    				// An empty result string means no records. On page 1 the already cleared list
    				// is redrawn with the empty view shown. On later pages the load ends and page
    				// keeps its raised value.
    				if(resultText.equals("") || resultText == null){
        				if(page == 1){
        					 view_nomessge.setVisibility(View.VISIBLE);
        					 if(adapter != null){
        						 adapter.notifyDataSetChanged();
        					 }
        					 alv_toushu.onRefreshComplete();
        					 return ;
        				}else{
        					 alv_toushu.onLoadComplete();
                             alv_toushu.setResultSize(5);
                             return ;
        				}
        			}
    				
    				// getJSONArray throws if result is not an array, which lands in the catch
    				// below with rows added so far kept.
    				JSONArray array = jsobt.getJSONArray("result");
    				view_nomessge.setVisibility(View.GONE);
    				for(int i = 0 ; i < array.length() ; i++ ){
    					JSONObject obt = array.getJSONObject(i);
    					IMMessage msg = new IMMessage();
    					// Each of these fields is copied only when its key is present; a missing
    					// key leaves that IMMessage setter uncalled.
    					if(obt.has("question"))
    						msg.setapplyName(obt.getString("question"));
    					if(obt.has("id"))
    					       msg.setapplyNum(obt.getString("id"));		//申请号
    					
    					if(obt.has("applytime"))
    					      msg.setreciveTime(obt.getString("applytime"));		//时间
    					
    					if(obt.has("company_name"))
    					      msg.setFromSubJid(obt.getString("company_name"));
    					
    					if(obt.has("evaluate_content"))  
    					      msg.setmasterName(obt.getString("evaluate_content"));
    					
    					if(obt.has("evaluate_level"))
    					      msg.setmasterNum(obt.getString("evaluate_level"));
    					
    					// Unlike the other fields, "evaluate" is read without a has() check. If it
    					// is missing, getString throws and control jumps to the catch, so the
    					// rest of this page is dropped.
    					String evaluateText = obt.getString("evaluate");
    					
    					// pics_path is first read as a string so that an empty value is skipped.
    					// Otherwise it must be a JSON array of paths, and that array becomes the
    					// row's picture list for icongr.
    					if(obt.has("pics_path")){
    						String pics = obt.getString("pics_path");
    						if(pics.equals("") || pics == null){
    						}else{
    						JSONArray jsary = obt.getJSONArray("pics_path");
    						List<String> list_path = new ArrayList<String>();
    						for(int j = 0 ; j < jsary.length() ; j++){
    							String path = jsary.getString(j);
    							list_path.add(path);
    						}
    						msg.setList(list_path);		//图片
    						}
    					}
    					
    					
    					list.add(msg);
    					
    				}
    				 // Page 1 builds a fresh adapter over the same list object and tells the list
    				 // view the row count. Later pages only redraw the existing adapter, which
    				 // already references list.
    				 if (page == 1) {
    					 adapter = new   wuyetousuadapter(list);
    					 alv_toushu.setAdapter(adapter);
    	                    alv_toushu.onRefreshComplete();
    	                    alv_toushu.setResultSize(list.size());
    	                } else {
    	                	adapter.notifyDataSetChanged();
                           alv_toushu.onLoadComplete();
                   }
    			}
    		
    		} catch (JSONException e) {
    			// A parse failure redraws whatever rows were added before it. For load-more it
    			// rolls page back, so the same page is requested again.
    			e.printStackTrace();
    			if(adapter != null){
    				adapter.notifyDataSetChanged();
    			}
    			if(page == 1){
    				alv_toushu.onRefreshComplete();
    			}else{
    				page--;
    				alv_toushu.onLoadComplete();
    			}
    		}
    	}
    }
    
    /**
     * Row adapter for the record list. getCount reads the list passed in, while getItem and
     * getView read the fragment's list field; onPostExecute passes that same object.
     */
    class wuyetousuadapter extends BaseAdapter{

    	List<IMMessage>  listuser ;
    	
    
    	public wuyetousuadapter(List<IMMessage> list ){
    		listuser = list ;
    	}
		@Override
		public int getCount() {
			return listuser.size();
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
			 ViewHolder holder ;
			 if(convertView == null){
				 holder = new ViewHolder();
				 convertView = LayoutInflater.from(context).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
				 holder.tv_title = (TextView) convertView.findViewById(R.id.textView1);
				 holder.gv_image = (GridView) convertView.findViewById(R.id.gv_image_icon);
				 holder.view_pingfen  = convertView.findViewById(R.id.ll_pingfen_esp);
				 holder.view_click = convertView.findViewById(R.id.ll_onclick);
				 holder.tv_content = (TextView) convertView.findViewById(R.id.textView2);
				 holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.view_xianshi = convertView.findViewById(R.id.ll_pingfen);
				holder.tv_yemian = (TextView) convertView.findViewById(R.id.tv_yemiandianji);
				holder.view_bianji = convertView.findViewById(R.id.ll_bianji);
				holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_imagegenghuan);
				convertView.setTag(holder);
			 }else{
				 holder = (ViewHolder) convertView.getTag();
			 }
			// Views are recycled, so every visibility, icon and text is set on each bind rather
			// than only when inflating.
			holder.view_bianji.setVisibility(View.VISIBLE);
			 holder.iv_icon.setImageResource(R.drawable.icon_treat);
			   holder.iv_icon.setVisibility(View.VISIBLE);
		        holder.tv_yemian.setText("我要取消");
		        holder.view_pingfen.setVisibility(View.GONE);
		        holder.view_xianshi.setVisibility(View.VISIBLE);
			 
			 holder.tv_title.setText(list.get(position).getFromSubJid());
			 holder.tv_time.setText(list.get(position).getreciveTime());
			 holder.tv_content.setText(list.get(position).getapplyName());
			 
			 // Listeners are replaced on each bind so that they capture this row's position. The
			 // edit screen gets the record id as the id extra; the empty bundle adds nothing.
			 holder.view_bianji.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(context, Tousuxiugai_activity.class );
					intent.putExtra("id", list.get(position).getapplyNum());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			 
			 holder.view_click.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Saves this row for shanchumessge before the dialog opens. The task reads
						// these fields only after the user confirms.
						deleteId = list.get(position).getapplyNum();
						deletePosition = position;
						showdilage();
					}
				});
			 // A new picture adapter is made on each bind. icongr's constructor also reconfigures
			 // the shared FinalBitmap every time.
			 icongr adbter = new icongr(list.get(position).getList());
			 holder.gv_image.setAdapter(adbter);
			return convertView;
		}
    	 private class ViewHolder{
			 TextView tv_title,tv_content,tv_yemian,tv_time;
			 GridView gv_image;
			  View view_click,view_xianshi ,view_pingfen,view_bianji;
			 ImageView iv_icon;
		 }
    }
    wuyetousuadapter  adapter;
    
    /**
     * Deletes the record whose id is in deleteId. On success it removes row deletePosition from the shared
     * list.
     */
    class shanchumessge extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			String url = "/index.php/repair/repair/del_record";

		    List<NameValuePair> list = new ArrayList<NameValuePair>();
		    NameValuePair   nptoken = new BasicNameValuePair("token",loginConfig.getApp_token());
		    NameValuePair npid = new BasicNameValuePair("id",deleteId);
		    Log.i(TAG, deleteId);
		  
		    
		    list.add(nptoken);
		    list.add(npid);
		    return MyHttpClient.executeRequest("https://api.example" + url, list);
		
		}
    	
    	 protected void onPostExecute(String essp) {
    			super.onPostExecute(essp);
    			Log.i(TAG, "essp:" + essp);
              
              JSONObject  jsobt;
			try {
				jsobt = new JSONObject(essp);
				// A reply that is not JSON or has no status throws JSONException and is only
				// logged. Any status other than 0 leaves the list untouched.
				int status = jsobt.getInt("status");
				if(status  == 0){
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					 // Removes the row by its stored index, for example deletePosition 2 drops the
					 // third row. The fields are then reset and the adapter redrawn.
					 list.remove(deletePosition);
					 deleteId = ""; deletePosition = 0;
					 adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		}
    }
    
    
    /**
     * Adapter for one record's picture grid. list is that record's path list and is null when the
     * record had no pictures, which getCount turns into zero cells.
     */
    class icongr extends BaseAdapter{
    	List<String>  list ;
    	
    	public icongr(List<String>  list){
    		this.list = list;
            // These settings apply to the fragment-wide FinalBitmap: three loader threads and
            // decoded images capped at 480 by 800.
            fb.configBitmapLoadThreadSize(3);//设置线程配置
            fb.configBitmapMaxHeight(800);
            fb.configBitmapMaxWidth(480);

    	}
    	
 		@Override
 		public int getCount() {
 			return list == null ? 0 :list.size();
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
 			ViewHodler hodler;
 			if(convertView == null){
 				hodler = new ViewHodler();
 				convertView = LayoutInflater.from(context).inflate(R.layout.icon_greadview, null);
 				hodler.iv_image = (ImageView) convertView.findViewById(R.id.iv_grimage);
 				convertView.setTag(hodler);
 			}else{
 				hodler = (ViewHodler) convertView.getTag();
 			}
 			// Opens Imageviewhuadong_activity at the tapped index with the whole path list. The
 			// cast relies on list being the ArrayList built in onPostExecute.
 			hodler.iv_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Imageviewhuadong_activity.class);
					intent.putExtra("code", position);
					intent.putStringArrayListExtra("image", (ArrayList)list);   
					startActivity(intent);
				}
			});
 			// Loads the path into the cell asynchronously and shows the shared loading bitmap
 			// until the picture arrives.
 			fb.display(hodler.iv_image, list.get(position), bitmap);
 			return convertView;
 		}
 		
 		private class ViewHodler{
 			ImageView  iv_image  ;
 		}

    }

}
