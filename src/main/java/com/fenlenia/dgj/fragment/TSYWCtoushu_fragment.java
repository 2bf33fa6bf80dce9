/*
 * Shows the signed-in user's records as a paged list with pull-to-refresh and load-more, fetched
 * from the server. Each row offers an edit screen, a confirmed delete and a grid of image
 * thumbnails. Loading restarts at page 1 on onStart or a refresh, and each load-more asks for the
 * next page. huoqutoushuliebiao fetches a page in the background, then on the UI thread merges it
 * into the list field, which is the same object the row adapter holds. A delete is staged in
 * deleteId and deletePosition by a row tap, confirmed in a dialog, and applied to the list only
 * after the server reports success.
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

public class TSYWCtoushu_fragment extends Fragment {

    private View view_toushu;
    private AutoListView alv_toushu;
    private LoginConfig loginConfig;
    private DGJApplication dgjApplication;
    /**
     * Rows currently shown; cleared only when page 1 arrives, shared by reference with the row
     * adapter, and indexed directly by the row and click code.
     */
    List<IMMessage> list;
    wuyetousuadapter adapter;
    TextView tv_text;
    /**
     * Staged together with deletePosition when a row's delete area is tapped, sent by
     * shanchumessge, and reset only after a successful delete.
     */
    private String deleteId = "";
    private int deletePosition = 0;
    /**
     * One-based page number sent to the server; reset to 1 on start and refresh, raised by
     * load-more, and lowered again when a load-more fails, so the next attempt asks for the same
     * page.
     */
    private int page = 1;
    private Context context;
    private FinalBitmap fb;//图片工具
    /**
     * Placeholder shown by every thumbnail while its image loads; decoded once here and reused by
     * each icongr.
     */
    private Bitmap bitmap;
    View view_nomessge;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept because findview looks up every child inside it, so findview
        // can only run after this.
        view_toushu = inflater.inflate(R.layout.qbbaoxiuxinxi,null);
        return view_toushu;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context must be set before findview, which creates FinalBitmap and passes context to it.
        context = getActivity();
        findview();
    }
    private void findview() {
        list = new ArrayList<>();
        fb = FinalBitmap.create(context);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_loading);
        tv_text = (TextView) view_toushu.findViewById(R.id.tv_textview);
        tv_text.setText("您暂时没有\"已完成\"的投诉记录");
        view_nomessge = view_toushu.findViewById(R.id.ll_nomessge);
        alv_toushu = (AutoListView) view_toushu.findViewById(R.id.alv_wuyebaoxiu);
        dgjApplication = (DGJApplication) getActivity().getApplication();
        loginConfig = dgjApplication.getLoginConfig();
        alv_toushu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list reports a header at position 0 and a footer after the data, so data
                // rows are offset by one. For example, with 3 loaded items, positions 1 to 3 open
                // items 0 to 2, position 0 only ends a refresh and position 4 only ends a load.
                if (position == 0) {
                    alv_toushu.onRefreshComplete();
                } else if (position > list.size()) {
                    alv_toushu.onLoadComplete();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, Wuyetoushu_xiangqing.class);
                    intent.putExtra("id", list.get(position - 1).getapplyNum());
                    startActivity(intent);
                }
            }
        });
        //设置刷新
        alv_toushu.setOnRefreshListener(
                new AutoListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh asks for page 1 again, and its result clears the list before
                        // the new rows are added.
                        page = 1;
                        new huoqutoushuliebiao().execute("");
                    }
                });
        //设置加载
        alv_toushu.setOnLoadListener(
                new AutoListView.OnLoadListener() {
                    @Override
                    public void onLoad() {
                        // Raised before the request starts; if that page fails, onPostExecute
                        // lowers it back.
                        page++;
                        new huoqutoushuliebiao().execute("");
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including when returning from the detail or edit screens, so the
        // list is reloaded from page 1 each time.
        page = 1;
        new huoqutoushuliebiao().execute("");
    }

    /**
     * Fetches one page off the UI thread, then rebuilds or extends the rows on it; the page field
     * decides both what is requested and, afterwards, whether refresh or load-more handling
     * applies.
     */
    class huoqutoushuliebiao extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = "/index.php/repair/repair/get_list";
            // This local list exists only inside doInBackground; the list used in onPostExecute is
            // the fragment's row list.
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());
            NameValuePair npusername = new BasicNameValuePair("username", loginConfig.getUsername());
            Log.i("amp", "username:" + loginConfig.getUsername());
            // Fixed filter values sent with every page request, alongside the current page and the
            // login credentials.
            NameValuePair npstate = new BasicNameValuePair("state", "4");
            NameValuePair nptype = new BasicNameValuePair("type", "2");
            NameValuePair nppage = new BasicNameValuePair("page", page + "");
            list.add(nppage);
            list.add(npstate);
            list.add(nptype);
            list.add(npusername);
            list.add(nptoken);
            // Blocking request on the background thread; the returned string, which may be null or
            // empty, is handed to onPostExecute.
            String result = MyHttpClient.executeRequest("https://server.example" + url, list);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("amp", "tousu" + result);
            // A null or empty response counts as a failed request: the empty-state view is shown,
            // and a failed load-more lowers page.
            if (result == null || result.equals("")) {
                view_nomessge.setVisibility(View.VISIBLE);
                if (page == 1) {
                    alv_toushu.onRefreshComplete();
                } else {
                    page--;
                    alv_toushu.onLoadComplete();
                }
            } else {
                // Clearing only on page 1 makes a refresh replace the rows, while later pages
                // append to them.
                if (page == 1) {
                    list.clear();
                }
                try {
                    JSONObject jsobt = new JSONObject(result);
                    // getString returns the text form of the value even when it is an array, so
                    // this only tests for an empty result before it is read again as an array
                    // below.
                    String resultText = jsobt.getString("result");
                    if (resultText.equals("") || resultText == null) {
                        // An empty first page shows the empty state, and notifying the existing
                        // adapter drops the rows cleared above. An empty later page keeps page as
                        // it is, ends loading and passes a fixed result size of 5.
                        if (page == 1) {
                            view_nomessge.setVisibility(View.VISIBLE);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            alv_toushu.onRefreshComplete();
                        } else {
                            alv_toushu.setResultSize(5);
                            alv_toushu.onLoadComplete();
                        }
                    } else {
                        JSONArray array = jsobt.getJSONArray("result");
                        view_nomessge.setVisibility(View.GONE);
                        // Each element becomes one IMMessage, and missing keys leave that field
                        // unset. Keys map onto the message's own setters (question to applyName,
                        // id to applyNum, company_name to FromSubJid, applytime to reciveTime),
                        // which the row and click code read back.
                        for (int i1 = 0; i1 < array.length(); i1++) {
                            JSONObject obt = array.getJSONObject(i1);
                            IMMessage msg = new IMMessage();
                            if (obt.has("question")) {
                                msg.setapplyName(obt.getString("question"));
                            }
                            if (obt.has("id")) {
                                msg.setapplyNum(obt.getString("id"));
                            }
                            if (obt.has("applytime")) {
                                msg.setreciveTime(obt.getString("applytime"));
                            }
                            if (obt.has("company_name")) {
                                msg.setFromSubJid(obt.getString("company_name"));
                            }
                            if (obt.has("evaluate_content")) {
                                msg.setmasterName(obt.getString("evaluate_content"));
                            }
                            if (obt.has("evaluate_level")) {
                                msg.setmasterNum(obt.getString("evaluate_level"));
                            }
                            obt.getString("evaluate");
                            if (obt.has("pics_path")) {
                                // Tested in text form, like result, then re-read as an array of
                                // path strings. A message without paths keeps no list, which
                                // icongr counts as zero images.
                                String pics = obt.getString("pics_path");
                                if (pics.equals("") || pics == null) {

                                } else {
                                    JSONArray jsary = obt.getJSONArray("pics_path");
                                    List<String> list_path = new ArrayList<String>();
                                    for (int j = 0; j < jsary.length(); j++) {
                                        String path = jsary.getString(j);
                                        list_path.add(path);
                                    }
                                    msg.setList(list_path);
                                }
                            }
                            list.add(msg);

                        }
                        // On page 1 a new adapter wraps this same list, and the result size is set
                        // to the row count; later pages only need a notification, because the
                        // adapter already holds the list.
                        if (page == 1) {
                            adapter = new wuyetousuadapter(list);
                            alv_toushu.setAdapter(adapter);
                            alv_toushu.onRefreshComplete();
                            alv_toushu.setResultSize(list.size());
                        } else {
                            adapter.notifyDataSetChanged();
                            alv_toushu.onLoadComplete();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (page == 1) {
                        alv_toushu.onRefreshComplete();
                    } else {
                        page--;
                        alv_toushu.onLoadComplete();
                    }
                }
            }
        }
    }

    /**
     * Sends a delete for the staged deleteId; started only from the confirmation dialog.
     */
    class shanchumessge extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = "/index.php/repair/repair/del_record";
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());
            NameValuePair npid = new BasicNameValuePair("id", deleteId);
            Log.i("amp", deleteId);
            list.add(nptoken);
            list.add(npid);
            String result = MyHttpClient.executeRequest("https://server.example" + url, list);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("amp", "essp:" + result);
            try {
                JSONObject js = new JSONObject(result);
                int status = js.getInt("status");
                // Only status 0 changes anything: the row at deletePosition is removed and the
                // staged values are reset. Any other status, or a reply that will not parse,
                // leaves the list and the staged values as they were.
                if (status == 0) {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    list.remove(deletePosition);
                    deleteId = "";
                    deletePosition = 0;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the delete confirmation. The custom layout is put into the dialog's window after
     * show(), replacing the dialog's default content. Confirm dismisses the dialog and starts the
     * delete with the staged values; cancel only dismisses it.
     */
    private void showdilage() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.shanchu_dialog, null);
        TextView tv_shi = (TextView) layout.findViewById(R.id.tv_shi);
        TextView tv_quxiao = (TextView) layout.findViewById(R.id.tv_fou);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        tv_shi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                new shanchumessge().execute("");
            }
        });
        tv_quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Row adapter; listuser is the same object as the fragment's list, so an append or a removal
     * only needs notifyDataSetChanged.
     */
    class wuyetousuadapter extends BaseAdapter {
        List<IMMessage> listuser;

        public wuyetousuadapter(List<IMMessage> list) {
            this.listuser = list;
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

        /**
         * Recycled rows keep their ViewHolder in the view tag. Every visibility, text and listener
         * is set again on each call, because a recycled view may still carry another row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.wuyebaoxiu_liebiao_item, null);
                holder.tv_title = (TextView) convertView.findViewById(R.id.textView1);
                holder.gv_image = (GridView) convertView.findViewById(R.id.gv_image_icon);
                holder.view_pingfen = convertView.findViewById(R.id.ll_pingfen_esp);
                holder.view_click = convertView.findViewById(R.id.ll_onclick);
                holder.tv_content = (TextView) convertView.findViewById(R.id.textView2);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.view_xianshi = convertView.findViewById(R.id.ll_pingfen);
                holder.tv_yemian = (TextView) convertView.findViewById(R.id.tv_yemiandianji);
                holder.view_bianji = convertView.findViewById(R.id.ll_bianji);
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_imagegenghuan);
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
            holder.tv_title.setText(list.get(position).getFromSubJid());
            holder.tv_time.setText(list.get(position).getreciveTime());
            holder.tv_content.setText(list.get(position).getapplyName());
            // The click handlers capture this call's position, so they are bound again on every
            // call rather than once at inflate time.
            holder.view_bianji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The edit screen gets the record id; the empty bundle added below puts no
                    // further extras on the intent.
                    intent.setClass(context, Tousuxiugai_activity.class);
                    intent.putExtra("id", list.get(position).getapplyNum());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // Tapping here only stages the record and opens the confirmation; nothing is removed
            // until the server answers.
            holder.view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteId = list.get(position).getapplyNum();
                    deletePosition = position;
                    showdilage();
                }
            });
            // A fresh thumbnail adapter is created on every bind, holding that message's own path
            // list.
            icongr adbter = new icongr(list.get(position).getList());
            holder.gv_image.setAdapter(adbter);
            return convertView;
        }

        private class ViewHolder {
            TextView tv_content, tv_time, tv_yemian, tv_title;
            ImageView iv_icon;
            View view_pingfen, view_click, view_xianshi;
            View view_bianji;
            GridView gv_image;

        }
    }

    /**
     * Thumbnail adapter for one message's image paths, drawing through the fragment's shared
     * FinalBitmap and placeholder.
     */
    class icongr extends BaseAdapter {
        List<String> list;

        public icongr(List<String> list) {
            this.list = list;
            // Every construction configures the shared FinalBitmap again with the same values:
            // three loader threads and a 480 by 800 maximum size.
            fb.configBitmapLoadThreadSize(3);
            fb.configBitmapMaxHeight(800);
            fb.configBitmapMaxWidth(480);
        }

        @Override
        public int getCount() {
            // A message without paths has a null list, which yields an empty grid.
            return list == null ? 0 : list.size();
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
            if (convertView == null) {
                hodler = new ViewHodler();
                convertView = LayoutInflater.from(context).inflate(R.layout.icon_greadview, null);
                hodler.iv_image = (ImageView) convertView.findViewById(R.id.iv_grimage);
                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }
            // Opens the image viewer at the tapped index with all of this message's paths; the
            // cast requires the held list to be an ArrayList.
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
            // Loads the image asynchronously into the possibly recycled ImageView, showing the
            // placeholder until it arrives.
            fb.display(hodler.iv_image, list.get(position), bitmap);
            return convertView;
        }

        private class ViewHodler {
            ImageView iv_image;
        }
    }
}
