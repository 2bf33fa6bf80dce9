/*
 * Shows another user's profile (nickname, remark, signature, sex icon and avatar) together with
 * the rooms the current user has authorized for that user, and turns the two bottom buttons into
 * actions chosen by the "type" extra. onCreate reads the intent extras and registers a connection
 * listener. findview then wires the views and loads loginConfig, after which two AsyncTasks fetch
 * the authorization list and the server-side remark; they share the progress dialog cpd, which the
 * first creates and the second dismisses. Add, accept and refuse flows call the chat SDK on
 * background threads and update the UI and the invite-message status through runOnUiThread.
 * Deleting an authorization runs from the row click through dialog to Deleteroom, which relies on
 * roomnameid and roomname set by that click.
 */
package com.fenlenia.dgj.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.db.DBhelper;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.entity.IMMessage;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.util.AndroidTool;
import com.fenlenia.dgj.util.InviteMessage;
import com.fenlenia.dgj.util.InviteMessgeDao;
import com.fenlenia.dgj.util.MyHttpClient;
import com.fenlenia.dgj.util.SmileUtils;
import com.fenlenia.dgj.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInformation_activity extends ActivitySupport {

    final String TAG = "PersonalInformation_activity";
    private TextView tv_nickname;
    private InviteMessgeDao messgeDao;
    private CircleImageView civ_icon;
    /**
     * remark starts as the intent extra and is replaced by onActivityResult; wherever a display
     * name is passed on, a non-empty remark is preferred over username.
     */
    private String remark, username, sign;
    private ListView lv_usersouquan;
    /**
     * Rooms parsed by usersouquanxinxi, with each room id stored in the title; the adapter wraps
     * this same list and Deleteroom removes entries from it.
     */
    private List<IMMessage> list;
    List<InviteMessage> msgs;
    private CustomProgressDialog cpd;
    private DGJApplication dgjApplication;
    private LoginConfig loginConfig;
    private TextView tv_beizhu, tv_gerenmessge;
    private View view_xianshi, view_beizhu, view_beizhu_row;
    private Button view_sendmessge, view_usersouquan;
    /**
     * sex 0 shows the boy icon, 1 the girl icon and any other value leaves the icon as the layout
     * sets it; roomnameid is the adapter position of the row whose delete icon was tapped last.
     */
    private int sex, roomnameid;
    /**
     * roomname is the name of the room tapped for deletion; Deleteroom puts it into the message
     * sent to the friend.
     */
    private String userid, image, roomname = "";
    private ImageView iv_sex;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    // 显示与type
    // 0：已经是朋友 1：发起好友申请 2：邀请加好友
    private String type;
    private ProgressDialog progressDialog;
    /**
     * Room ids in the same order as list at load time; handed to UserSouQuan_activity, and stays
     * null until the authorization load has finished.
     */
    private List<String> liststring;
    private userroommessgeadapter adapter;
    /**
     * Registered in onCreate and removed in onDestroy, so the chat SDK stops calling back once the
     * activity is gone.
     */
    private MyConnectionListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalinformation_activity);
        Intent intent = getIntent();
        // type must be present, because findview and the click handlers call type.equals on it;
        // "0", "1" and "2" select the layouts described at the field.
        type = intent.getStringExtra("type");
        username = intent.getStringExtra("nickname");
        userid = intent.getStringExtra("userid");
        image = intent.getStringExtra("image");
        remark = intent.getStringExtra("remark");
        sign = intent.getStringExtra("sign");
        // A missing sex extra defaults to 0, which shows the boy icon.
        sex = intent.getIntExtra("sex", 0);
        // 添加网络的连接
        connectionListener = new MyConnectionListener();
        // Registered before the savedInstanceState check, so the redirect branches below add it
        // too, and onDestroy still has a listener to remove.
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        // On restore after the account was removed, the code logs out and opens Login; findview
        // and the loads are skipped, so this screen's views are never wired.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("account_removed", false)) {
            DGJApplication.getInstance().logout(null);
            this.overridePendingTransition(R.anim.silde_up_in,
                    R.anim.silde_up_out);
            startActivity(new Intent(this, Login.class));
        } else if (savedInstanceState != null
                && savedInstanceState.getBoolean("isConflict",
                false)) {
            this.overridePendingTransition(R.anim.silde_up_in,
                    R.anim.silde_up_out);
            startActivity(new Intent(this, Login.class));
        } else {
            // findview must run first because it sets loginConfig, whose token both tasks read in
            // doInBackground.
            findview();
            // 用户授权列表
            new usersouquanxinxi().execute("");
            // 获取用户的个人信息
            new userIfor().execute("");


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (data == null) {
            return;
        }
        // Only a RESULT_OK return with data changes anything; the remark editor sends the new
        // remark back under the "nickname" key, and requestCode is not checked.
        if (resultCode != RESULT_OK) {
            return;
        }

        // An empty result clears the label and leaves remark empty, so the chat and room screens
        // then fall back to username.
        remark = data.getStringExtra("nickname");
        if (remark != null && !remark.equals("")) {
            tv_beizhu.setText(remark);
            // 把备注push到数据库里面。
            DBhelper.setInfo(username, remark);
        } else {
            tv_beizhu.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    /**
     * Shows the "not authorized" placeholder and hides the list; used when the server returns no
     * rooms and after the last room is deleted.
     */
    private void yingchang() {
        view_xianshi.setVisibility(View.VISIBLE);
        lv_usersouquan.setVisibility(View.GONE);
    }

    /**
     * Fetches the rooms the current user has authorized for this friend by posting friend_id, uid
     * and token.
     */
    class usersouquanxinxi extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is created only if none exists yet; userIfor dismisses this same cpd when
            // it finishes, even if this task is still running.
            if (cpd == null) {
                cpd = CustomProgressDialog
                        .createDialog(PersonalInformation_activity.this);
                cpd.setMessage("加载中 ...");
                cpd.setCanceledOnTouchOutside(false);
                cpd.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String user_list = "/index.php/friends/friends/info";
            List<NameValuePair> list = new ArrayList<>();
            NameValuePair vptoken = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
            NameValuePair vpuid = new BasicNameValuePair("uid",
                    DGJApplication.getInstance().getUserName());

            NameValuePair vpfriend_id = new BasicNameValuePair("friend_id",
                    userid);
            list.add(vpfriend_id);
            list.add(vpuid);
            list.add(vptoken);
            return MyHttpClient.executeRequest("https://app.example" + user_list, list);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A new list on every load, so ids from an earlier load do not linger.
            liststring = new ArrayList<String>();
            liststring.clear();
            ToastUtils.Log_i("授权信息", result + "");
            try {
                list = new ArrayList<IMMessage>();
                JSONObject jsob = new JSONObject(result);
                // An empty result array reads back as the text "[]" through getString; the early
                // return leaves the adapter unset and the placeholder showing.
                if (jsob.has("result") && jsob.getString("result").equals("[]")) {
                    yingchang();
                    return;
                }
                JSONArray array = jsob.getJSONArray("result");
                // Each entry maps room_name to applyName, time to time, and id to title and to
                // liststring, keeping both lists index-aligned; for example,
                // [{"id":"7","room_name":"A","time":"t"}] gives liststring ["7"] and one IMMessage
                // titled "7".
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obt = array.getJSONObject(i);
                    IMMessage img = new IMMessage();
                    img.setapplyName(obt.getString("room_name"));
                    img.setTime(obt.getString("time"));
                    // 获得圈子的ID
                    liststring.add(obt.getString("id"));
                    img.settitle(obt.getString("id"));
                    list.add(img);

                }
                if (list == null && list.size() <= 0) {
                    view_xianshi.setVisibility(View.VISIBLE);
                    lv_usersouquan.setVisibility(View.GONE);
                } else {
                    view_xianshi.setVisibility(View.GONE);
                    lv_usersouquan.setVisibility(View.VISIBLE);
                }
                // The adapter wraps the same list object that Deleteroom later mutates before
                // calling notifyDataSetChanged on it.
                adapter = new userroommessgeadapter(list);
                lv_usersouquan.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows are drawn straight from listMessages; getItem returns only the position and getItemId a
     * constant, because nothing looks items up by id.
     */
    class userroommessgeadapter extends BaseAdapter {
        List<IMMessage> listMessages;
        LayoutInflater inflater;

        public userroommessgeadapter(List<IMMessage> listmessge) {
            this.listMessages = listmessge;
            inflater = LayoutInflater.from(PersonalInformation_activity.this);
        }

        @Override
        public int getCount() {
            return listMessages == null ? 0 : listMessages.size();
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
            ViewHolder holder;
            // Inflates the row and caches its three views in a ViewHolder on first use; recycled
            // rows reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.usersouquanmessge,
                        null);
                holder.tv_roomname = (TextView) convertView
                        .findViewById(R.id.tv_roomname_ampp);
                holder.tv_roomtime = (TextView) convertView
                        .findViewById(R.id.tv_roomtime_ampp);
                holder.iv_icon = (ImageView) convertView
                        .findViewById(R.id.iv_dlelt_souquan);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_roomtime.setText(listMessages.get(position).getTime());
            holder.tv_roomname.setText(listMessages.get(position)
                    .getapplyName());
            // The listener is set again on every bind, so a recycled row always refers to its
            // current position.
            holder.iv_icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // dialog captures only the room id; roomname and roomnameid are stored here
                    // for Deleteroom, before the user can confirm.
                    dialog(listMessages.get(position).gettitle());
                    roomname = listMessages.get(position).getapplyName();
                    roomnameid = position;
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView tv_roomname, tv_roomtime;
            ImageView iv_icon;
        }

    }

    // 获取用户的昵称和备注
    class userIfor extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Loads the nickname and remark stored on the server for this friend; these override
            // the intent values findview displayed.
            String user_list = "/index.php/friends/friends/get_remark";
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            NameValuePair vptoken = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
            NameValuePair vpuid = new BasicNameValuePair("uid",
                    DGJApplication.getInstance().getUserName());
            NameValuePair vpfriend_id = new BasicNameValuePair("friend_id",
                    userid);
            list.add(vpfriend_id);
            list.add(vpuid);
            list.add(vptoken);

            return MyHttpClient.executeRequest("https://app.example" + user_list, list);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes the shared dialog that usersouquanxinxi opened.
            if (cpd != null) {
                cpd.dismiss();
            }
            ToastUtils.Log_i("个人信息 ", result);
            try {
                JSONObject json = new JSONObject(result);
                // Only status 0 updates the labels; the remark field itself is not changed, so the
                // chat and room screens still use the remark from the intent.
                if (json.getInt("status") == 0 && json.has("result")) {
                    tv_nickname.setText(json.getJSONObject("result").getString(
                            "nickname"));
                    tv_beizhu.setText(json.getJSONObject("result").getString(
                            "remark"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resolves loginConfig and the invite DAO, binds every view, fills in the intent values and
     * attaches all click handlers; it must run before anything reads loginConfig.
     */
    private void findview() {
        dgjApplication = (DGJApplication) getApplication();
        loginConfig = dgjApplication.getLoginConfig();
        messgeDao = new InviteMessgeDao(this);
        view_xianshi = findViewById(R.id.tv_weisouquan);
        view_beizhu = findViewById(R.id.view_beizhu);
        // 设置备注
        tv_beizhu = (TextView) findViewById(R.id.tv_beizhu);
        view_beizhu_row = findViewById(R.id.view_beizhu_row);
        // 查看群圈
        view_usersouquan = (Button) findViewById(R.id.btn_usersouquan);
        view_sendmessge = (Button) findViewById(R.id.btn_senmessge);
        tv_nickname = (TextView) findViewById(R.id.tv_usernick);
        civ_icon = (CircleImageView) findViewById(R.id.civ_image_icon);
        iv_sex = (ImageView) findViewById(R.id.iv_xingbie);
        tv_gerenmessge = (TextView) findViewById(R.id.tv_gexinqianming);
        // An empty or missing signature shows the placeholder text instead.
        if (sign != null && !sign.equals("")) {
            tv_gerenmessge.setText(sign + "");
        } else {
            tv_gerenmessge.setText("没有个性签名");
        }
        tv_nickname.setText(username + "");
        lv_usersouquan = (ListView) findViewById(R.id.lv_listview);
        tv_beizhu.setText(remark + "");

        // "1" hides the authorization button and the remark row and labels the main button "add
        // friend"; "2" relabels the two buttons "agree" and "refuse"; "0" keeps the layout's own
        // labels.
        if (type.equals("1")) {
            view_usersouquan.setVisibility(View.INVISIBLE);
            view_sendmessge.setText("添加好友");
            view_beizhu_row.setVisibility(View.INVISIBLE);
        } else if (type.equals("2")) {
            view_sendmessge.setText("同意");
            view_usersouquan.setText("拒绝");
            view_beizhu_row.setVisibility(View.INVISIBLE);
        }
        // 设置备注
        view_beizhu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidTool.isFastDoubleClick()) {
                    // Only an existing friend (type "0") can edit the remark; for other types the
                    // click does nothing.
                    if (type.equals("0")) {
                        Intent intent = new Intent();
                        intent.setClass(PersonalInformation_activity.this,
                                User_beizhu_activity.class);
                        intent.putExtra("id", userid);
                        intent.putExtra("nickname", remark);
                        // The result comes back through onActivityResult with the new remark.
                        startActivityForResult(intent, REQUEST_CODE_REMARK);
                        overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
                    }
                }
            }
        });

        if (sex == 0) {
            iv_sex.setImageResource(R.drawable.icon_boy);
        } else if (sex == 1) {
            iv_sex.setImageResource(R.drawable.icon_girl);
        }

        // Without an avatar URL the avatar is disabled, so the enlarge-image click below cannot
        // fire.
        if (image == null || image.equals("")) {
            civ_icon.setClickable(false);
            civ_icon.setEnabled(false);
        } else {
            imageLoader.displayImage(image, civ_icon);
            civ_icon.setClickable(true);
            civ_icon.setEnabled(true);
        }
        // 点击查看大图
        civ_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidTool.isFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(PersonalInformation_activity.this,
                            Imagefangda_dilage.class);
                    intent.putExtra("url", image);
                    startActivity(intent);
                }
            }
        });
        view_sendmessge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidTool.isFastDoubleClick()) {
                    // "0" opens the chat titled by remark (or username when the remark is empty)
                    // and closes this screen; "2" confirms the request on the server first; any
                    // other type shows the add-friend dialog.
                    if (type.equals("0")) {

                        Intent intent = new Intent();
                        intent.setClass(PersonalInformation_activity.this,
                                ChatActivity.class);
                        if (remark == null || remark.equals("")) {
                            intent.putExtra("userId", username);
                        } else {
                            intent.putExtra("userId", remark);
                        }
                        intent.putExtra("id", userid);
                        intent.putExtra("image", image);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
                    } else if (type.equals("2")) {
                        // 同意好友请求
                        new tongyiadd().execute(userid);
                    } else {
                        adduser(userid, username);
                    }
                }
            }
        });
        // 查看群圈子的信息
        view_usersouquan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AndroidTool.isFastDoubleClick()) {
                    // For type "2" this button refuses the request; otherwise it opens the
                    // authorization screen with the loaded room ids.
                    if (type.equals("2")) {
                        // 拒绝
                        jujue();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(PersonalInformation_activity.this,
                            UserSouQuan_activity.class);
                    // The cast holds because usersouquanxinxi always creates an ArrayList; before
                    // that load completes, liststring is still null.
                    intent.putStringArrayListExtra("roomid",
                            (ArrayList<String>) liststring);
                    intent.putExtra("id", userid);
                    if (remark == null || remark.equals("")) {
                        intent.putExtra("username", username);
                    } else {
                        intent.putExtra("username", remark);
                    }
                    intent.putExtra("image", image);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
                }
            }
        });
    }

    /**
     * Confirms the friendship on the app server; only status 0 goes on to acceptInvitation, so the
     * SDK call and the local state change follow the server's approval.
     */
    class tongyiadd extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String id = params[0];
            String url = "/index.php/friends/friends/confirm";
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            NameValuePair nptoken = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
            Log.i(TAG, "token:" + loginConfig.getApp_token());
            NameValuePair npuid = new BasicNameValuePair("uid",
                    DGJApplication.getInstance().getUserName());
            Log.i(TAG, loginConfig.getUserid() + " userid");
            NameValuePair npfriend_id = new BasicNameValuePair("friend_id", id);
            list.add(npfriend_id);
            list.add(npuid);
            list.add(nptoken);
            return MyHttpClient.executeRequest("https://app.example" + url, list);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or null response is dropped without feedback.
            if (result == null || result.equals("")) {
                return;
            }
            JSONObject object;
            try {
                object = new JSONObject(result);
                int code = object.getInt("status");
                if (code == 0) {
                    acceptInvitation();
                }

                Log.i(TAG, "chenggongtianjia:" + result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Revokes one room authorization on the server, then removes the room from both lists and
     * notifies the friend by chat message.
     */
    class Deleteroom extends AsyncTask<String, Void, String> {
        /**
         * Each task has its own dialog, created when the task is constructed on the UI thread; it
         * shadows the activity's cpd.
         */
        private CustomProgressDialog cpd = CustomProgressDialog.createDialog(PersonalInformation_activity.this);

        public Deleteroom() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cpd.setMessage("删除中 ...");
            cpd.setCanceledOnTouchOutside(false);
            cpd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The parameter is the room id that the adapter stored in the row's title.
            String uid = params[0];
            String user_list = "/index.php/friends/friends/delete_authorize";

            List<NameValuePair> list = new ArrayList<>();
            NameValuePair vptoken = new BasicNameValuePair("token",
                    loginConfig.getApp_token());
            NameValuePair vproomid = new BasicNameValuePair("roomid",
                    uid);
            Log.i(TAG, uid + "");
            NameValuePair vpfriend_id = new BasicNameValuePair("friend_id",
                    userid);
            list.add(vpfriend_id);
            list.add(vproomid);
            list.add(vptoken);
            return MyHttpClient.executeRequest("https://app.example" + user_list, list);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cpd.dismiss();
            Log.i(TAG, "shanchu:" + result);
            try {
                JSONObject jsob = new JSONObject(result);
                int code = jsob.getInt("status");
                if (code == 0) {
                    // Finds the id that matches the tapped row and removes it from both lists; for
                    // example, liststring ["7","9"] with roomnameid 1 titled "9" matches at i=1
                    // and leaves ["7"] and one row.
                    for (int i = 0; i < liststring.size(); i++) {
                        if (liststring.get(i).equals(list.get(roomnameid).gettitle())) {
                            liststring.remove(i);
                            list.remove(roomnameid);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // When no rooms remain, the placeholder replaces the list.
                    if (list.size() == 0 || list == null) {
                        yingchang();
                    }

                    // 发送一条消息给朋友
                    try {
                        // Builds a text message to the friend, with attributes for the sender's
                        // nickname and avatar from DBhelper, the friend's name and avatar, and
                        // action "community".
                        final EMMessage message = EMMessage
                                .createSendMessage(EMMessage.Type.TXT);
                        // Reads a static String field of SmileUtils by reflection and appends its
                        // smiley text; any reflection or SDK failure is only printed, the message
                        // is not sent, and the toast below still shows.
                        Field field = Class.forName("com.fenlenia.dgj.util.SmileUtils").getField("ee_11");
                        TextMessageBody txtBody = new TextMessageBody("【大管家】给你的特权我先收回了(" + roomname + ")，但咱俩的感情肯定继续火热，万年不变！" +
                                SmileUtils.getSmiledText(PersonalInformation_activity.this, (String) field.get(null)));
                        message.addBody(txtBody);
                        // setReceipt sets the message recipient to this friend's userid.
                        message.setReceipt(userid);
                        // 昵称和头像
                        message.setAttribute("nickname", DBhelper.getString("usernick") + "");
                        Log.i("nickname", DGJApplication.getInstance().getUsernick() + "  nickname");
                        String huanxingading = DBhelper.getString("avatar") + "";
                        message.setAttribute("avatar", huanxingading + "");
                        message.setAttribute("username", loginConfig.getUsername());
                        Log.i(TAG, loginConfig.getUsername() + "  usernamemessge");
                        message.setAttribute("otearName", username);
                        message.setAttribute("otearavatar", image + "");
                        // 标示为朋友消息
                        message.setAttribute("action", "community");
                        EMChatManager.getInstance().sendMessage(message);
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(PersonalInformation_activity.this, "已删除授权", Toast.LENGTH_SHORT).show();
                } else {
                    // A non-zero status passes the whole response to showErrorToast, and both
                    // lists stay unchanged.
                    showErrorToast(jsob);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for an optional request reason in a CustomDialog; the positive button passes the text
     * to addContact, and the + "" guarantees a non-null string.
     */
    public void adduser(final String uuid, final String nickname) {
        final CustomDialog dialog = new CustomDialog(this);
        final EditText edit_Text = dialog.getEditText();
        dialog.setOnPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                addContact(uuid, edit_Text.getText().toString() + "", nickname);
                dialog.dismiss();
            }
        });
        dialog.setOnNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a progress dialog and accepts on a background thread: with a null "groupId" extra it
     * accepts the contact invitation from userid, with a non-null one it accepts the group
     * application from the "from" extra, and without the extra no SDK call is made but the UI
     * still switches.
     */
    private void acceptInvitation() {
        final ProgressDialog pd = new ProgressDialog(this);
        String str = getResources().getString(R.string.Are_agree_with);
        pd.setMessage(str);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "Nickname" + username);
                try {
                    // 调用sdk的同意方法
                    if (getIntent().hasExtra("groupId")) {
                        if (getIntent().getStringExtra("groupId") == null) {
                            EMChatManager.getInstance().acceptInvitation(userid);
                        } else {
                            EMGroupManager.getInstance().acceptApplication(getIntent().getStringExtra("from"),
                                    getIntent().getStringExtra("groupId"));
                        }
                    }

                    // On success the screen becomes the friend layout (type "0"), and the invite
                    // record named by the "id" extra (default 0) is marked AGREED.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            view_sendmessge.setText("发送消息");
                            view_usersouquan.setText("授权");
                            view_beizhu_row.setVisibility(View.VISIBLE);
                            type = "0";
                            if (messgeDao != null) {
                                ContentValues values = new ContentValues();
                                // The enum ordinal is what gets stored, so reordering
                                // InviteMesageStatus would change the meaning of saved rows.
                                values.put("status", InviteMessage.InviteMesageStatus.AGREED.ordinal());
                                messgeDao.updateMessage(getIntent().getIntExtra("id", 0), values);
                            }
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(
                                    PersonalInformation_activity.this,
                                    getResources().getString(
                                            R.string.Agree_with_failure)
                                            + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Refuses the invitation on a background thread, then switches the screen to the add-friend
     * layout (type "1") and marks the invite record REFUSED; an SDK failure is only printed and
     * the UI stays unchanged.
     */
    private void jujue() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ttttt");
                    EMChatManager.getInstance().refuseInvitation(userid);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            view_usersouquan.setVisibility(View.INVISIBLE);
                            view_sendmessge.setText("添加好友");
                            view_beizhu_row.setVisibility(View.INVISIBLE);
                            type = "1";
                            // 拒绝之后
                            if (messgeDao != null) {
                                ContentValues values = new ContentValues();
                                values.put("status", InviteMessage.InviteMesageStatus.REFUSED.ordinal());
                                messgeDao.updateMessage(getIntent().getIntExtra("id", 0),
                                        values);
                            }
                        }
                    });
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The userid parameter shadows the field; an empty reason is replaced by a default invitation
     * text before the request is sent.
     */
    public void addContact(final String userid, final String reason,
                           final String nickname) {
        progressDialog = new ProgressDialog(this);
        String sendingText = getResources().getString(R.string.Is_sending_a_request);
        progressDialog.setMessage(sendingText);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A null or empty reason takes the else branch, so the SDK always receives
                    // non-empty text.
                    if (reason != null && !reason.equals("")) {
                        EMContactManager.getInstance().addContact(userid, reason);
                    } else {
                        EMContactManager.getInstance().addContact(userid, "邀请你为好友");
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            String sentText = getResources().getString(
                                    R.string.send_successful);
                            Toast.makeText(getApplicationContext(), sentText, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            String failedText = getResources().getString(
                                    R.string.Request_add_buddy_failure);
                            Toast.makeText(getApplicationContext(),
                                    failedText + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Closes the screen with the left-to-right animation, the same one the back key uses.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
    }

    public void emptyHistory(View v) {

    }

    public void toGroupDetails(View view) {

    }

    // 对话框
    protected void dialog(final String id) {
        // Confirmation dialog for deleting an authorization; confirming starts Deleteroom with the
        // room id.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.user_tishi, null);
        TextView tv_queding = (TextView) layout
                .findViewById(R.id.tv_dleate_queding);
        TextView tv_quxiao = (TextView) layout
                .findViewById(R.id.tv_dleate_quxiao);
        final Dialog dialog = new android.app.AlertDialog.Builder(this).create();
        // The custom layout is set on the window after show, because the AlertDialog builds its
        // window content when shown and would otherwise replace it.
        dialog.show();
        // 使用window.setContentView,替换整个对话框窗口的布局
        dialog.getWindow().setContentView(layout);
        tv_queding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Deleteroom().execute(id);
                dialog.dismiss();
            }
        });
        tv_quxiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Every key is consumed by returning true; back closes the screen with an animation, and each
     * volume key adjusts the ring stream twice, once showing the volume UI and once playing a
     * sound.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.from_left_to_right_in, R.anim.from_left_to_right_out);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The two calls move the ring volume down two steps for each key press.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        return true;
    }

    /**
     * Request code for the remark editor started from the remark row.
     */
    private final static int REQUEST_CODE_REMARK = 4;

    /**
     * 监听服务器的连接
     */
    private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
        }

        /**
         * The SDK callback is moved to the UI thread before any toast; the two specific error
         * codes take no action here, and any other error shows a toast that depends on whether a
         * network is available.
         */
        @Override
        public void onDisconnected(final int error) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (error == -1023) {
                        // 显示帐号已经被移除
                    } else if (error == -1014) {
                        // 显示帐号在其他设备登陆
                    } else {
                        if (NetUtils.hasNetwork(PersonalInformation_activity.this))
                            // 连接不到聊天服务器
                            Toast.makeText(
                                    PersonalInformation_activity.this,
                                    "连接不到聊天服务器",
                                    Toast.LENGTH_SHORT).show();
                        else
                            // 当前网络不可用，请检查网络设置
                            Toast.makeText(
                                    PersonalInformation_activity.this,
                                    "当前网络不可用，请检查网络设置",
                                    Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
