package com.fenlenia.dgj.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.activity.PersonalInformation_activity;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.CircleImageView;
import com.fenlenia.dgj.util.InviteMessage;
import com.fenlenia.dgj.util.InviteMessage.InviteMesageStatus;
import com.fenlenia.dgj.util.InviteMessgeDao;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * msgList is the same list handed to super, so remove/add on msgList changes what the adapter
 * shows once notifyDataSetChanged runs.
 */
public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {

    private Context context;
    private InviteMessgeDao messgeDao;
    private List<InviteMessage> msgList;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private LoginConfig loginConfig;
    private DGJApplication dgjApplication;

    public NewFriendsMsgAdapter(Context context, int textViewResourceId,
                                List<InviteMessage> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        msgList = objects;
        messgeDao = new InviteMessgeDao(context);
        // The context must belong to a DGJApplication, or this cast fails. Later code also casts
        // it to Activity.
        dgjApplication = (DGJApplication) context.getApplicationContext();
        loginConfig = dgjApplication.getLoginConfig();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.row_invite_msg, null);
            holder.avator = (CircleImageView) convertView.findViewById(R.id.avatar);
            holder.reason = (TextView) convertView.findViewById(R.id.message);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.status = (Button) convertView.findViewById(R.id.user_state);
            holder.btn_jujue = (Button) convertView.findViewById(R.id.tv_jujue);
            holder.groupContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.groupname = (TextView) convertView.findViewById(R.id.tv_groupName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 添加按钮样式
        holder.status.setTextColor(context.getResources().getColor(
                R.color.white));
        holder.status.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.btn_nor));
        holder.btn_jujue.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.btn_pre));

        String agreedToYourRequest = context.getResources().getString(
                R.string.Has_agreed_to_your_friend_request);
        String agree = context.getResources().getString(R.string.agree);
        String requestToAddYou = context.getResources().getString(
                R.string.Request_to_add_you_as_a_friend);
        String applyToGroupOf = context.getResources().getString(R.string.Apply_to_the_group_of);
        String hasAgreed = context.getResources().getString(R.string.Has_agreed_to);
        String hasRefused = context.getResources().getString(R.string.Has_refused_to);

        final InviteMessage msg = getItem(position);
        if (msg != null) {
            if (msg.getGroupId() != null) { // 显示群聊提示
                holder.groupContainer.setVisibility(View.VISIBLE);
                holder.groupname.setText(msg.getGroupName());
            } else {
                holder.groupContainer.setVisibility(View.GONE);
            }
            Log.e("amp", msg.getNickname() + "===============" + msg.getStatus());
            if (msg.getAvatar() != null && !msg.getAvatar().equals("")) {
                imageLoader.displayImage(msg.getAvatar(), holder.avator);
            } else {
                holder.avator.setImageResource(R.drawable.icon_head);
            }
            // When the reason is empty, the reason view is cleared. The status branches below may
            // still overwrite it.
            if (msg.getReason() != null && !msg.getReason().equals("")) {
                holder.reason.setText(msg.getReason());
                holder.name.setText(msg.getNickname());
            } else {
                holder.reason.setText("");
                holder.name.setText(msg.getNickname());
            }
            // BEAGREED and DLAETE hide both buttons and replace the reason. BEINVITEED and
            // BEAPPLYED show agree and reject. AGREED, REFUSED and BEREFUSED turn the status
            // button into a disabled black label.
            if (msg.getStatus() == InviteMesageStatus.BEAGREED) {
                holder.status.setVisibility(View.INVISIBLE);
                holder.reason.setText(agreedToYourRequest);
                holder.btn_jujue.setVisibility(View.GONE);
            } else if (msg.getStatus() == InviteMesageStatus.DLAETE) {
                holder.status.setVisibility(View.INVISIBLE);
                holder.reason.setText("该好友把你移出了好友列表");
                holder.btn_jujue.setVisibility(View.GONE);
            } else {
                if (msg.getStatus() == InviteMesageStatus.BEINVITEED
                        || msg.getStatus() == InviteMesageStatus.BEAPPLYED) { // 展示按钮
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setEnabled(true);
                    holder.status.setText(agree);
                    // BEINVITEED falls back to the default text only when the reason is null.
                    // BEAPPLYED also falls back on an empty reason, and appends the group name.
                    if (msg.getStatus() == InviteMesageStatus.BEINVITEED) {
                        if (msg.getReason() == null) {
                            holder.reason.setText(requestToAddYou);
                        }
                    } else {
                        if (TextUtils.isEmpty(msg.getReason())) {
                            holder.reason.setText(applyToGroupOf + msg.getGroupName());
                        }
                    }
                    // Copied into a final local so the anonymous listeners below can capture it.
                    final ViewHolder holder1 = holder;
                    holder.status.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The server confirm request and the SDK accept start together and run
                            // independently. Neither waits for the other.
                            new tongyiadd().execute(msg.getUserid());
                            acceptInvitation(holder1.status, holder1.btn_jujue, msg);

                        }
                    });
                    holder.btn_jujue.setEnabled(true);
                    holder.btn_jujue.setVisibility(View.VISIBLE);
                    holder.btn_jujue.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.i("amp", "haohaohao");
                            jujue(holder1.status, holder1.btn_jujue, msg);
                        }
                    });

                } else { // 已处理的请求要显示的
                    holder.status.setVisibility(View.VISIBLE);
                    if (msg.getStatus() == InviteMesageStatus.AGREED) {
                        holder.status.setText(hasAgreed);
                        holder.status.setTextColor(context.getResources()
                                .getColor(R.color.black));
                        holder.status.setBackgroundDrawable(null);
                        holder.status.setEnabled(false);
                        holder.btn_jujue.setVisibility(View.GONE);
                    } else if (msg.getStatus() == InviteMesageStatus.REFUSED) {
                        holder.status.setText(hasRefused);
                        holder.status.setTextColor(context.getResources()
                                .getColor(R.color.black));
                        holder.status.setBackgroundDrawable(null);
                        holder.status.setEnabled(false);
                        holder.btn_jujue.setVisibility(View.GONE);
                    } else if (msg.getStatus() == InviteMesageStatus.BEREFUSED) {
                        holder.status.setText("拒绝了你的好友申请");
                        holder.status.setTextColor(context.getResources()
                                .getColor(R.color.black));
                        holder.btn_jujue.setVisibility(View.GONE);
                        holder.status.setBackgroundDrawable(null);
                        holder.status.setEnabled(false);
                    }
                }

            }
        }
        // The "type" extra is "0" for AGREED, "2" for pending invitations or applications, and "1"
        // for every other status.
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(context, PersonalInformation_activity.class);
                if (msg.getStatus() == InviteMesageStatus.AGREED) {
                    in.putExtra("type", "0");
                } else if (msg.getStatus() == InviteMesageStatus.BEINVITEED
                        || msg.getStatus() == InviteMesageStatus.BEAPPLYED) {
                    in.putExtra("type", "2");
                } else {
                    in.putExtra("type", "1");
                }
                in.putExtra("from", msg.getFrom());
                in.putExtra("nickname", msg.getNickname());
                in.putExtra("userid", msg.getUserid());
                in.putExtra("id", msg.getId());
                in.putExtra("image", msg.getAvatar());
                in.putExtra("sign", msg.getSign())
                        .putExtra("remark", "");
                in.putExtra("sex", msg.getSex());
                in.putExtra("groupId", msg.getGroupId());
                ((Activity) context).startActivity(in);
                ((Activity) context).overridePendingTransition(R.anim.from_right_to_left_in, R.anim.from_right_to_left_out);
            }
        });
        convertView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ShowDelete(msg);
                return true;
            }
        });

        return convertView;
    }

    /**
     * Long-press delete popup. Its width is the screen width minus 60 px, e.g. 1080 gives 1020.
     */
    protected void ShowDelete(final InviteMessage msg) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.context_menu_message_item, null);

        // 得到屏幕的宽度
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        final PopupWindow pop = new PopupWindow(view, width - 60,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        TextView btn = (TextView) view.findViewById(R.id.delete_item_title);
        btn.setText("删除");
        // A background drawable is set so that, together with outside-touchable, a tap outside
        // dismisses the popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);// 获取焦点,true为获取，false为不获取
        btn.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // The in-memory entry is removed by object, but the stored row is deleted by
                // sender (getFrom), not by message id.
                msgList.remove(msg);
                messgeDao.deleteMessage(msg.getFrom());
                notifyDataSetChanged();
                pop.dismiss();
            }
        });

        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void jujue(final Button button, final Button btn,
                       final InviteMessage msg) {
        // The SDK refuse call runs off the main thread. UI and list changes are posted back with
        // runOnUiThread. On EaseMobException nothing on screen changes and both buttons stay
        // enabled.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.i("amp", "ttttt");
                    // 调用sdk的拒绝方法
                    EMChatManager.getInstance().refuseInvitation(msg.getUserid());

                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            btn.setText("已拒绝");

                            // Removing and re-adding moves the message to the end of the list
                            // before the sort below.
                            msgList.remove(msg);
                            msg.setStatus(InviteMesageStatus.REFUSED);
                            msgList.add(msg);

                            ContentValues values = new ContentValues();
                            // Status is stored by enum ordinal, so reordering the
                            // InviteMesageStatus constants would change the meaning of rows
                            // already saved.
                            values.put("status",
                                    msg.getStatus().ordinal());
                            messgeDao.updateMessage(msg.getId(), values);
                            btn.setBackgroundDrawable(null);
                            btn.setEnabled(false);
                            btn.setTextColor(context.getResources().getColor(
                                    R.color.black));
                            button.setVisibility(View.GONE);
                            Collections.sort(msgList, new MessageComparator());
                            notifyDataSetChanged();
                        }
                    });
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void acceptInvitation(final Button button, final Button btnm,
                                  final InviteMessage msg) {
        // Shown before the worker thread starts and dismissed on both the success path and the
        // failure path.
        final ProgressDialog pd = new ProgressDialog(context);
        String agreeing = context.getResources().getString(R.string.Are_agree_with);
        final String hasAgreed = context.getResources().getString(
                R.string.Has_agreed_to);
        final String agreeFailed = context.getResources().getString(
                R.string.Agree_with_failure);
        pd.setMessage(agreeing);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                Log.i("amp", "Nickname" + msg.getNickname());
                try {
                    // Without a group id this is a friend invitation, accepted by user id.
                    // Otherwise it is a group application, accepted by sender and group id.
                    if (msg.getGroupId() == null) // 同意好友请求
                        EMChatManager.getInstance().acceptInvitation(msg.getUserid());
                    else // 同意加群申请
                        EMGroupManager.getInstance().acceptApplication(msg.getFrom(),
                                msg.getGroupId());
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pd.dismiss();
                            button.setText(hasAgreed);
                            msgList.remove(msg);
                            msg.setStatus(InviteMesageStatus.AGREED);
                            msgList.add(msg);
                            ContentValues values = new ContentValues();
                            values.put("status",
                                    msg.getStatus().ordinal());
                            messgeDao.updateMessage(msg.getId(), values);
                            button.setTextColor(context.getResources().getColor(
                                    R.color.black));
                            button.setBackgroundDrawable(null);
                            btnm.setVisibility(View.GONE);
                            button.setEnabled(false);
                            Collections.sort(msgList, new MessageComparator());
                            notifyDataSetChanged();
                        }
                    });
                } catch (final Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            // The exception text is appended to the failure message.
                            Toast.makeText(context, agreeFailed + e.getMessage(), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Used to reorder msgList after each accept or refuse. It returns -1 whenever o1 is BEINVITEED
     * or o2 is BEAPPLYED.
     */
    public class MessageComparator implements Comparator<InviteMessage> {

        @Override
        public int compare(InviteMessage o1, InviteMessage o2) {
            if (!o1.getStatus().equals(InviteMesageStatus.BEINVITEED)
                    && !o2.getStatus().equals(InviteMesageStatus.BEAPPLYED)) {
                if (o1.getStatus().equals(InviteMesageStatus.BEAPPLYED)
                        || o2.getStatus().equals(InviteMesageStatus.BEINVITEED)) {
                    return 1;
                } else {
                    return o1.getStatus().compareTo(o2.getStatus());
                }

            }
            return -1;
        }

    }

    private static class ViewHolder {
        CircleImageView avator;
        TextView name;
        TextView reason;
        Button status;
        LinearLayout groupContainer;
        TextView groupname;
        Button btn_jujue;

    }

    /**
     * Posts friend_id (params[0], the friend's user id), uid and token to the friend confirm
     * endpoint. The response is only logged.
     */
    class tongyiadd extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            String id = params[0];
            String url = "/index.php/friends/friends/confirm";

            org.apache.http.NameValuePair nptoken;
            org.apache.http.NameValuePair npuid, npfriend_id;
            List<org.apache.http.NameValuePair> list = new ArrayList<org.apache.http.NameValuePair>();

            nptoken = new BasicNameValuePair("token",
                    loginConfig.getApp_token());

            // The "uid" field carries the application's user name, not loginConfig's user id.
            npuid = new BasicNameValuePair("uid", DGJApplication.getInstance().getUserName());
            Log.i("amp", loginConfig.getUserid() + " userid");
            npfriend_id = new BasicNameValuePair("friend_id", id);
            list.add(npfriend_id);
            list.add(npuid);
            list.add(nptoken);
            return MyHttpClient.executeRequest("https://app-server.example" + url,
                    list);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("")) {
                Log.i("amp", "chenggongtianjia:" + result);
            }
        }
    }

}
