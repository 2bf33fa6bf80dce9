/*
 * Shows a paged list of notices fetched from a server in an AutoListView, and opens a detail
 * screen when a row is tapped. onActivityCreated calls findView, which wires the tap, load-more
 * and refresh listeners, and then init, which starts the first userggxx load with a progress
 * dialog. Refresh resets page to 1 and load-more increments it; both run userggxx without the
 * dialog. userggxx posts page, limit, username and token, then parses the "result" array into the
 * shared list that MessageAdapter displays. A broadcast receiver is registered in onResume and
 * unregistered in onPause, and it clears the list view when a timeout notice arrives for the
 * current room.
 */
package com.fenlenia.dgj.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.activity.UserMessageXiangQing;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.view.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GGXXFragment extends Fragment
{
    public final String TAG = "GGXXFragment";
    private LayoutInflater mInflater;
    private AutoListView lv_notice;
    private DGJApplication dgjApplication;
    private LoginConfig loginConfig;
    private List<HashMap<String, Object>> msgLists;
    private TextView no_info;
    /**
     * Parsed notices for every page loaded so far, in server order. The adapter holds this same
     * instance, so rows appended here appear after a notify, and page 1 results clear it first.
     */
    private List<IMMessage> list;
    private String uuid;
    protected boolean isVisible;
    private MessageAdapter adapter;
    /**
     * One-based page number sent with each request; refresh sets it back to 1 and load-more adds
     * 1.
     */
    private int page = 1;
    private View coView;
    private CustomProgressDialog cpd2;
    /**
     * Whether the next userggxx run shows the blocking progress dialog; only init sets it true.
     */
    private boolean iscpd2 = true;
    private ContacterReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if (coView == null)
        {
            coView = inflater.inflate(R.layout.ggxx, null);
        }
        // A cached view that is still attached to an old parent must be detached, since a view can
        // have only one parent; the layout returned is then inflated fresh, and findView later
        // looks up its children through coView.
        ViewGroup parent = (ViewGroup) coView.getParent();
        if (parent != null)
        {
            parent.removeView(coView);
        }
        coView = inflater.inflate(R.layout.ggxx, null);
        return coView;
    }

    protected void findView()
    {
        list = new ArrayList<IMMessage>();
        lv_notice = (AutoListView) coView.findViewById(R.id.lv_ggxx);
        no_info = (TextView) coView.findViewById(R.id.no_info);
        lv_notice.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is treated as the header row and positions past list.size() as the
                // footer row, so data rows map to list index position - 1; for example, tapping
                // position 3 opens list item 2.
                if (position == 0)
                {
                    lv_notice.onRefreshComplete();
                }
                else if (position > list.size())
                {
                    lv_notice.onLoadComplete();
                }
                else
                {
                    Intent i = new Intent(getActivity(), UserMessageXiangQing.class);
                    // The notice id was stored with setLevel during parsing, so getLevel returns
                    // it here under the "id" extra.
                    i.putExtra("id", list.get(position - 1).getLevel());
                    startActivity(i);
                }

            }
        });

        lv_notice.setOnLoadListener(new AutoListView.OnLoadListener()
        {
            @Override
            public void onLoad()
            {
                // Load-more asks for the next page without a dialog; onPostExecute then appends to
                // list instead of replacing it.
                page = page + 1;
                iscpd2 = false;
                new userggxx().execute("false");
            }
        });
        lv_notice.setOnRefreshListener(new AutoListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Refresh starts again from page 1, so onPostExecute clears list and builds a new
                // adapter.
                page = 1;
                iscpd2 = false;
                new userggxx().execute("false");
            }
        });
    }



    protected void init()
    {
        dgjApplication = (DGJApplication) getActivity().getApplication();
        loginConfig = dgjApplication.getLoginConfig();
        loginConfig.getCurrentRoomId();
        loginConfig.getUsername();
        iscpd2 = true;
        // doInBackground never reads the string argument; only iscpd2 decides whether the dialog
        // appears.
        new userggxx().execute("true");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        System.out.println("GGXXonActivityCreated");
        // findView must run before init so that list, lv_notice and no_info exist before the first
        // task's onPostExecute uses them.
        findView();
        init();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        System.out.println("GGXXonResume");
        // A new receiver is registered on every resume and unregistered in onPause, so broadcasts
        // are handled only while the fragment is resumed.
        receiver = new ContacterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("roster.newmessage");
        filter.addAction("outtimenotice");
        getActivity().registerReceiver(receiver, filter);
        notifyFragmentData();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }


    public void notifyFragmentData() {

    }

    /**
     * Reacts to the two actions registered in onResume, comparing the broadcast's "roomid" extra
     * with the room held in loginConfig.
     */
    class ContacterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String id = intent.getStringExtra("roomid");
            String curRoomid = loginConfig.getCurrentRoomId();
            String type = intent.getStringExtra("type");
            if ("roster.newmessage".equals(action))
            {
                // A new-message broadcast matters only for the current room and for the type
                // literal shown here; any other room or type is ignored.
                if (id.equals(curRoomid) && "公共消息".equals(type))
                {
                    notifyFragmentData();
                }
            }
            else if ("outtimenotice".equals(action))
            {
                if (curRoomid.equals(id))
                {
                    // Removing the adapter empties the visible list, but list and page keep their
                    // contents until the next page 1 load.
                    lv_notice.setAdapter(null);
                }
            }
        }
    }

    /**
     * Shares the fragment's list instance, so appending there and calling a notify method is
     * enough to show new rows.
     */
    class MessageAdapter extends BaseAdapter
    {

        private Context context;
        private List<IMMessage> list;

        MessageAdapter(Context context, List<IMMessage> list)
        {
            this.list = list;
            this.context = context;
            if (context != null)
            {
                // Sets the fragment's mInflater field, which getView uses to inflate rows.
                mInflater = LayoutInflater.from(context);
            }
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
            // Every row reports id 0; the tap handler uses position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows keep their child views in a ViewHolder stored as the tag, so recycled rows
            // skip the findViewById lookups.
            if (convertView == null && mInflater != null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.message_gg_item, null);
                holder.view = convertView.findViewById(R.id.ll_addview);
                holder.title = (TextView) convertView.findViewById(R.id.msg_title);
                holder.time = (TextView) convertView.findViewById(R.id.msg_time);
                holder.content = (TextView) convertView.findViewById(R.id.msg_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(list.get(position).gettitle().toString());
            // Only the first ten characters of sendtime are shown, so sendtime must be at least
            // ten characters long or substring throws.
            holder.time.setText(list.get(position).getTime().toString().substring(0, 10));
            holder.content.setText(list.get(position).getContent().toString());
            return convertView;
        }

        private class ViewHolder {
            View view;
            TextView content;
            TextView title;
            TextView time;
        }


    }

    class userggxx extends AsyncTask<String, Void, String>
    {

        @Override
        protected void onPreExecute()
        {
            // The dialog is shown only for the initial load; refresh and load-more rely on the
            // list's own indicators.
            if (iscpd2)
            {
                cpd2 = CustomProgressDialog.createDialog(getActivity());
                cpd2.setMessage("加载中...");
                cpd2.show();
                cpd2.setCanceledOnTouchOutside(false);
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            String url = "/index.php/info/info/get_notice";
            List<NameValuePair> list = new ArrayList<>();
            NameValuePair nptoken = new BasicNameValuePair("token", loginConfig.getApp_token());
            NameValuePair npusername = new BasicNameValuePair("username", loginConfig.getUsername());
            NameValuePair nppage = new BasicNameValuePair("page", page + "");
            // The page size of 10 must match the count < 10 check in onPostExecute that detects
            // the last page.
            NameValuePair nplimit = new BasicNameValuePair("limit", "10");
            list.add(nppage);
            list.add(nplimit);
            Log.i(TAG, page + "   hehe ");
            Log.i(TAG, "username:" + loginConfig.getUsername());
            list.add(npusername);
            list.add(nptoken);
            // The request runs on the background thread, and its response string (possibly null or
            // empty) goes to onPostExecute on the UI thread.
            String resul = MyHttpClient.executeRequest("https://server.example" + url, list);
            Log.i(TAG, "https://server.example" + url);
            return resul;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // cpd2 keeps the dialog from the first load, so it is dismissed on every run whether
            // or not this run showed it.
            if (cpd2 != null)
            {
                cpd2.dismiss();
            }
            if (result != null && !result.equals(""))
            {
                Log.i(TAG, "jiexi:" + result);
                // Page 1 means an initial load or a refresh, so rows from earlier pages are
                // dropped before parsing.
                if (page == 1)
                {
                    list.clear();
                }

                try
                {
                    JSONObject jsob = new JSONObject(result);
                    if (jsob.has("result"))
                    {
                        // An empty-string "result" with nothing already loaded means no notices at
                        // all, so the placeholder is shown and the list is reset to size 0.
                        if (jsob.getString("result").equals("") && list.isEmpty())
                        {
                            no_info.setVisibility(View.VISIBLE);
                            lv_notice.setAdapter(null);
                            lv_notice.onRefreshComplete();
                            lv_notice.setResultSize(0);
                        }
                        else
                        {
                            // When earlier pages are already loaded, an empty-string result
                            // becomes an empty array, so a load-more past the end still reaches
                            // the completion calls below.
                            final JSONArray array = jsob.getString("result").equals("") ? new JSONArray() : jsob.getJSONArray("result");
                            int count = array.length();

                            for (int i1 = 0; i1 < count; i1++)
                            {
                                //创建一个新的消息对象
                                IMMessage newMessage = new IMMessage();
                                //解析json对象，拿到时间，标题，内容，类型
                                JSONObject obt = array.getJSONObject(i1);
                                String title = obt.getString("title");
                                String content = obt.getString("content");
                                String messagetype = obt.getString("messagetype");
                                String sendtime = obt.getString("sendtime");
                                String pusherman = obt.getString("pusherman");
                                String id = obt.getString("id");
                                newMessage.setLevel(id);
                                newMessage.settitle(title);
                                newMessage.setTime(sendtime);
                                newMessage.setContent(content);
                                newMessage.setmasterName(pusherman);
                                newMessage.setmessageType(messagetype);
                                list.add(newMessage);
                            }
                            // Fewer than 10 rows marks the last page, and setResultSize(0) stops
                            // further loading; for example, 7 rows on page 3 ends paging.
                            if (count < 10)
                            {
                                lv_notice.setResultSize(0);
                                lv_notice.onLoadComplete();
                            }
                            // On page 1, setResultSize(list.size()) runs after the short-page
                            // check, so 7 rows on page 1 end with a result size of 7, not 0.
                            if (page == 1)
                            {
                                adapter = new MessageAdapter(getActivity(), list);
                                lv_notice.setAdapter(adapter);
                                lv_notice.onRefreshComplete();
                                lv_notice.setResultSize(list.size());
                            }
                            else
                            {
                                lv_notice.setTop(list.size() - count);
                                // Later pages reuse the existing adapter; because it shares list,
                                // the invalidate call redraws it with the appended rows.
                                adapter.notifyDataSetInvalidated();
                                lv_notice.onLoadComplete();
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A malformed response or a missing field stops parsing. Rows added before the
                    // failure stay in list, but the adapter is not notified and the list's loading
                    // state is not completed.
                    e.printStackTrace();
                }
            }
            else
            {
                // A null or empty response shows the placeholder but leaves list, the adapter and
                // the list's loading state unchanged.
                no_info.setVisibility(View.VISIBLE);
            }
        }


    }
}
