/*
 * Shows the signed-in user's complaints in one fixed state as a paged, pull-to-refresh list, and
 * lets the user open, edit or cancel each one. On start, and on every refresh or load-more event,
 * a huoqutoushuliebiao task posts the page number and login token to the list endpoint, parses the
 * JSON into IMMessage objects in the shared list, and then either builds a new wuyetousuadapter or
 * notifies the existing one. Cancelling a row stores its id and position in fields, asks for
 * confirmation, and then runs shanchumessge, which removes that entry from the same list on
 * success. Each row's pictures go through an icongr grid adapter that loads them with the shared
 * FinalBitmap.
 */
package com.fenlenia.dgj.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

//投诉处理中的投诉界面
public class TSCLZtoushu_fragment extends Fragment {
    private AutoListView alv_toushu;// 投诉的智能刷新ListView
    private View view_toushu, view_nomessge;// 投诉的界面的试图
    private Context context;// 上下文对象
    private wuyetousuadapter adapter;//投诉的适配器
    /**
     * Backing data for the list; the row adapter holds this same object, so clearing or appending
     * here and then calling notifyDataSetChanged updates the screen.
     */
    private List<IMMessage> list;//投诉列表信息的list集合
    private static final String TAG="TSCLZtoushu_fragment";//打印字符
    private FinalBitmap fb;//图片加载器
    /**
     * Set by a row's cancel click and read only after the delete request succeeds, when the entry
     * at this index is removed; it is reset to 0 afterwards.
     */
    private int deletePosition=0;//全局变量位置
    private TextView tv_text;//显示没有投诉记录的文本内容
    /**
     * 1-based page number sent with each list request; load-more increments it first and a failed
     * load-more decrements it again, so the next attempt asks for the same page.
     */
    private int page=1;//请求的页码
    private DGJApplication dgjApplication;//APP管理类
    private LoginConfig loginConfig;//登录的信息对象
    /**
     * True only for the first load from onActivityCreated, so the blocking progress dialog appears
     * then and not during pull-to-refresh or load-more, which show their own indicators.
     */
    private boolean iscpd2=true;//是否显示加载框的标记
    /**
     * Id of the complaint waiting to be cancelled, copied from the row's applyNum when its cancel
     * view is tapped.
     */
    private String deleteId="";//取消投诉的id
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same inflated view is kept in view_toushu, because findview looks up every child
        // view through it.
        view_toushu = inflater.inflate(R.layout.qbbaoxiuxinxi,null);
        return view_toushu;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        // findview must run before the first task, because the task reads loginConfig and writes
        // to view_nomessge and alv_toushu, which are only assigned there.
        findview();
        iscpd2=true;
        new huoqutoushuliebiao().execute("");

    }
    //加载控件的方法
    private void findview() {
        list=new ArrayList<>();
        fb=FinalBitmap.create(context);
        tv_text=(TextView)view_toushu.findViewById(R.id.tv_textview);
        tv_text.setText("您暂时没有\"处理中\"的投诉记录");
        view_nomessge=view_toushu.findViewById(R.id.ll_nomessge);//加载显示没有记录的view
        alv_toushu=(AutoListView)view_toushu.findViewById(R.id.alv_wuyebaoxiu);//加载投诉的智能刷新ListView
        dgjApplication = (DGJApplication) getActivity().getApplication();//APP管理类的初始化
        loginConfig = dgjApplication.getLoginConfig();//登录信息对象的创建
        // Positions are shifted by one relative to list: position 0 and anything past list.size()
        // are treated as non-data rows and just end the refresh or load animation. For example,
        // with 4 items, position 3 opens list.get(2) and position 5 only calls onLoadComplete.
        alv_toushu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                //Item点击事件
                if (position==0){
                    alv_toushu.onRefreshComplete();
                }else if (position>list.size()){
                    alv_toushu.onLoadComplete();
                }
                else {
                    //点击跳转到投诉详情界面
                    Intent intent=new Intent();//创建跳转的意图对象
                    intent.setClass(context, Wuyetoushu_xiangqing.class);
                    intent.putExtra("id",list.get(position-1).getapplyNum());
                    startActivity(intent);
                }
            }
        });
        //加载下一页
        alv_toushu.setOnLoadListener(new AutoListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more moves to the next page; the result is appended to list instead of
                // replacing it, because onPostExecute clears only when page is 1.
                iscpd2=false;
               page++;
               new huoqutoushuliebiao().execute("");

            }
        });
        //重新加载第一页
        alv_toushu.setOnRefreshListener(new AutoListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                iscpd2=false;
                // Going back to page 1 makes onPostExecute clear list and build a fresh adapter.
                page=1;
                new huoqutoushuliebiao().execute("");
            }
        });

    }

    //删除投诉记录
    private void showdilage() {
        LinearLayout layout;
        // Confirmation dialog for cancelling the complaint chosen in deleteId/deletePosition; the
        // delete request runs only on the confirm view.
        layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.shanchu_dialog, null);
        TextView tv_shi=(TextView)layout.findViewById(R.id.tv_shi);
        TextView tv_quxiao=(TextView)layout.findViewById(R.id.tv_fou);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // The content view is set after show(), so the custom layout replaces the content
        // AlertDialog sets up when it is shown.
        dialog.getWindow().setContentView(layout);
        tv_shi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                new shanchumessge().execute("");
            }
        });
        tv_quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }
    //获取投诉的数据
    class huoqutoushuliebiao extends AsyncTask<String,Void,String>{
        /**
         * Created with each task instance whether or not it will be shown; onPostExecute always
         * dismisses it, and that is harmless when iscpd2 kept it hidden.
         */
        private CustomProgressDialog cpd =CustomProgressDialog.createDialog(getActivity());;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (iscpd2){
                cpd.setMessage("加载中 ...");
                cpd.setCanceledOnTouchOutside(false);//设置点击loding界面不消失
                cpd.show();
            }


        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs on a background thread and reads page as it is at that moment; the Log call
            // sends the username to logcat on every request.
            String url = "/index.php/repair/repair/get_list";// 接口的网址
            List<NameValuePair> list = new ArrayList<>();// 参数集合
            NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());// 令牌
            NameValuePair npusername = new BasicNameValuePair("username", loginConfig.getUsername());// 用户名
            Log.i(TAG,"username:"+loginConfig.getUsername() );
            // state and type are fixed values, so this list is always the same subset of the
            // user's records; only page changes between calls.
            NameValuePair npstate = new BasicNameValuePair("state", "2");// 状态
            NameValuePair nptype = new BasicNameValuePair("type", "2");// 类型
            NameValuePair nppage = new BasicNameValuePair("page", ""+page);// 页码
            list.add(nppage);//接口的参数传输
            list.add(npstate);//接口的参数传输
            list.add(nptype);//接口的参数传输
            list.add(npusername);//接口的参数传输
            list.add(nptoken);//接口的参数传输
            // Returns the raw response body; a null or empty result is handled in onPostExecute as
            // a failed load.
            String result = MyHttpClient.executeRequest("https://api.service.example" + url, list);// 获取接口返回数据
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (cpd != null)
                cpd.dismiss();
            Log.i(TAG,"tousu"+result);
            if (result!=null&&!result.equals("")){
                // The list is cleared before parsing, so if a page-1 response later fails to
                // parse, the list stays empty.
                if (page==1){
                    list.clear();
                }
                try {
                    JSONObject jsobt=new JSONObject(result);//外层Json数据
                    if (jsobt.has("result")){//判断是否有result数据
                        // "result" is read as a string first, so that an empty value can be told
                        // apart from an array; an empty string means no records for this page.
                        String resultText=jsobt.getString("result");
                        if (!resultText.equals("")&&resultText!=null){
                            JSONArray array=jsobt.getJSONArray("result");
                            view_nomessge.setVisibility(View.GONE);
                            // Each object becomes one IMMessage, and any key that is absent leaves
                            // that IMMessage field unset. question, id, applytime and company_name
                            // feed the row's content, id and time, and title.
                            for (int i1 = 0; i1 < array.length(); i1++) {
                                JSONObject obt=array.getJSONObject(i1);
                                IMMessage msg=new IMMessage();
                                if (obt.has("question")){//投诉的内容
                                    msg.setapplyName(obt.getString("question"));
                                }
                                if (obt.has("id")){//投诉的id
                                    msg.setapplyNum(obt.getString("id"));
                                }
                                if (obt.has("applytime")){//投诉的创建时间
                                    msg.setreciveTime(obt.getString("applytime"));
                                }
                                if (obt.has("company_name")){//投诉的标题
                                    msg.setFromSubJid(obt.getString("company_name"));
                                }
                                if (obt.has("evaluate_content")){//评价的内容
                                    msg.setmasterName(obt.getString("evaluate_content"));
                                }
                                if (obt.has("evaluate_level")){//评价的星级
                                    msg.setmasterNum(obt.getString("evaluate_level"));
                                }
                                obt.getString("evaluate");
                                if (obt.has("pics_path")){//投诉的内容图片
                                    String pics=obt.getString("pics_path");
                                    // pics_path is parsed as an array only when its string form is
                                    // non-empty; otherwise the message keeps no picture list and
                                    // icongr reports zero images.
                                    if (!pics.equals("")&&pics!=null){
                                        JSONArray jsary=obt.getJSONArray("pics_path");
                                        List<String> list_path=new ArrayList<String>();
                                        for (int j = 0; j < jsary.length(); j++) {
                                            String path=jsary.getString(j);
                                            list_path.add(path);
                                        }
                                        msg.setList(list_path);
                                    }
                                }
                                list.add(msg);
                            }
                            //适配器的加载
                            if (page==1){
                                adapter=new wuyetousuadapter(list);
                                alv_toushu.setAdapter(adapter);
                                alv_toushu.onRefreshComplete();
                                alv_toushu.setResultSize(list.size());
                            }else {
                                adapter.notifyDataSetChanged();
                                alv_toushu.onLoadComplete();
                            }

                        }else if (page==1){
                            view_nomessge.setVisibility(View.VISIBLE);
                            if (adapter!=null){
                                adapter.notifyDataSetChanged();
                            }
                            alv_toushu.onRefreshComplete();
                        }else {
                            alv_toushu.setResultSize(5);
                            alv_toushu.onLoadComplete();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures still refresh the adapter, because list may already have been
                    // cleared or partly filled before the exception.
                    if (adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                    if (page==1){
                        alv_toushu.onRefreshComplete();
                    }else {
                        // Undoing the increment from onLoad makes the next load-more request the
                        // same page again.
                        page--;
                        alv_toushu.onLoadComplete();
                    }
                }
            }else {
                // A null or empty response also shows the placeholder, even when a later page
                // fails and earlier items are still listed.
                view_nomessge.setVisibility(View.VISIBLE);
                if (page==1){
                    alv_toushu.onRefreshComplete();
                }else {
                    page--;
                    alv_toushu.onLoadComplete();
                }
            }

        }
    }
    //取消投诉的接口
    class shanchumessge extends AsyncTask<String,Void,String>{

        @Override
        protected String doInBackground(String... strings) {
            // Sends only the token and deleteId; deleteId is read on the background thread, so it
            // must be set before execute, as the row click does.
            String url = "/index.php/repair/repair/del_record";// 接口的网址
            List<NameValuePair> list = new ArrayList<>();// 参数集合
            NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());// 令牌
            NameValuePair npid = new BasicNameValuePair("id", deleteId);// 投诉的id
            Log.i(TAG,deleteId );
            list.add(nptoken);//接口的参数传输
            list.add(npid);//接口的参数传输
            String result = MyHttpClient.executeRequest("https://api.service.example" + url, list);// 获取接口返回数据
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(TAG,"essp:"+result);
            try {
                // A null response makes the JSONObject constructor throw, and that is caught below
                // like any other parse failure, so nothing is removed.
                JSONObject jsobt=new JSONObject(result);
                int status=jsobt.getInt("status");
                // Only status 0 counts as success; any other status leaves the list, deleteId and
                // deletePosition as they were.
                if (status==0){
                    Toast.makeText(context,"删除成功",Toast.LENGTH_SHORT).show();
                    // list here is the fragment's field, the same object the adapter shows, so
                    // removing by the saved position and then notifying updates the screen.
                    list.remove(deletePosition);
                    deleteId="";
                    deletePosition=0;
                    adapter.notifyDataSetChanged();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    //投诉的适配器
   class wuyetousuadapter extends BaseAdapter {
        /**
         * Set to the fragment's list by the constructor; getCount reads this reference, while
         * getItem and getView read the field list, which is the same object.
         */
        List<IMMessage> listuser;
       public wuyetousuadapter(List<IMMessage> list) {
           this.listuser=list;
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
        public long getItemId(int i) {
            // Every row reports id 0, so nothing in this fragment relies on item ids.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Rows are recycled through the ViewHolder stored as the view tag, so every bind below
            // must set every view again instead of relying on defaults.
            ViewHolder holder=null;
            if (view==null){
                holder=new ViewHolder();
                view= LayoutInflater.from(context).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
                holder.tv_title=(TextView) view.findViewById(R.id.textView1);
                holder.gv_image=(GridView)view.findViewById(R.id.gv_image_icon);
                holder.view_pingfen=view.findViewById(R.id.ll_pingfen_esp);
                holder.view_click=view.findViewById(R.id.ll_onclick);
                holder.tv_content=(TextView) view.findViewById(R.id.textView2);
                holder.tv_time=(TextView) view.findViewById(R.id.tv_time);
                holder.view_xianshi=view.findViewById(R.id.ll_pingfen);
                holder.tv_yemian=(TextView) view.findViewById(R.id.tv_yemiandianji);
                holder.view_bianji=view.findViewById(R.id.ll_bianji);//可编辑
                holder.iv_icon=(ImageView)view.findViewById(R.id.iv_imagegenghuan);//状态图标
                view.setTag(holder);
            }else {
                holder= (ViewHolder) view.getTag();
            }
            // Every row in this list shows the same edit view, status icon and cancel text, and
            // hides the rating bar, whatever it showed when it was last used.
            holder.view_bianji.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageResource(R.drawable.icon_treat);
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.tv_yemian.setText("我要取消");
            holder.view_pingfen.setVisibility(View.GONE);
            holder.view_xianshi.setVisibility(View.VISIBLE);
            holder.tv_title.setText(list.get(position).getFromSubJid());
            holder.tv_time.setText(list.get(position).getreciveTime());
            holder.tv_content.setText(list.get(position).getapplyName());
            // A new listener is attached on each bind, so the captured position always matches the
            // item now shown in the recycled view.
            holder.view_bianji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent();
                    Bundle bundle=new Bundle();
                    intent.setClass(context, Tousuxiugai_activity.class);
                    intent.putExtra("id",list.get(position).getapplyNum());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // Only the item's id and index are recorded here; nothing is deleted until the dialog
            // is confirmed and the server returns status 0.
            holder.view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteId=list.get(position).getapplyNum();
                    deletePosition=position;
                    showdilage();
                }
            });
            // Each bind creates a new grid adapter for the row's picture paths, which may be null
            // when the item had no pictures.
            icongr adbter=new icongr(list.get(position).getList());
            holder.gv_image.setAdapter(adbter);
            return view;
        }

        private class ViewHolder {
            TextView tv_title;//投诉的标题
            GridView gv_image;//显示图片
            TextView tv_content;//投诉的内容
            TextView tv_time;//投诉的时间
            View view_pingfen;//评分星级条
            View view_xianshi;//显示投诉的投层
            View view_bianji;//编辑
            View view_click;//页面点击事件
            TextView tv_yemian;//页面的显示内容
            ImageView iv_icon;//图片的替换
        }
    }
    //GridView适配器
   class icongr extends BaseAdapter {
        /**
         * Picture paths for one row; may be null, and getCount treats that as zero images.
         */
        List<String> list;
        public icongr(List<String> list_path) {
            this.list = list_path;
            // Changes the shared FinalBitmap settings each time a row's grid adapter is created,
            // so every image load in the fragment uses these thread and size limits.
            fb.configBitmapLoadThreadSize(3);//图片加载线程的个数
            fb.configBitmapMaxHeight(800);//图片的最大高度
            fb.configBitmapMaxWidth(480);//图片的最大宽度
        }

        @Override
        public int getCount() {
            return list==null ? 0:list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself, not the path; nothing in this adapter calls it.
            return position;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHodler hodler=null;
            if (view==null){
                hodler=new ViewHodler();
                view= LayoutInflater.from(context).inflate(R.layout.icon_greadview, null);
                hodler.iv_image=(ImageView)view.findViewById(R.id.iv_grimage);
                view.setTag(hodler);
            }else {
                hodler= (ViewHodler) view.getTag();
            }
            // Passes the tapped index as "code" and the whole path list as "image", so the viewer
            // can open at that picture. For example, tapping the third image sends code 2.
            hodler.iv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击跳转到图片查看相册
                    Intent intent=new Intent();
                    intent.setClass(getActivity(), Imageviewhuadong_activity.class);
                    intent.putExtra("code",position);
                    intent.putStringArrayListExtra("image", (ArrayList<String>) list);
                    startActivity(intent);

                }
            });
            // FinalBitmap loads the path into the recycled ImageView asynchronously, so the image
            // shown is always the one for this position.
            fb.display(hodler.iv_image,list.get(position));
            return view;
        }
        private class ViewHodler {
            ImageView iv_image;
        }

    }

}
