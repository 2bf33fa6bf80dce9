/*
 * Lists the authorised users of a room from HashMap rows and lets each one be removed after a
 * confirmation dialog. On confirmation the chosen id and position are stored in fields. If a
 * connection is available, a DeteleAccTask then posts the id to the server, and on success it
 * drops the row and redraws. UpdateTimeTask posts the stored id and accTime to change a user's
 * effective time, showing a progress dialog while it runs. Both tasks treat the replies "error",
 * the timeout string and "loginout" before parsing any JSON.
 */
package com.fenlenia.dgj.adapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenia.dgj.activity.R;
import com.fenlenia.dgj.entity.CustomProgressDialog;
import com.fenlenia.dgj.util.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomUserAdapter extends BaseAdapter{
	private Context context;
	private List<HashMap<String, Object>> list;
	private ListView lv;
	private LayoutInflater mInflater;
	private DatePickerDialog dpd = null;
	/**
	 * UpdateTimeTask sends this value as the "time" parameter, read at the moment the task runs.
	 */
	private String accTime;//修改期限是的时间
	/**
	 * currentId and currentPosition hold the row chosen in the latest confirmation. UpdateTimeTask
	 * reads them when it runs; DeteleAccTask takes them when it is created.
	 */
	private String currentId;// 修改或删除时所选项的ID
	private int currentPosition;
	/**
	 * Created anew by each UpdateTimeTask in onPreExecute and dismissed in its onPostExecute.
	 */
	private CustomProgressDialog cpd;
	/**
	 * The list must not be null, because getCount calls size() on it without a check.
	 */
	public RoomUserAdapter(List<HashMap<String, Object>> list,Context context,ListView lv){
		this.list = list;
		this.context = context;
		this.lv = lv;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.room_user_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_room_username);
			holder.overTime = (TextView) convertView.findViewById(R.id.tv_room_overtime);
			holder.modiTime = (TextView) convertView.findViewById(R.id.tv_modify_time);
			holder.userPhone = (TextView) convertView.findViewById(R.id.tv_room_phone);
			holder.userRole = (TextView) convertView.findViewById(R.id.tv_room_role);
			holder.delete = (ImageView) convertView.findViewById(R.id.im_del);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each row must hold non-null "effectivetime", "name", "type" and "phone" entries, since
		// toString() is called on each one.
		holder.overTime.setText("[截止日期：" + list.get(position).get("effectivetime").toString()+"]");
		holder.name.setText(list.get(position).get("name").toString());
		holder.userRole.setText(list.get(position).get("type").toString());
		holder.userPhone.setText(list.get(position).get("phone").toString());
		// The listener is rebound on every bind, so a recycled row always deletes the position it
		// currently shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Confirmation sits in the dialog's negative-button slot and cancel in the neutral
				// slot. Only the "是的" button starts the deletion.
				new AlertDialog.Builder(context).setMessage("确定解除该授权人").setNegativeButton("是的",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The selection is stored before the task is created, because the
								// task has no parameters and takes it from these fields.
								currentPosition = position;
								currentId = list.get(position).get("id").toString();
								// Without a connection, validateInternet has already shown a toast
								// and no task starts, but the chosen id and position stay stored.
								if(validateInternet()){
									DeteleAccTask accTask = new DeteleAccTask();
									accTask.execute();
								}
								
								
							}
						}).setNeutralButton("取消",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			}
		});
		return convertView;
	}
	
	private class ViewHolder{
		TextView name;
		TextView overTime;
		TextView modiTime;
		TextView userPhone;
		TextView userRole;
		ImageView delete;
	}
	//测试网络
		public boolean validateInternet() {
			boolean f = false;
			final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) {
				Toast.makeText(context, "当前网络不可用，请检查网络配置", Toast.LENGTH_SHORT).show();
			} else {
				final NetworkInfo[] info = manager.getAllNetworkInfo();
				if (null != info) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							f = true;
							return f;
						}
					}
				}
				Toast.makeText(context, "当前网络不可用，请检查网络配置", Toast.LENGTH_SHORT).show();
			}
			return f;
		}
	
	    public void kickUser() {
			// The custom layout replaces the window's content after show(), and touches outside
			// the dialog do not close it.
			AlertDialog dlg = new AlertDialog.Builder(context).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			Window window = dlg.getWindow();

			window.setContentView(R.layout.blend_dialog_preview_layout);
			TextView cancel = (TextView) window.findViewById(R.id.blend_dialog_cancle_btn);
			TextView relogin = (TextView) window.findViewById(R.id.blend_dialog_relogin);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			relogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}
		
		/**
		 * 授权人删除的异步
		 */
		class DeteleAccTask extends AsyncTask<String, Void, String>{
			// 本次确认所选的授权人，之后的确认不会改写
			private String id = currentId;
			/**
			 * The row is read at construction, so a later confirmation cannot change which row
			 * this task removes. list.remove matches rows by HashMap equality, that is, by their
			 * contents.
			 */
			private HashMap<String, Object> row = list.get(currentPosition);

			@Override
			protected String doInBackground(String... params) {
				// Only the stored id is sent. The execute() parameters are not read.
				List<NameValuePair> ps = new ArrayList<NameValuePair>();
				NameValuePair pid = new BasicNameValuePair("id", id);
			
				ps.add(pid);
				
				String url = "regControllerApp.do?deleteAuthorization";
				return MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			}
			
			
			@Override
			protected void onPostExecute(String result) {
				// These string results are checked before any JSON parsing.
				if ("error".equals(result)) {
					Toast.makeText(context, "连接服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
				} else if (context.getResources().getString(R.string.conn_outtime_error).equals(result)) {
					Toast.makeText(context, context.getResources().getString(R.string.socket_exception_error), Toast.LENGTH_SHORT).show();
				} else if("loginout".equals(result)){
					kickUser();
				}else {
					// success=false and a reply that is not JSON return early, before the success
					// toast and the row removal.
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						// 判断是否成功
						Boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
						// The "success" value is parsed with Boolean.parseBoolean, so only "true"
						// in any letter case counts as success. A value such as "1" is shown as a
						// failure using the reply's "msg".
						if (!isSuc) {
							String msg = jsonObj.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					// The row chosen for this task is removed, wherever it now stands.
					list.remove(row);
					RoomUserAdapter.this.notifyDataSetChanged();
					super.onPostExecute(result);
				}
			}
			
		}
		
		/**
		 * 修改期限的异步
		 *
		 */
		class UpdateTimeTask extends AsyncTask<String, Void, String>{

			@Override
			protected void onPreExecute() {
				// The dialog is created before the request, so onPostExecute can dismiss it
				// whatever the outcome.
				cpd = CustomProgressDialog.createDialog(context);
				cpd.setMessage("更改中...");
				cpd.show();
				cpd.setCanceledOnTouchOutside(false);
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> ps = new ArrayList<NameValuePair>();
				// currentId and accTime are read here, on the worker thread, at the time the task
				// runs.
				NameValuePair pid = new BasicNameValuePair("id", currentId);
				NameValuePair ptime = new BasicNameValuePair("time", accTime);
				ps.add(pid);
				ps.add(ptime);
		
				String url = "regControllerApp.do?updateEffectiveTime";
				return MyHttpClient.executeRequest("https://manage.example/" + url, ps);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Dismissing the dialog first closes it on every branch, including the early
				// returns below.
				cpd.dismiss();
				if (result.equals("error")) {
					Toast.makeText(context, "连接服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
				} else if (context.getResources().getString(R.string.conn_outtime_error).equals(result)) {
					Toast.makeText(context, context.getResources().getString(R.string.socket_exception_error), Toast.LENGTH_SHORT).show();
				} else if("loginout".equals(result)){
					kickUser();
				}else {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						// 判断是否成功
						Boolean isSuc = Boolean.parseBoolean(jsonObj.getString("success"));
						if (!isSuc) {
							String msg = jsonObj.getString("msg");
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					Toast.makeText(context, "更改成功", Toast.LENGTH_SHORT).show();
					
					// The row data is not changed here, so this call only redraws the values
					// already in the list.
					RoomUserAdapter.this.notifyDataSetChanged();
					super.onPostExecute(result);
				}
			}
			
		}
	
}
