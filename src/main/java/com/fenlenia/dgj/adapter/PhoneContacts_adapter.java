/*
 * Shows a list of User_huanxin contacts, each row with an avatar, username, nick, an optional
 * section header and a status button whose label depends on the contact's friend value. Tapping
 * the button does one of two things. It may open the SMS app with an invitation text, or it may
 * start the add-contact flow: adduser checks for the signed-in user, dialog collects a reason, and
 * addContact sends the request through EMContactManager on a worker thread. The result of that
 * request is posted back to the UI thread with runOnUiThread. The backing list is shared by
 * getView, the click handlers and updateListView, which swaps it in place.
 */
package com.fenlenia.dgj.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenlenia.dgj.activity.AlertDialog;
import com.fenlenia.dgj.activity.CustomDialog;
import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.application.DGJApplication;
import com.fenlenia.dgj.entity.LoginConfig;
import com.fenlenia.dgj.ui.User_huanxin;

import java.util.List;

@SuppressLint("NewApi")
public class PhoneContacts_adapter extends BaseAdapter {


	LayoutInflater inflater;
	Context context;
	List<User_huanxin> list;
	private DGJApplication dgjApplication = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LoginConfig loginConfig;
	/**
	 * The application object must be a DGJApplication, because the constructor casts
	 * getApplicationContext() to it and reads the login config from it once, here.
	 */
	public PhoneContacts_adapter(Context context, List<User_huanxin> list) {
		
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		dgjApplication = (DGJApplication) context.getApplicationContext();
		loginConfig = dgjApplication.getLoginConfig();
	}
		

	/**
	 * Replaces the list reference itself, so every later getView call and every click handler
	 * created after the redraw reads from the new list.
	 */
	public void updateListView(List<User_huanxin> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be built before any data arrives.
		return list == null ? 0 : list.size();
	}

	/**
	 * Matches the upper-cased first character of each header against the section code, so section
	 * 'B' (66) finds the first row whose header starts with 'b' or 'B'. It returns -1 when no row
	 * matches. Each header read here must be non-null and non-empty, since charAt(0) is taken from
	 * it.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getHeader();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}
	
	
	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the User_huanxin row, so callers that need the row must
		// index the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row reuses the views cached in its tag, so every field below must be set on
		// each call or it keeps the previous row's value.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.row_phone_contacts, null);
			holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
			holder.reason = ((TextView) convertView.findViewById(R.id.message));
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.status = (Button) convertView.findViewById(R.id.user_state);
			holder.groupContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
			holder.groupname = (TextView) convertView.findViewById(R.id.tv_groupName);
			holder.tvHeader = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The "已添加" branch turns the text grey, so the colour is reset first for recycled rows.
		holder.status.setTextColor(context.getResources().getColor(R.color.white));
		holder.name.setText(list.get(position).getUsername());
		if(list.get(position).getNick() !=null &&!list.get(position).getNick().equals("")){
			holder.reason.setText(list.get(position).getNick());
		}else{
			holder.reason.setText(list.get(position).getNick());
			Log.i("amp", list.get(position).getUsername()+"  988585");
		}
		String header = list.get(position).getHeader();
		// The header shows on the first row or when it differs from the previous row's header. For
		// headers A, A, B it shows at 0, is hidden at 1 and shows at 2.
		if (position == 0 || header != null && !header.equals(list.get(position - 1).getHeader())) {
			if(TextUtils.isEmpty(header)){
				holder.tvHeader.setVisibility(View.GONE);
			}else{
				holder.tvHeader.setVisibility(View.VISIBLE);
				holder.tvHeader.setText(header);
			}
		} else {
			holder.tvHeader.setVisibility(View.GONE);
		}
		
			// The placeholder drawable is set explicitly so a recycled row does not keep another
			// contact's avatar.
			if(list.get(position).getAvatar() !=null &&!list.get(position).getAvatar().equals("")){
				imageLoader.displayImage(list.get(position).getAvatar(), holder.avator);
			}
			else{
				
				holder.avator.setImageResource(R.drawable.icon_head);
			}
			
			
			
			/**
			 * 当该乐友的唯一值为空的时候 可直接邀请，不需要添加
			 */
			if(list.get(position).getFriend() != null && !list.get(position).getFriend().equals("") ){
				// A friend value of "0" offers adding. Any other non-empty value shows a disabled,
				// borderless "已添加" label. The enabled branches restore the background and enabled
				// state that this branch clears.
				if(list.get(position).getFriend().equals("0")){
					holder.status.setVisibility(View.VISIBLE);
					holder.status.setEnabled(true);
					holder.status.setBackground(context.getResources().getDrawable(R.drawable.btn_nor));;
					holder.status.setText("添加");
					
				}else{
					
					holder.status.setText("已添加");
					holder.status.setTextColor(context.getResources().getColor(R.color.common_grey));
					holder.status.setBackgroundDrawable(null);
					holder.status.setEnabled(false);
				}
				
			}else{
				
				
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setEnabled(true);
				holder.status.setBackground(context.getResources().getDrawable(R.drawable.btn_nor));;
				holder.status.setText("邀请");
			}
			
			
			
		// This copy is final so that the click listener can read the button's current label when
		// it is tapped.
		final ViewHolder holderCopy = holder;
		holder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The action is chosen by the label set above: "邀请" opens an SMS, and "添加" leads
				// to adduser. A disabled "已添加" button does not react to taps.
				if(holderCopy.status.getText().toString().equals("邀请")){
					
					// The SMS recipient is taken from the row's nick value.
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + list.get(position).getNick()));
					intent.putExtra("sms_body", "我住的小区开通大管家啦，小伙伴们立即下载APP加入大管家的队伍吧~，下载地址：http://download.example/app");
					context.startActivity(intent);
				    
				}else{
					 adduser(list.get(position).getEid());
				}
			}
	    });
	return convertView;
	}

	 /**
	  * Opens an input dialog. The positive button sends the typed text as the request reason for
	  * uuid, then closes the dialog.
	  */
	 public void dialog(final String uuid){

			final CustomDialog dialog = new CustomDialog(context);
		 	final EditText edit_Text = (EditText) dialog.getEditText();
			dialog.setOnPositiveListener(new View.OnClickListener() {
				public void onClick(View v) {
					addContact(uuid,edit_Text.getText().toString());
					dialog.dismiss();
				}
			});
			dialog.setOnNegativeListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			
		}
	 
		/**
		 *  邀请好友
		 * @param userid 用户名
		 */
	    private void adduser(final String userid) {
			
			// Requests aimed at the signed-in user's own name are refused with a message screen,
			// and the dialog is never opened.
			if (DGJApplication.getInstance().getUserName().equals(userid)) {
				String str = context.getString(R.string.not_add_myself);
				context.startActivity(new Intent(context, AlertDialog.class).putExtra("msg", str));
				return;
			}
			
			dialog(userid);

		}
	    
	    /**
	     * This field is shared by every addContact call, so a newer call replaces the dialog that
	     * later callbacks dismiss.
	     */
	    private ProgressDialog progressDialog;
	    /**
	     * 添加contact
	     * 
	     * @param userid 用户名
	     * @param reason 申请理由
	     */
	    public void addContact(final String userid ,final String reason) {

			progressDialog = new ProgressDialog(this.context);
			String sending = this.context.getResources().getString(R.string.Is_sending_a_request);
			progressDialog.setMessage(sending);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// The request runs off the UI thread. Its callbacks cast the context to Activity to
			// reach runOnUiThread, so the adapter must be built with an Activity context.
			new Thread(new Runnable() {
				public void run() {
					try {
						// An empty or null reason is replaced by a default greeting before
						// sending.
						if(reason != null && !reason.equals("")){
							EMContactManager.getInstance().addContact(userid, reason);
						}else{
							EMContactManager.getInstance().addContact(userid, "邀请你为好友");
						}
						
						((Activity) PhoneContacts_adapter.this.context).runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								String sendSuccessful = PhoneContacts_adapter.this.context.getResources().getString(R.string.send_successful);
								Toast.makeText(PhoneContacts_adapter.this.context, sendSuccessful, Toast.LENGTH_LONG).show();
							}
						});
					} catch (final Exception e) {
						((Activity) PhoneContacts_adapter.this.context).runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								// The failure toast appends e.getMessage(). A null message is
								// concatenated as the text "null".
								String requestFailed = PhoneContacts_adapter.this.context.getResources().getString(R.string.Request_add_buddy_failure);
								Toast.makeText(PhoneContacts_adapter.this.context, requestFailed + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}
	    
	    
	/**
	 * Caches the row's child views in the row's tag so that findViewById runs only when a row is
	 * first inflated.
	 */
	private static class ViewHolder {
		ImageView avator;
		TextView name;
		TextView reason;
		TextView groupname;
		Button status;
		LinearLayout groupContainer;
		TextView tvHeader;
	}

}
